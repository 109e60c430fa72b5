/*
 * Launches the app and visits each tab, checking for a text that tab shows. The search tab is
 * checked by fetching the local server's page directly.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class DemarrageTest {
    @get:Rule val regle = createEmptyComposeRule()

    /**
     * Clicks the first node carrying the tab label, then waits until some displayed text contains
     * attendu.
     */
    private fun ouvrir(onglet: String, attendu: String) {
        regle.onAllNodesWithText(onglet)[0].performClick()
        Lancement.attendre(regle) { Lancement.textes(regle).any { attendu in it } }
    }

    @Test fun demarreEtOuvreChaqueOnglet() {
        Lancement.lancer(regle)
        // Onglet 0 : la page servie par le serveur Python local.
        assertTrue(URL(ServeurLocal.url()).readText().contains("<input"))
        ouvrir("Ma musique", "0 titre(s)")
        ouvrir("Explorer", "Toutes publiques")
        ouvrir("Staff", "Me connecter avec Google")
        // Sans compte Google sur l'appareil, la connexion le dit.
        ouvrir("Compte", "Aucun compte Google trouvé")
    }
}
