/*
 * Robolectric tests for the lyrics module. One checks that LRC text turns into lines with times in
 * milliseconds, sorted by time. The other signs in and runs a save, fuzzy lookup and delete cycle
 * between starting and stopping the module.
 */
package com.valrilin.munkoyo_mus

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParolesTest {
    @Test fun lrcEnMillisecondesTriees() {
        // Fractions are read as decimal seconds, so 05.5 gives 5500 and 01:02.50 gives 62500. The
        // untagged line is dropped and the result is sorted by time, not by input order.
        val lignes = Paroles.parserLrc("[00:05.5] deux\n[01:02.50] trois\n[00:01.123]un\ntexte libre")
        assertEquals(listOf(LigneLrc(1123, "un"), LigneLrc(5500, "deux"), LigneLrc(62500, "trois")), lignes)
        assertNull(Paroles.parserLrc("[00:01.00] une seule ligne\nsans horodatage"))
    }

    @Test fun enregistrerPuisRetrouverParSimilitude() = runBlocking {
        connecterCompte("parolier")
        Paroles.demarrer()
        assertEquals("Écris les paroles avant d'enregistrer.", Paroles.enregistrer("Titre", "", " abcd ", null))
        assertEquals("Indique le titre de la chanson.", Paroles.enregistrer(" T ", "", "des paroles", null))
        assertNull(Paroles.enregistrer("Malaika", "Fadhili William", "Malaika nakupenda", null))
        assertNull(Paroles.enregistrer("Sans rapport", "", "autre chose ici", null))
        attendre()
        // The lookup is expected to ignore case, the diaeresis and bracketed or parenthesised
        // extras in the title.
        assertEquals("Malaika", Paroles.chercher("MALAÏKA (Official Video) [HD]", "fadhili william")?.titre)
        assertNull(Paroles.chercher("Chanson inconnue", ""))
        val id = Paroles.chercher("Malaika", "")!!.id
        assertNull(Paroles.supprimer(id))
        attendre()
        assertNull(Paroles.chercher("Malaika", ""))
        Paroles.arreter()
    }
}
