/*
 * Checks the Historique search history through its public calls. Each test calls init and then
 * effacer first, so entries from earlier runs do not leak in. The first test traces the rules for
 * adding, capping and removing entries. The second checks the merge with the list stored in the
 * account document.
 */
package com.valrilin.munkoyo_mus

import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.SetOptions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoriqueTest {
    @Test fun reglesDAjout() {
        Historique.init(ApplicationProvider.getApplicationContext())
        Historique.effacer()
        Historique.ajouter("  rumba congolaise  ")
        Historique.ajouter("https://exemple.test/lien")
        Historique.ajouter("   ")
        Historique.ajouter("RUMBA Congolaise")
        Historique.ajouter("x".repeat(150))
        // Entries are newest first. Surrounding spaces are trimmed, the link and the blank entry
        // are dropped, and the older spelling is replaced by its case-insensitive duplicate. The
        // 150-character entry is cut to 100.
        assertEquals(listOf("x".repeat(100), "RUMBA Congolaise"), Historique.lire())
        repeat(40) { Historique.ajouter("recherche $it") }
        // Forty more additions leave only the 30 newest.
        assertEquals(30, Historique.lire().size)
        assertEquals("recherche 39", Historique.lire().first())
        // Removal ignores case.
        Historique.supprimer("RECHERCHE 39")
        assertEquals("recherche 38", Historique.lire().first())
        Historique.effacer()
        assertEquals(emptyList<String>(), Historique.lire())
    }

    @Test fun fusionAvecLeCompte() {
        Historique.init(ApplicationProvider.getApplicationContext())
        Historique.effacer()
        Historique.ajouter("local")
        Donnees.db.collection("munkoyo_utilisateurs").document("historien")
            .set(mapOf("historique" to listOf("LOCAL", "distant")), SetOptions.merge())
        connecterCompte("historien")
        Historique.fusionnerAvecCompte()
        attendre()
        // Local entries come first, and the remote "LOCAL" is dropped as a duplicate of "local".
        // The merged list is also written back to the account document.
        assertEquals(listOf("local", "distant"), Historique.lire())
        val compte = Donnees.db.collection("munkoyo_utilisateurs").document("historien").get()
        attendre()
        assertEquals(listOf("local", "distant"), compte.result.get("historique"))
    }
}
