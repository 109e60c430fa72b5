/*
 * Robolectric scenario with two accounts on one device. The first account creates a staff, plays a
 * downloaded song and shares it in the staff channel, which uploads the song's file. The second
 * account joins with the staff code while another song plays, then taps Lecture on the shared
 * song. The test then expects the file to be downloaded into the library as a new entry, with the
 * shared artist kept, and to become the playing track.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** « Lecture » sur une chanson de la page partagée dans un staff : son fichier envoyé au stockage, puis téléchargé et joué. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SortieAudio::class])
class EcouteStaffTest {
    // Les coroutines des écrans reprennent sur le fil principal, comme sur un appareil (MediaController l'exige).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val regle = createEmptyComposeRule(Dispatchers.Main)

    /**
     * Waits until a clickable node with that text or content description exists, then fires the
     * click action of the first match, which does not need it to be on screen.
     */
    private fun toucher(t: String) {
        val m = hasClickAction() and (hasText(t) or hasContentDescription(t))
        Lancement.attendre(regle) { regle.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        regle.onAllNodes(m)[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test fun ecouterUneChansonPartagee() {
        Lancement.lancer(regle)
        val app = Lancement.app
        connecterCompte("alice")
        // The first element of the returned pair is the created staff; its id and code are used
        // later.
        val staff = runBlocking { Staffs.creer(app, "Alice", "Les Amis", "", "") }.first!!
        // Alice joue un titre téléchargé par la page (il a un id vidéo) et le partage depuis le canal.
        assertNull(runBlocking { TelechargementLocal.telecharger(app, "kX3vQ9LmT2a") })
        Bibliotheque.rafraichir()
        toucher("Ma musique"); toucher("Soleil de Kinshasa")
        Lancement.attendre(regle) { LecteurPartage.lecteur?.titre == "Soleil de Kinshasa" }
        toucher("Staff"); toucher("Les Amis"); toucher("+"); toucher("Envoyer")
        Lancement.attendre(regle) { "Partagé !" in Lancement.textes(regle) }
        toucher("OK"); toucher("←")
        Lancement.attendre(regle) { "➤" !in Lancement.textes(regle) }
        val envoi = Donnees.db.collection("munkoyo_staffs").document(staff.id).collection("messages").get().result.documents.single()
        // The single channel message must carry an audioUrl under /fichiers/.
        assertTrue(envoi.getString("chanson.audioUrl")!!.contains("/fichiers/"))
        // Le téléphone de Bruno n'a pas ce titre, et son lecteur joue autre chose.
        Bibliotheque.supprimer(app, Bibliotheque.lister(app).single { it.titre == "Soleil de Kinshasa" })
        assertNull(runBlocking { TelechargementLocal.telecharger(app, "pR7wN2hJd8Z") })
        Bibliotheque.rafraichir()
        toucher("Ma musique"); toucher("Rumba du fleuve")
        Lancement.attendre(regle) { LecteurPartage.lecteur?.titre == "Rumba du fleuve" }
        // Switches the signed-in account; joining by code must return the same staff id.
        FirebaseAuth.getInstance().signOut(); connecterCompte("bruno")
        assertEquals(staff.id, runBlocking { Staffs.rejoindre(app, staff.code, "Bruno") }.first?.id)

        toucher("Staff"); toucher("Les Amis"); toucher("Lecture")
        val lecteur = LecteurPartage.lecteur!!
        // Téléchargé depuis le lien du stockage : un nouveau titre de la bibliothèque, celui qui joue.
        Lancement.attendre(regle) { lecteur.enLecture && Bibliotheque.lister(app).any { it.titre == "Soleil de Kinshasa" && it.id == lecteur.idCourant } }
        assertEquals("Mbuta Lokua", Bibliotheque.lister(app).single { it.titre == "Soleil de Kinshasa" }.artiste)
    }
}
