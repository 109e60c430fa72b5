/*
 * Runs the karaoke flow end to end on a synthetic stereo song and a fake microphone. It then
 * checks the instrumental, the mixed recording, the saved files, their lyrics and their playback.
 * The sample generators are pure functions of the frame index, so the assertions can recompute the
 * exact expected samples. echantillons reads back what the app wrote, and couleur tells which
 * lyric line is highlighted. Two smaller tests drive preparer directly for its error messages, and
 * the dialog with the microphone permission denied.
 */
package com.valrilin.munkoyo_mus

import android.Manifest
import android.content.ComponentName
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

// Un écran de téléphone où le lecteur et le dialogue tiennent sans défiler.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class KaraokeTest {
    /**
     * An empty rule, since the activities are started by Lancement or ActivityScenario rather than
     * by the rule.
     */
    @get:Rule val regle = createEmptyComposeRule()
    private val app get() = Lancement.app

    /**
     * Sample k of a sine of hz hertz at FREQ samples per second, truncated to Int. For example,
     * the voice at amplitude 8000 peaks near 8000 and never exceeds it.
     */
    private fun ton(hz: Int, amp: Int, k: Int) = (amp * sin(2 * PI * hz * k / FREQ)).toInt()
    // Voix au centre (commune aux deux canaux) et guitare à gauche seulement.
    private fun centre(k: Int) = ton(440, 8000, k)
    /**
     * The left-only part at 1000 Hz, which must survive in the instrumental.
     */
    private fun gauche(k: Int) = ton(1000, 4000, k)
    /**
     * What the fake microphone delivers: a 300 Hz tone whose index keeps running across reads.
     */
    private fun micro(k: Int) = ton(300, 3000, k)

    /** Échantillons 16 bits d'un WAV enregistré (après son en-tête, bloc LIST compris). */
    private fun echantillons(uri: Uri): ShortArray {
        val o = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // Scans from byte 12, past the RIFF header, for the "data" chunk id, then skips its 4-byte
        // id and 4-byte size. With no LIST chunk the samples would start at 44. A file without
        // such a chunk makes first throw.
        val debut = (12 until o.size - 4).first { String(o, it, 4) == "data" } + 8
        // Two bytes per sample, little-endian as WAV requires; an odd trailing byte is ignored.
        return ShortArray((o.size - debut) / 2).also { ByteBuffer.wrap(o, debut, o.size - debut).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
    }

    /** La couleur de la ligne de paroles [texte] à l'écran (null si elle n'y est pas). */
    private fun couleur(texte: String): Color? = runCatching {
        // The GetTextLayoutResult action fills this list with the layout of the matched text,
        // whose style carries the colour. runCatching turns a missing node into null.
        val mises = mutableListOf<TextLayoutResult>()
        regle.onNode(hasText(texte)).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(mises) }
        mises[0].layoutInput.style.color
    }.getOrNull()

    /**
     * Waits until some text on screen contains attendu, so a substring is enough.
     */
    private fun taper(texte: String, attendu: String) = taper(texte) { Lancement.textes(regle).any { attendu in it } }

    private fun taper(texte: String, condition: () -> Boolean) {
        // Takes the first node, so duplicate texts, such as a title shown in several places, do
        // not fail the lookup.
        regle.onAllNodesWithText(texte)[0].performClick()
        // A long limit, because preparing and recording run in real time.
        Lancement.attendre(regle, 60_000, condition)
    }

    @Test fun karaokeDepuisLeLecteur() {
        Lancement.lancer(regle)
        connecterCompte("chanteur")
        // Une chanson de Ma musique, rangée comme un téléchargement.
        File(app.filesDir, "downloads").apply { mkdirs() }.resolve("chanson.wav")
            .writeBytes(wav(IMAGES, 2) { k, c -> centre(k) + if (c == 0) gauche(k) else 0 })
        // The result is "OK:" followed by the path where the file was stored in the music
        // collection.
        assertEquals("OK:Musique/Munkoyo/Chanson.wav", PontAndroid(app).enregistrerDansMusique("chanson.wav", "Chanson", "", "Artiste"))
        // Le micro de l'appareil : un ton que la séance fabrique, livré en temps réel.
        var lus = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, debut: Int, n: Int, bloquant: Boolean): Int {
                // Sleeps as long as n samples last at FREQ, so the microphone feeds data no faster
                // than real time.
                Thread.sleep(n * 1000L / FREQ)
                // lus is shared across reads, so successive blocks continue one tone, and the
                // count checked later is the total delivered.
                for (i in 0 until n) a[debut + i] = micro(lus++).toShort()
                return n
            }
        })

        taper("Ma musique", "1 titre(s)")
        taper("Chanson", "Lecture / Pause")
        // Le mini-lecteur (la carte qui porte « Lecture / Pause ») ouvre le plein écran.
        regle.onNode(hasAnyChild(hasContentDescription("Lecture / Pause"))).performClick()
        // The full screen offers Karaoké once it has opened.
        Lancement.attendre(regle) { "Karaoké" in Lancement.textes(regle) }
        taper("Karaoké", "COMMENT ÇA MARCHE")
        taper("Continuer", "Les paroles")
        regle.onNode(hasSetTextAction()).performTextInput("Une ligne\nDeux lignes")
        Lancement.attendre(regle) { "Préparer" in Lancement.textes(regle) }
        taper("Préparer", "Prêt à chanter")
        // The instrumental that the preparation step leaves in the cache directory.
        val instru = echantillons(Uri.fromFile(File(app.cacheDir, "karaoke_instrumental.wav")))
        // La voix commune aux deux canaux disparaît ; ce qui n'est qu'à gauche reste.
        for (k in 0 until IMAGES) { assertEquals(gauche(k), instru[2 * k].toInt()); assertEquals(gauche(k), instru[2 * k + 1].toInt()) }

        // Pendant l'enregistrement, la ligne en cours (en ciel) passe de la première à la seconde.
        taper("Démarrer") { couleur("Une ligne") == ciel }
        // Highlighting has moved on once the second line is in ciel and the first no longer is.
        Lancement.attendre(regle) { couleur("Deux lignes") == ciel && couleur("Une ligne") != ciel }
        Lancement.attendre(regle, 60_000) { "Ton karaoké est prêt" in Lancement.textes(regle) }
        // The microphone was read for at least as many samples as the song has frames.
        assertTrue(lus >= IMAGES)
        taper("Avec ma voix", "Enregistré dans : Musique/Munkoyo/Chanson (karaoké).wav")
        taper("Instrumentale seule", "Enregistré dans : Musique/Munkoyo/Chanson (karaoké) (instrumentale).wav")
        // Tracks keyed by title, to reach both saved recordings.
        val pistes = Bibliotheque.lister(app).associateBy { it.titre }
        // Mixage : musique × 0,8 (volume) + voix × 2 (gain).
        val mix = echantillons(pistes.getValue("Chanson (karaoké)").uri)
        // Two samples per frame, the same length as the song.
        assertEquals(IMAGES * 2, mix.size)
        // Only the left channel is checked. A tolerance of 1 absorbs rounding: for example, gauche
        // 1000 and micro 100 give 800 + 200 = 1000 ± 1.
        for (k in 0 until IMAGES) assertTrue(abs(mix[2 * k] - (gauche(k) * 0.8f + micro(k) * 2f)) <= 1f)
        // The saved instrumental matches the cached one, sample for sample.
        assertEquals(instru.toList(), echantillons(pistes.getValue("Chanson (karaoké) (instrumentale)").uri).toList())
        for (titre in listOf("Chanson (karaoké)", "Chanson (karaoké) (instrumentale)")) {
            // Duration follows from the frame count: IMAGES × 1000 / FREQ milliseconds.
            assertEquals(IMAGES * 1000L / FREQ, pistes.getValue(titre).dureeMs)
            // Both recordings get the lyrics typed during the karaoke.
            assertEquals("Une ligne\nDeux lignes", Paroles.liste.find { it.titre == titre }?.texte)
        }
        taper("Partager dans un staff", "Aucun staff à ton nom")
        // Closing the share dialog removes its message.
        taper("Fermer") { "Aucun staff à ton nom" !in Lancement.textes(regle) }

        // Les deux enregistrements se lisent dans le lecteur de l'app.
        taper("Terminer") { "Ton karaoké est prêt" !in Lancement.textes(regle) }
        val lecteur = LecteurPartage.lecteur!!
        for (titre in listOf("Chanson (karaoké)", "Chanson (karaoké) (instrumentale)")) {
            lecteur.jouerListe(listOf(pistes.getValue(titre)), 0)
            // Each recording is loaded with its title and with the duration computed from the
            // frame count.
            Lancement.attendre(regle) { lecteur.titre == titre && lecteur.duree == IMAGES * 1000L / FREQ }
        }
    }

    /**
     * runBlocking gives preparer a real coroutine scope. coroutineScope returns only when every
     * coroutine launched in it has finished, so the step can be asserted right after.
     */
    @Test fun sourceIllisibleDonneErreur() = runBlocking {
        val etape = mutableStateOf(EtapeKaraoke.PAROLES)
        val message = mutableStateOf("")
        suspend fun preparerDepuis(octets: ByteArray?): String {
            // Null bytes give no track; otherwise the bytes go to a temporary file used as the
            // track's source.
            val piste = octets?.let { Piste("x", Uri.fromFile(File.createTempFile("source", ".bin").apply { writeBytes(it) }), "X", null, 0) }
            // Reset on each call, so each assertion sees the step that this call set.
            etape.value = EtapeKaraoke.PAROLES
            coroutineScope { preparer(piste, null, this, mutableStateOf(null), message, etape, mutableStateOf(0), app, mutableStateOf(null)) }
            assertEquals(EtapeKaraoke.ERREUR, etape.value)
            return message.value
        }
        // Bytes that are not a WAV at all.
        assertEquals("Aucune piste audio dans ce fichier.", preparerDepuis("pas du son".toByteArray()))
        // A WAV built with 8 as its third argument, which is refused with the 16-bit message.
        assertEquals("Seuls les WAV PCM 16 bits sont pris en charge.", preparerDepuis(wav(100, 2, 8) { _, _ -> 0 }))
        // No source at all.
        assertEquals("Choisis une chanson de l'app ou importe un fichier.", preparerDepuis(null))
    }

    @Test fun microRefuseAvertit() {
        // With RECORD_AUDIO denied, the dialog has to request it.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // ActivityScenario needs the activity registered in the package manager before it can
        // launch it.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        val scenario = ActivityScenario.launch(ComponentActivity::class.java)
        // The dialog on its own, in a bare activity.
        scenario.onActivity { it.setContent { DialogKaraoke(null, LecteurControleur(it)) {} } }
        regle.onNodeWithText("Continuer").performClick()
        scenario.onActivity {
            val demande = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), demande.requestedPermissions.toList())
            // The test answers the request itself with a refusal, as the user would.
            it.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        Lancement.attendre(regle) { "Sans accès au micro, ta voix ne peut pas être enregistrée. Autorise le micro pour chanter." in Lancement.textes(regle) }
    }

    private companion object {
        /**
         * Frames of the test song.
         */
        const val IMAGES = 16000
    }
}
