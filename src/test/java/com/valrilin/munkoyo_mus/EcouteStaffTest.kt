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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** « Lecture » sur une chanson partagée dans un staff : téléchargée par son id vidéo, puis jouée. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SortieAudio::class])
class EcouteStaffTest {
    // Les coroutines des écrans reprennent sur le fil principal, comme sur un appareil (MediaController l'exige).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val regle = createEmptyComposeRule(Dispatchers.Main)

    private fun toucher(t: String) {
        val m = hasClickAction() and (hasText(t) or hasContentDescription(t))
        Lancement.attendre(regle) { regle.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        regle.onAllNodes(m)[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test fun ecouterUneChansonPartagee() {
        Lancement.lancer(regle)
        val app = Lancement.app
        connecterCompte("alice")
        val staff = runBlocking { Staffs.creer(app, "Alice", "Les Amis", "", "") }.first!!
        val chanson = ChansonPartagee("kX3vQ9LmT2a", "Soleil de Kinshasa", "Mbuta Lokua", "3:00")
        assertNull(runBlocking { Staffs.envoyerMessage(app, staff.id, "Alice", "Écoutez ça", chanson) })
        FirebaseAuth.getInstance().signOut(); connecterCompte("bruno")
        assertEquals(staff.id, runBlocking { Staffs.rejoindre(app, staff.code, "Bruno") }.first?.id)

        toucher("Staff"); toucher("Les Amis"); toucher("Lecture")
        val lecteur = LecteurPartage.lecteur!!
        Lancement.attendre(regle) { lecteur.titre == "Soleil de Kinshasa" && lecteur.enLecture }
        assertEquals("Mbuta Lokua", Bibliotheque.lister(app).single { it.titre == "Soleil de Kinshasa" }.artiste)
    }
}
