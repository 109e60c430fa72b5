/*
 * Drives Ma musique end to end. Downloads saved through PontAndroid and a file import fill the
 * library. The test then checks listing and search, every player control against both the
 * controller and the service's player, the sleep timer, the notification intent, lyrics and
 * long-press deletion. Helpers wait with Lancement.attendre and click through the OnClick
 * semantics action on the first clickable match, so the gesture needs no hit test. Steps run in a
 * fixed order, because each relies on the queue, position and screen the previous one left.
 */
package com.valrilin.munkoyo_mus

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.Dispatchers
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
import kotlin.math.abs

// Un écran de téléphone où le lecteur tient sans défiler ; le MediaController veut le fil principal ;
// la sortie audio joue au rythme de l'horloge de la séance.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp", shadows = [SortieAudio::class])
class LecteurTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val regle = createEmptyComposeRule(Dispatchers.Main)
    private val ctx get() = Lancement.app

    /**
     * Every wait here allows 30 s of real time.
     */
    private fun quand(c: () -> Boolean) = Lancement.attendre(regle, 30_000, c)
    /**
     * True once any screen text contains t, not only equals it.
     */
    private fun voir(t: String) = quand { Lancement.textes(regle).any { t in it } }
    private fun toucher(m: SemanticsMatcher) =
        regle.onAllNodes(m and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    private fun taper(t: String) = toucher(hasText(t))
    private fun icone(d: String) = toucher(hasContentDescription(d))
    private fun ecrire(libelle: String, texte: String) =
        regle.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()) and hasText(libelle)).performTextReplacement(texte)
    /**
     * The mini-player is the card with a Lecture / Pause child; the full screen is open once
     * Réduire shows.
     */
    private fun plein() { toucher(hasAnyChild(hasContentDescription("Lecture / Pause"))); voir("Réduire") }
    private fun notifications() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
    /** La ligne de paroles en avant (22 sp). */
    private fun enAvant(t: String): Boolean {
        // False when the text is not on screen.
        val n = regle.onAllNodesWithText(t).fetchSemanticsNodes().firstOrNull() ?: return false
        val r = mutableListOf<TextLayoutResult>()
        n.config[SemanticsActions.GetTextLayoutResult].action?.invoke(r)
        // Only the current line is laid out at 22 sp.
        return r.firstOrNull()?.layoutInput?.style?.fontSize == 22.sp
    }
    /**
     * Lines at 0, 5 and 10 s. The last tag has no text, so text appended after it becomes the line
     * at 10 s.
     */
    private val LRC = "[00:00.00] Première ligne\n[00:05.00] Deuxième ligne\n[00:10.00]"

    /** [s] secondes de silence, 5 minutes sans autre indication (WAV 8 kHz mono 16 bits). */
    private fun wav(f: File, s: Int = 300) = f.apply { writeBytes(wav(s * FREQ, 1) { _, _ -> 0 }) }

    private fun choisir(sc: ActivityScenario<MainActivity>, f: File) = taper("Importer").also {
        // Answers the picker that the Importer click just started, returning the file's Uri as the
        // chosen data. The click must come first, or there is no started activity to answer.
        sc.onActivity { shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f))) } }
    }
    /**
     * Matches a notification by its title extra.
     */
    private fun notifiee(titre: String) = quand { notifications().any { it.extras.getString("android.title") == titre } }

    @Test fun maMusiqueLecteurImportParoles() {
        val scenario = Lancement.lancer(regle)
        // Deux titres de la page, avec leur pochette ; le second dure 2:30.
        val dl = File(ctx.filesDir, "downloads").apply { mkdirs() }
        for ((n, titre, artiste) in listOf(Triple(1, "Titre (Official Video)", "Artiste Un"), Triple(2, "Deuxième chanson", "Artiste Deux"))) {
            // 300 s and 150 s, shown as 5:00 and 2:30.
            wav(File(dl, "partage_$n.wav"), if (n == 1) 300 else 150)
            File(dl, "partage_$n.png").outputStream().use {
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            // Passes the WAV, its cover and its artist through the bridge, which answers with the
            // stored path.
            assertEquals("OK:Musique/Munkoyo/$titre.wav", PontAndroid(ctx).enregistrerDansMusique("partage_$n.wav", titre, "partage_$n.png", artiste))
            Thread.sleep(1_000) // des ajouts à des secondes distinctes : la liste va du plus récent au plus ancien
        }
        taper("Ma musique"); voir("2 titre(s)")

        // Import : un choix illisible donne son message, puis un fichier audio du téléphone est copié.
        choisir(scenario, File(ctx.cacheDir, "absent.mp3")); voir("Fichier illisible")
        // The imported title comes from the file name without its extension.
        choisir(scenario, wav(File(ctx.cacheDir, "Import du téléphone.wav")))
        voir("Fichier ajouté à Ma musique"); voir("3 titre(s)")
        notifiee("Fichier importé")
        val pistes = Bibliotheque.lister(ctx).associateBy { it.titre }
        assertEquals(setOf("Titre (Official Video)", "Deuxième chanson", "Import du téléphone"), pistes.keys)
        // Only the two titles saved through the bridge came with a cover.
        assertEquals(setOf("Titre (Official Video)", "Deuxième chanson"), pistes.values.filter { it.couverture != null }.map { it.titre }.toSet())

        // Liste, recherche (titre ou artiste) et compte.
        val ecran = Lancement.textes(regle)
        // Newest first: the import (5:00), then Deuxième chanson (2:30), then the first title
        // (5:00).
        assertEquals(listOf("5:00", "2:30", "5:00"), ecran.filter { it == "5:00" || it == "2:30" })
        // The import had no artist, so it shows Artiste inconnu.
        assertTrue(ecran.containsAll(listOf("Artiste Un", "Artiste Deux", "Artiste inconnu")))
        fun chercher(q: String, vus: String) {
            regle.onNode(hasSetTextAction()).performTextReplacement(q)
            // Passes once the count reads one and exactly one library title is visible.
            quand { Lancement.textes(regle).let { "1 titre(s)" in it && vus in it && pistes.keys.count { t -> t in it } == 1 } }
        }
        // "deux" finds the second song, and "artiste un" finds the first by its artist despite the
        // different case.
        chercher("deux", "Deuxième chanson"); chercher("artiste un", "Titre (Official Video)")
        // Clearing the query brings back all three titles.
        regle.onNode(hasSetTextAction()).performTextReplacement(""); voir("3 titre(s)")

        // Lecture : la file est la liste ; le mini-lecteur ouvre le plein écran.
        val lecteur = LecteurPartage.lecteur!!
        // The first row showing 5:00 is the import, which is file[0].
        val ligne = hasText("5:00") // une ligne de la liste (le mini-lecteur ne montre pas de durée)
        val deuxieme = hasText("2:30") and hasText("Deuxième chanson")
        toucher(ligne)
        // The queue, in the list's order.
        val file = LecteurPartage.file
        val joueur = LecteurService.joueur!!
        quand { lecteur.enLecture && lecteur.idCourant == file[0].id }
        plein()
        // Each press toggles, giving pause, play, pause; the service's player must follow the
        // controller each time.
        icone("Lecture"); quand { !lecteur.enLecture && !joueur.playWhenReady }
        icone("Lecture"); quand { lecteur.enLecture && joueur.isPlaying }
        icone("Lecture"); quand { !lecteur.enLecture && !joueur.playWhenReady }
        // Barre de position touchée au quart, ici puis au titre suivant (plus court), puis -10/+10 s
        // (en pause : la position ne bouge pas seule).
        val dp = ctx.resources.displayMetrics.density
        fun auQuart(duree: String, ms: Long) {
            val total = regle.onAllNodesWithText(duree).fetchSemanticsNodes().last().boundsInRoot
            // Taps the position bar at a quarter of its width. The bar is taken to run from 24 dp
            // to the right edge of the last duration label, 13 dp above that label's top.
            regle.onAllNodes(isRoot())[0].performTouchInput { click(Offset(24 * dp + (total.right - 24 * dp) / 4, total.top - 13 * dp)) }
            // The tolerance is a fifteenth of the target: 5 s around 75 000 ms for the 5:00 title.
            quand { abs(joueur.currentPosition - ms) < ms / 15 }
        }
        auQuart("5:00", 75_000)
        // The second title is 2:30 long, so its quarter is 37 500 ms.
        icone("Suite"); quand { lecteur.idCourant == file[1].id && joueur.currentMediaItemIndex == 1 }; voir(file[1].titre)
        auQuart("2:30", 37_500)
        // Uses the position actually reached as the base for the seeks.
        val quart = joueur.currentPosition
        // Playback is paused, so both positions stay put; 500 ms allows for rounding between them.
        fun a(ms: Long) = quand { abs(joueur.currentPosition - ms) < 500 && abs(lecteur.position - ms) < 500 }
        a(quart)
        icone("+10s"); a(quart + 10_000)
        icone("-10s"); a(quart)
        icone("+10s"); a(quart + 10_000)
        // Précédent : après 3 s, retour au début du titre ; avant, le titre d'avant.
        icone("Précédent"); quand { joueur.currentPosition < 1_000 }
        assertEquals(1, joueur.currentMediaItemIndex)
        // The position is now under 1 s, so Précédent moves to the first title.
        icone("Précédent"); quand { lecteur.idCourant == file[0].id && joueur.currentMediaItemIndex == 0 }

        // Aléatoire, répétition (aucune, toutes, une), vitesses.
        icone("Aléatoire"); quand { lecteur.aleatoire && joueur.shuffleModeEnabled }
        icone("Aléatoire"); quand { !lecteur.aleatoire && !joueur.shuffleModeEnabled }
        // Each press moves to the next mode: all, one, off.
        for (mode in listOf(Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE, Player.REPEAT_MODE_OFF)) {
            icone("Répéter"); quand { lecteur.repetition == mode && joueur.repeatMode == mode }
        }
        // Pressing the label of the current speed moves to the next one: 1.0 to 1.25 to 1.5 to 2
        // to 0.75 and back to 1. Float's toString gives labels like "2.0x".
        for ((avant, v) in listOf("1.0x" to 1.25f, "1.25x" to 1.5f, "1.5x" to 2f, "2.0x" to 0.75f, "0.75x" to 1f)) {
            taper(avant); quand { joueur.playbackParameters.speed == v && lecteur.vitesse == v && "${v}x" in Lancement.textes(regle) }
            // Le plein écran rouvert montre la vitesse du joueur.
            if (v == 1.25f) { icone("Réduire"); voir("3 titre(s)"); plein(); voir("1.25x") }
        }

        // Minuterie de 30 min : à son terme, le joueur du service se met en pause.
        taper("Sommeil"); voir("Sommeil ✓")
        // Between 29 and 30 min remain right after starting.
        quand { MinuterieSommeil.restantMs in 29 * 60_000L..30 * 60_000L }
        icone("Lecture"); quand { lecteur.enLecture && joueur.isPlaying }
        // Moves the end to now, so the timer expires without 30 minutes passing.
        MinuterieSommeil.finMs = SystemClock.elapsedRealtime()
        // The label returns to exactly Sommeil once the timer ends.
        quand { !joueur.playWhenReady && !lecteur.enLecture && "Sommeil" in Lancement.textes(regle) }

        // La notification du lecteur ouvre l'onglet 1.
        val ouvrir = notifications().mapNotNull { it.contentIntent }.map { shadowOf(it).savedIntent }.single { it.getIntExtra("onglet", -1) == 1 }
        taper("Explorer"); voir("Toutes publiques")
        // Delivered as a new intent to the running activity while another tab is shown; it must
        // bring the library back.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, ouvrir) }
        voir("3 titre(s)")

        // Paroles depuis le lecteur : connexion demandée sans compte.
        val titre = pistes.getValue("Titre (Official Video)")
        // Plays the first title again from its row.
        toucher(ligne and hasText(titre.titre)); quand { lecteur.idCourant == titre.id && lecteur.enLecture }
        plein()
        // Without an account, lyrics ask for sign-in first.
        taper("Paroles"); voir("Connecte-toi avec Google pour retrouver et enregistrer tes paroles."); voir("Se connecter avec Google")
        taper("✕"); quand { "Se connecter avec Google" !in Lancement.textes(regle) }
        connecterCompte("melomane")
        // Once signed in, the search by track title finds nothing yet.
        taper("Paroles"); voir("Aucune parole trouvée pour « Titre (Official Video) » dans ta bibliothèque.")
        // Enregistrées sous « Titre » : quatre caractères refusés, puis des paroles LRC.
        taper("+ Ajouter"); voir("Ajouter des paroles")
        ecrire("Titre de la chanson", "Titre"); ecrire("Paroles", "abcd")
        // Four characters are refused with this message.
        taper("Enregistrer"); voir("Écris les paroles avant d'enregistrer.")
        ecrire("Paroles", "$LRC Troisième ligne")
        // One entry is saved and its third line shows in the player, although it was saved under
        // "Titre" rather than the track's full title.
        taper("Enregistrer"); quand { Paroles.liste.size == 1 && "Ajouter des paroles" !in Lancement.textes(regle) }; voir("Troisième ligne")
        val parole = Paroles.liste.single().also { assertEquals("Titre", it.titre) }
        notifiee("Paroles enregistrées")
        // Reprises au début, les lignes suivent la lecture.
        lecteur.aller(0)
        for (l in listOf("Première ligne", "Deuxième ligne", "Troisième ligne")) quand { enAvant(l) }
        taper("Modifier"); voir("Ajouter des paroles")
        ecrire("Paroles", "$LRC Dernière ligne")
        taper("Enregistrer"); quand { "Dernière ligne" in Paroles.liste.single().texte && "Ajouter des paroles" !in Lancement.textes(regle) }
        voir("Dernière ligne")
        // Editing keeps the same id rather than adding an entry.
        assertEquals(parole.id, Paroles.liste.single().id)
        // The Supprimer inside the dialog, not another one on screen.
        toucher(hasText("Supprimer") and hasAnyAncestor(isDialog()))
        voir("Aucune parole trouvée pour « Titre (Official Video) »"); quand { Paroles.liste.isEmpty() }
        taper("✕"); icone("Réduire"); voir("3 titre(s)")

        // Appui long : le titre supprimé avec son fichier et sa couverture.
        val fichier = File(ctx.filesDir, "medias/Music/Munkoyo/Deuxième chanson.wav")
        // Both the audio file and its cover exist before deletion.
        assertTrue(fichier.exists() && pistes.getValue("Deuxième chanson").couverture!!.exists())
        // Long press on the 2:30 row of the second song.
        regle.onAllNodes(deuxieme)[0].performSemanticsAction(SemanticsActions.OnLongClick)
        voir("Supprimer ce titre ?")
        toucher(hasText("Supprimer") and hasAnyAncestor(isDialog()))
        voir("Titre supprimé"); voir("2 titre(s)")
        // The title is gone both from disk and from the library.
        assertFalse(fichier.exists() || "Deuxième chanson" in Bibliotheque.lister(ctx).map { it.titre })
        assertNull(Couvertures.fichier(ctx, "Deuxième chanson"))
    }
}
