/*
 * Drives the whole playlist flow through the Compose screens of the launched activity. Two phone
 * songs are prepared, then a private and a public playlist are created, edited and filled from the
 * player. A second account views them, playback is replayed after the local copies are wiped, the
 * public playlist is deleted, and the test ends on karaoke preparation. Small helpers wrap node
 * lookup, clicks and text entry, each waiting through Lancement.attendre. Shared singletons such
 * as Playlists, Bibliotheque and LecteurPartage are read directly to confirm what the screens
 * show.
 */
package com.valrilin.munkoyo_mus

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp")
class PlaylistsTest {
    // Les coroutines des écrans reprennent sur le fil principal, comme sur un appareil.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val regle = createEmptyComposeRule(Dispatchers.Main)
    /**
     * A getter, so each use reads whatever application Lancement holds at that moment.
     */
    private val ctx get() = Lancement.app

    /**
     * Matches any visible text that contains t as a substring, not only an exact label. The
     * default limit is 30_000.
     */
    private fun voir(t: String, limite: Long = 30_000) = Lancement.attendre(regle, limite) { Lancement.textes(regle).any { t in it } }
    /**
     * Clicks the first node carrying this text, so a label shown twice hits the earlier node in
     * the semantics tree.
     */
    private fun taper(t: String) = regle.onAllNodesWithText(t)[0].performClick()
    private fun icone(d: String) = regle.onAllNodesWithContentDescription(d)[0].performClick()
    /**
     * Restricted to nodes inside a dialog, so the same title in the list behind the dialog is not
     * clicked.
     */
    private fun cocher(t: String) = regle.onNode(hasText(t) and hasAnyAncestor(isDialog())).performClick()
    /**
     * Replaces rather than appends the content of the dialog's only editable field.
     */
    private fun nommer(nom: String) = regle.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(nom)
    /**
     * The Toutes publiques tab must be showing before either segment can be tapped.
     */
    private fun explorer(segment: String) { taper("Explorer"); voir("Toutes publiques"); taper(segment) }
    /**
     * Signs out first, so connecterCompte starts with no current user.
     */
    private fun changerDeCompte(uid: String) { FirebaseAuth.getInstance().signOut(); connecterCompte(uid) }
    /** Ouvre une fenêtre de playlist ; une fois rouverte si les chansons du téléphone n'y arrivent pas (sous le test, la
     *  lecture de la bibliothèque peut reprendre hors du fil principal et sa valeur ne pas être vue). */
    private fun fenetre(attendu: String, ouvrir: () -> Unit) {
        ouvrir()
        // The catch relies on voir throwing IllegalStateException when its limit passes. The retry
        // cancels the dialog, reopens it and waits with the full default limit.
        try { voir(attendu, 10_000) } catch (_: IllegalStateException) { taper("Annuler"); ouvrir(); voir(attendu) }
    }
    /** Répond au sélecteur de photos de l'activité avec [png]. */
    private fun choisirImage(scenario: ActivityScenario<MainActivity>, png: File) = scenario.onActivity { a ->
        val s = shadowOf(a)
        // Answers the latest activity started for a result with RESULT_OK and a file Uri, as a
        // photo picker would. It must follow the tap that opened the picker.
        s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
    }
    /**
     * A set, so order and repeated titles do not affect comparisons.
     */
    private fun titres() = Bibliotheque.lister(ctx).map { it.titre }.toSet()

