/*
 * Exercises the local server's HTTP API the way the page calls it, and the WebView's Android
 * bridge. It covers a two-word search and its cached repeat, a download with its notifications,
 * service and saving into the media store, a failing download and the page's history. The daily
 * Firestore document counts searches and downloads, and munkoyo_recherches holds the search cache.
 * Every Firestore read goes through resultat, which waits before reading the task.
 */
package com.valrilin.munkoyo_mus

import android.app.NotificationManager
import android.provider.MediaStore
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.google.android.gms.tasks.Task
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Onglet 0 : la page du serveur Python local, comme app.js l'appelle, et le pont Android de la WebView. */
@RunWith(RobolectricTestRunner::class)
class PageTest {
    @get:Rule val regle = createEmptyComposeRule()

    /**
     * attendre comes first, so the task has completed before result is read.
     */
    private fun <T> resultat(t: Task<T>): T { attendre(); return t.result }
    /**
     * Today's document of daily counters.
     */
    private fun jour() = resultat(Donnees.db.collection("munkoyo_jours").document(Donnees.jour()).get())
    /**
     * Each notification as "title | text", for prefix checks.
     */
    private fun notifications() = shadowOf(Lancement.app.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString("android.title") + " | " + it.extras.getString("android.text") }

    /** POST /api/download comme la page : code HTTP et corps JSON. */
    private fun telecharger(id: String): Pair<Int, JSONObject> {
        val c = URL(ServeurLocal.url() + "api/download").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        // A form-encoded body with a single url field.
        c.outputStream.use { it.write(("url=" + URLEncoder.encode("https://www.youtube.com/watch?v=$id", "UTF-8")).toByteArray()) }
        // Error responses arrive on errorStream, so the 500 body is parsed too.
        val texte = (if (c.responseCode < 300) c.inputStream else c.errorStream).bufferedReader().readText()
        return c.responseCode to JSONObject(texte)
    }

    @Test fun rechercheTelechargementEtHistorique() {
        val scenario = Lancement.lancer(regle)
        var page: WebView? = null
        scenario.onActivity { a ->
            fun chercher(v: android.view.View): WebView? = v as? WebView
                ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { chercher(g.getChildAt(it)) } }
            page = chercher(a.window.decorView)
        }
        // The WebView loaded the local server's root.
        assertEquals(ServeurLocal.url(), shadowOf(page).lastLoadedUrl)
        // The bridge is registered under the name "Android".
        val pont = shadowOf(page).getJavascriptInterface("Android") as PontAndroid

        // Recherche de deux mots : des titres du catalogue, puis la même recherche servie par le cache.
        val recherche = ServeurLocal.url() + "api/search?q=" + URLEncoder.encode("Mbuta  LOKUA", "UTF-8")
        val premiere = URL(recherche).readText()
        val titres = JSONObject(premiere).getJSONArray("results").let { r -> (0 until r.length()).map { r.getJSONObject(it).getString("title") } }
        assertEquals(listOf("Soleil de Kinshasa", "Rumba du fleuve", "Route de Boma"), titres)
        // The first search counts once.
        assertEquals(1L, jour().getLong("recherches"))
        // Exactly one cache entry exists, and it keeps the query as typed.
        val cache = resultat(Donnees.db.collection("munkoyo_recherches").get()).documents.single()
        assertEquals("Mbuta  LOKUA", cache.getString("q"))
        // Lower case with one space returns the same body and the counter stays at 1, so both
        // spellings share one cache entry.
        assertEquals(premiere, URL(ServeurLocal.url() + "api/search?q=mbuta+lokua").readText())
        assertEquals(1L, jour().getLong("recherches"))

        // Téléchargement : progression au premier plan, fin, puis l'enregistrement par le pont de la page.
        val (code, d) = telecharger("kX3vQ9LmT2a")
        assertEquals(200, code)
        assertTrue(notifications().any { it.startsWith("Téléchargement terminé | Soleil de Kinshasa") })
        // Drains the started services until nextStartedService returns null.
        val services = generateSequence { shadowOf(Lancement.app).nextStartedService }.map { it.component!!.className }.toList()
        assertTrue(services.toString(), TelechargementService::class.java.name in services)
        // Saves the downloaded file with the fields the server returned.
        assertEquals("OK:Musique/Munkoyo/Soleil de Kinshasa.wav",
            pont.enregistrerDansMusique(d.getString("filename"), d.getString("title"), d.getString("cover"), d.getString("uploader")))
        Lancement.app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.RELATIVE_PATH), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // The row holds display name, artist and relative path, in that order.
            assertEquals(listOf("Soleil de Kinshasa.wav", "Mbuta Lokua", "Music/Munkoyo/"), (0..2).map(it::getString))
        }
        // The download folder is emptied once the file is saved.
        assertTrue(File(Lancement.app.filesDir, "downloads").list()!!.isEmpty())
        assertEquals(1L, jour().getLong("telechargements"))
        regle.onAllNodesWithText("Ma musique")[0].performClick()
        Lancement.attendre(regle) { "1 titre(s)" in Lancement.textes(regle) && "Soleil de Kinshasa" in Lancement.textes(regle) }
        // The saved title keeps its cover file.
        assertTrue(Bibliotheque.lister(Lancement.app).single().couverture!!.exists())

        // Un identifiant absent du catalogue : 500, son message et la notification d'échec.
        val (codeErreur, erreur) = telecharger("inconnu0000")
        // An id the catalogue lacks gives 500.
        assertEquals(500, codeErreur)
        assertTrue(erreur.getString("detail").startsWith("Téléchargement impossible"))
        assertTrue(notifications().any { it.startsWith("Échec du téléchargement") })

        // L'historique de la page par le pont : ajout, suppression d'un élément, un lien non gardé, tout effacer.
        pont.historiqueAjouter("rumba")
        // A link is not kept.
        pont.historiqueAjouter("https://www.youtube.com/watch?v=kX3vQ9LmT2a")
        pont.historiqueAjouter("soleil")
        // Newest first, as a JSON array string.
        assertEquals("[\"soleil\",\"rumba\"]", pont.historiqueLire())
        pont.historiqueSupprimer("rumba")
        assertEquals("[\"soleil\"]", pont.historiqueLire())
        pont.historiqueEffacer()
        assertEquals("[]", pont.historiqueLire())
    }
}
