package com.valrilin.munkoyo_mus

import android.content.Context
import java.io.File

/**
 * Telecharge directement un fichier audio a partir de son URL, puis
 * l'enregistre dans le dossier Musique du telephone.
 *
 * L'URL est memorisee via Sources.enregistrerUrl(ctx, nettoyerTitre(titre), url).
 *
 * Retour : null en cas de succes, sinon un message d'erreur francais
 * et clair a afficher.
 */
object TelechargementDirect {
    suspend fun telecharger(ctx: Context, url: String, titre: String, artiste: String): String? {
        // The millisecond timestamp keeps successive downloads from overwriting each other.
        val fichier = File(File(ctx.filesDir, "downloads"), "partage_${System.currentTimeMillis()}.m4a")
        val erreur = Stockage.telecharger(url, fichier)
        if (erreur != null) {
            return erreur
        }
        // The URL is recorded only after a successful download, keyed by the cleaned title.
        Sources.enregistrerUrl(ctx, nettoyerTitre(titre), url)
        val pont = PontAndroid(ctx)
        val enreg = pont.enregistrerDansMusique(fichier.name, titre, "", artiste)
        // Any reply not starting with "OK:" is reported as a storage failure.
        return if (enreg.startsWith("OK:")) null else "Enregistrement impossible : vérifie l'espace libre du téléphone."
    }
}
