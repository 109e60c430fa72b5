package com.valrilin.munkoyo_mus

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.io.use

object ServeurLocal {
    private const val TAG = "MunkoyoMus"
    private const val PORT = 8765

    // État pour l'écran d'accueil : "PRET" = prêt, sinon message de démarrage ou d'erreur.
    var etat: String by mutableStateOf("Démarrage du serveur…")

    fun url(): String = "http://127.0.0.1:$PORT/"

    // @Volatile : rendre visible immédiatement, sans cache, le "true" écrit ici
    // par un thread pour qu'un autre thread le lise aussitôt.
    @Volatile
    private var lance = false

    // Copie les fichiers du site web, démarre Python, et attend que le serveur
    // réponde vraiment avant de mettre etat = "PRET".
    fun demarrer(ctx: Context) {
        val app = ctx.applicationContext
        if (!Python.isStarted()) {
            Python.start(AndroidPlatform(app))
        }
        // Only the first caller gets past this check and launches the two threads. Python.start
        // above still runs before the check, but only once.
        if (lance) return
        lance = true

        // Thread 1 : copie le site web et lance le serveur Python (bloquant).
        thread(name = "python-server") {
            try {
                val web = File(app.filesDir, "web")
                val telechargements = File(app.filesDir, "downloads")
                telechargements.mkdirs()
                copierAssets(app, "web", web)
                // This call blocks for as long as the server runs, which is why it gets its own
                // thread.
                Python.getInstance().getModule("server").callAttr(
                    "start", PORT, web.absolutePath, telechargements.absolutePath, ProgressionTelechargement(), PontDonnees()
                )
            } catch (e: Throwable) {
                Log.e(TAG, "Erreur serveur Python", e)
                // Resetting lance lets a later demarrer call try again after a failure.
                lance = false
                etat = "Erreur serveur : ${e.message}"
            }
        }

        // Thread 2 : interroge le port jusqu'à ce que le serveur réponde.
        thread(name = "wait-server") {
            // Polls for up to 60 seconds: a 300 ms connect timeout plus a 300 ms pause means
            // roughly one attempt every 600 ms. It stops once thread 1 has failed (lance is then
            // false), so its error stays shown.
            val limite = System.currentTimeMillis() + 60_000
            while (lance && System.currentTimeMillis() < limite) {
                try {
                    // .use ferme automatiquement la connexion, quoi qu'il arrive.
                    Socket().use { it.connect(InetSocketAddress("127.0.0.1", PORT), 300) }
                    etat = "PRET"
                    return@thread
                } catch (e: Exception) {
                    // Le serveur n'écoute pas encore : on réessaie un peu plus tard.
                }
                Thread.sleep(300)
            }
            if (lance && etat != "PRET") etat = "Le serveur ne répond pas."
        }
    }

    // Copie récursivement un dossier de la zone "assets" du .apk vers le stockage interne.
    private fun copierAssets(ctx: Context, chemin: String, dest: File) {
        val enfants = ctx.assets.list(chemin) ?: return
        if (enfants.isEmpty()) {
            // Pas d'enfant = c'est un fichier, pas un dossier.
            dest.parentFile?.mkdirs()
            // outputStream truncates the existing file, so every launch replaces earlier copies
            // with the files packaged in the .apk.
            ctx.assets.open(chemin).use { input -> dest.outputStream().use { input.copyTo(it) } }
        } else {
            dest.mkdirs()
            // Asset paths always use "/" as the separator.
            for (enfant in enfants) copierAssets(ctx, "$chemin/$enfant", File(dest, enfant))
        }
    }
}