    @Test fun creerModifierAjouterExplorerLireSupprimer() {
        val scenario = Lancement.lancer(regle)
        connecterCompte("proprio")
        // Deux titres sur le téléphone : un de la page (id vidéo), un téléchargé directement (ni id ni lien).
        runBlocking { assertNull(TelechargementLocal.telecharger(ctx, "kX3vQ9LmT2a")) }
        val wav = File(File(ctx.filesDir, "downloads"), "partage_1.wav")
        // The downloaded file is found by its title under medias and copied as a second download
        // that has no video id or link.
        File(ctx.filesDir, "medias").walk().first { it.name == "Soleil de Kinshasa.wav" }.copyTo(wav)
        // enregistrerDansMusique reports success with an OK: prefix.
        assertTrue(PontAndroid(ctx).enregistrerDansMusique(wav.name, "Chanson du quartier", "", "Voisin").startsWith("OK:"))
        assertEquals("kX3vQ9LmT2a", Sources.lire(ctx, "Soleil de Kinshasa")?.videoId)
        // Only the page download has a source record; the direct copy has none.
        assertNull(Sources.lire(ctx, "Chanson du quartier"))

        // Une privée : un nom d'une lettre puis aucune chanson sont refusés.
        explorer("Toutes publiques")
        fenetre("Chanson du quartier") { icone("Nouvelle playlist") }
        // Each refusal is checked in order: first a one-letter name, then a valid name with no
        // song chosen.
        nommer("P"); taper("Créer"); voir("au moins 2 lettres")
        nommer("Ma privée"); taper("Créer"); voir("Choisis au moins une chanson.")
        cocher("Soleil de Kinshasa"); cocher("Chanson du quartier"); taper("Créer"); voir("Playlist créée")
        // Le titre sans source est envoyé au stockage, son lien gardé.
        assertTrue(Sources.urlAudio(ctx, "Chanson du quartier")!!.contains("/fichiers/karaoke/"))

        // Une publique avec une image choisie sur le téléphone.
        val png = File(ctx.cacheDir, "image.png").apply {
            // A 64x64 solid-colour PNG written to the cache is the file handed to the picker.
            outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        fenetre("Chanson du quartier") { icone("Nouvelle playlist") }
        nommer("Ma publique")
        // The dialog's only Switch is the public toggle.
        regle.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).performClick()
        taper("Ajouter une image (facultatif)"); choisirImage(scenario, png)
        voir("Image choisie")
        cocher("Soleil de Kinshasa"); cocher("Chanson du quartier"); taper("Créer"); voir("Playlist créée")
        // Waits for the shared public list to hold exactly one playlist before reading its cover
        // path.
        Lancement.attendre(regle) { Playlists.publiques.size == 1 }
        assertTrue(Playlists.publiques[0].pochette.contains("/fichiers/staffs/"))

        // Modifier la privée : nouveau nom, un titre retiré, une image (montrée à la place de la pochette vide, puis envoyée).
        explorer("Mes playlists"); voir("Ma privée")
        // The edit dialog opens with both songs already selected, hence the 2 choisie(s) check.
        taper("Ma privée"); voir("Lire la playlist"); fenetre("2 choisie(s)") { icone("Modifier") }
        // Clicking a checked title unchecks it, leaving one song.
        nommer("Ma privée calme"); cocher("Chanson du quartier"); voir("1 choisie(s)")
        taper("Changer l'image (facultatif)"); choisirImage(scenario, png)
        // The Pochette placeholder disappears once the picked image is displayed.
        Lancement.attendre(regle) { "Pochette" !in Lancement.textes(regle) }
        taper("Enregistrer"); voir("Playlist modifiée"); voir("1 titre(s) · Privée")
        assertTrue(Playlists.mes.single { it.nom == "Ma privée calme" }.pochette.contains("/fichiers/staffs/"))

        // Depuis le lecteur : le titre en cours ajouté aux deux (la publique l'a déjà : pas de doublon).
        // Filtrée, la file ne tient que ce titre : il reste le titre en cours une fois fini (lecture instantanée sous le test).
        taper("Ma musique"); voir("2 titre(s)")
        // Filtering on quartier leaves a single song in the queue, so the player stays on it after
        // it ends.
        regle.onNode(hasSetTextAction()).performTextReplacement("quartier"); voir("1 titre(s)")
        taper("Chanson du quartier"); Lancement.attendre(regle) { LecteurPartage.lecteur?.titre == "Chanson du quartier" }
        // The title must appear twice on screen before the second tap opens the full player.
        Lancement.attendre(regle) { Lancement.textes(regle).count { it == "Chanson du quartier" } == 2 }
        taper("Chanson du quartier"); voir("Karaoké")
        taper("Playlists"); voir("Ma privée calme")
        // Ma publique already holds this title, so adding it must not create a second entry.
        cocher("Ma privée calme"); cocher("Ma publique"); voir("2 cochée(s)")
        taper("Ajouter"); voir("Ajouté aux playlists")
        // Sorted by name, Ma privée calme goes from 1 to 2 tracks and Ma publique stays at 2.
        Lancement.attendre(regle) { Playlists.mes.sortedBy { it.nom }.map { it.pistes.size } == listOf(2, 2) }

        // Explorer du propriétaire : la publique à la une, marquée pendant que son titre joue.
        explorer("Toutes publiques"); voir("À LA UNE")
        var ecran = Lancement.textes(regle)
        // Only public playlists are featured, and the one whose title is playing carries En
        // lecture.
        assertTrue("Ma publique" in ecran && "En lecture" in ecran && "Ma privée calme" !in ecran)
        taper("Mes playlists"); voir("Ma privée calme"); assertTrue("Ma publique" in Lancement.textes(regle))

        // Un autre compte voit la publique, sans pouvoir la modifier, et aucune playlist à lui.
        changerDeCompte("autre")
        explorer("Toutes publiques"); voir("Ma publique")
        taper("Ma publique"); voir("Lire la playlist")
        ecran = Lancement.textes(regle)
        assertTrue("par Nom proprio" in ecran)
        // A non-owner gets neither edit nor delete actions.
        assertFalse("Modifier" in ecran || "Supprimer" in ecran)
        icone("Retour"); voir("Toutes publiques"); taper("Mes playlists"); voir("Aucune playlist pour l'instant.")
        changerDeCompte("proprio")

        // Les copies du téléphone effacées, la lecture de la publique les retélécharge (lien, puis id vidéo).
        Bibliotheque.lister(ctx).forEach { assertTrue(Bibliotheque.supprimer(ctx, it)) }
        Bibliotheque.rafraichir()
        // With every local copy deleted and the library refreshed, playing the public playlist
        // must download both titles again.
        explorer("Toutes publiques"); voir("Ma publique")
        taper("Ma publique"); voir("Lire la playlist")
        taper("Lire la playlist")
        // Waits with a limit of 90_000 until both titles are back on the phone and the current
        // track id is one of the local ids.
        Lancement.attendre(regle, 90_000) {
            titres() == setOf("Soleil de Kinshasa", "Chanson du quartier") && LecteurPartage.lecteur?.idCourant in Bibliotheque.lister(ctx).map { it.id }
        }

        // Supprimer la publique.
        icone("Supprimer"); voir("Supprimer « Ma publique » ?")
        // Picks the dialog's confirm button, not the toolbar icon with the same label.
        regle.onNode(hasText("Supprimer") and hasAnyAncestor(isDialog())).performClick()
        voir("Playlist supprimée")
        // Deletion empties the public list and leaves only the private playlist among the owner's.
        Lancement.attendre(regle) { Playlists.publiques.isEmpty() && Playlists.mes.map { it.nom } == listOf("Ma privée calme") }

        // La file partagée est celle de la playlist : le lecteur plein écran prépare le karaoké de son titre en cours.
        assertTrue(LecteurPartage.lecteur!!.idCourant in LecteurPartage.file.map { it.id })
        taper("Ma musique"); voir("2 titre(s)")
        // Clicks the container whose child is the play/pause icon, which brings up the full
        // player.
        regle.onNode(hasAnyChild(hasContentDescription("Lecture / Pause"))).performClick(); voir("Karaoké")
        taper("Karaoké"); voir("COMMENT ÇA MARCHE"); taper("Continuer"); voir("Les paroles")
        regle.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Une ligne\nDeux lignes")
        // Preparation gets a longer limit of 60_000.
        voir("Préparer"); taper("Préparer"); voir("Prêt à chanter", 60_000)
    }
}
