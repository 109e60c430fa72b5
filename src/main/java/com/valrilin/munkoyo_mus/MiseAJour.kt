package com.valrilin.munkoyo_mus

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.pm.PackageInfoCompat
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration

/**
 * Détection des mises à jour du site.
 *
 * Renseigne `munkoyo_config/mise_a_jour` dans Firestore pour déclencher l'alerte :
 *   actif        (oui/non)  : rend l'alerte active
 *   versionCode  (nombre)   : version en ligne
 *   versionName  (texte)    : n° lu par les utilisateurs, ex. "1.9"
 *   message      (texte)    : ce qui leur est expliqué
 *   obligatoire  (oui/non)  : mise à jour obligatoire
 *   url          (texte)    : adresse à ouvrir (https uniquement)
 */
object MiseAJour {

    data class Info(
        val versionName: String,
        val versionCode: Long,
        val message: String,
        val obligatoire: Boolean,
    )

    // Adresse par défaut, tant que Firestore n'a rien dit. Renseigner `url`
    // dans la config Firestore la remplace.
    const val URL_SITE = "https://appli-musicale.example"

    /**
     * Compose state: setting it recomposes readers, and null means no alert.
     */
    var alerte: Info? by mutableStateOf(null)
        private set

    // Adresse à ouvrir : celle de la config Firestore si elle est en https,
    // sinon l'adresse par défaut.
    var urlSite: String = URL_SITE
        private set

    // Version écartée par l'utilisateur : on ne la repropose pas tant qu'une
    // plus récente n'arrive pas.
    private var ignoree = 0L
    private var ecoute: ListenerRegistration? = null

    /**
     * Returns 0 if package info can't be read, so any positive online code then counts as newer.
     */
    fun versionCode(ctx: Context): Long = try {
        @Suppress("DEPRECATION")
        PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))
    } catch (_: Exception) { 0L }

    fun versionNom(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    /**
     * The application context is kept so the long-lived snapshot listener holds no Activity.
     */
    fun ecouter(ctx: Context) {
        val app = ctx.applicationContext
        // Drops any earlier listener, so repeated calls leave exactly one registration.
        ecoute?.remove()
        // Snapshots that arrive with an error are skipped, leaving the current alert and URL as
        // they were.
        ecoute = Donnees.db.collection("munkoyo_config").document("mise_a_jour")
            .addSnapshotListener { snap, _ -> snap?.let { evaluer(app, it) } }
    }

    private fun evaluer(ctx: Context, snap: DocumentSnapshot) {
        val actif = snap.getBoolean("actif") ?: false
        val code = snap.getLong("versionCode") ?: 0L
        // A non-https or missing url leaves the previous value in place rather than going back to
        // URL_SITE.
        snap.getString("url")?.let { if (it.startsWith("https://")) urlSite = it }
        // Alert cleared when inactive, document missing, not newer than installed, or equal to the
        // dismissed code. For example, with 12 installed and 13 dismissed, online 13 gives null
        // and online 14 shows again.
        alerte = if (!actif || !snap.exists() || code <= versionCode(ctx) || code == ignoree) null
        else Info(
            snap.getString("versionName") ?: "",
            code,
            snap.getString("message") ?: "",
            snap.getBoolean("obligatoire") ?: false,
        )
    }

    // "Plus tard" : cette version n'est plus proposée tant qu'une plus
    // récente n'arrive pas.
    fun plusTard() {
        // Called with no alert showing, this resets the dismissed version to 0.
        ignoree = alerte?.versionCode ?: 0L
        alerte = null
    }

    // Ouvre le site dans le navigateur.
    fun ouvrirSite(ctx: Context) {
        // NEW_TASK is needed because ctx may be the application context rather than an Activity.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(urlSite)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try { ctx.startActivity(i) } catch (_: Exception) {
            Toast.makeText(ctx, "Aucun navigateur trouvé pour ouvrir $urlSite",
                Toast.LENGTH_LONG).show()
        }
    }

    // Relit la config et ouvre le site si une version plus récente est
    // déclarée active.
    fun ouvrirSiNecessaire(ctx: Context) {
        Donnees.db.collection("munkoyo_config").document("mise_a_jour").get()
            .addOnSuccessListener { snap ->
                val app = ctx.applicationContext
                evaluer(app, snap)
                val actif = snap.getBoolean("actif") ?: false
                val code = snap.getLong("versionCode") ?: 0L
                // Unlike the alert, this check ignores the dismissed version, so the site still
                // opens.
                if (actif && code > versionCode(ctx)) ouvrirSite(ctx)
            }
    }
}
