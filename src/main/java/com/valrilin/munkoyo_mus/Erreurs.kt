/*
 * Turns failures into short French messages for the user: estHorsLigne asks ConnectivityManager
 * whether the active network offers Internet, and message picks a text from the exception's type.
 * In message, the when branches are tried in order. UnknownHostException, ConnectException,
 * NoRouteToHostException and SocketTimeoutException are all IOException subclasses, so they must
 * come before the IOException branch or they would all get SERVEUR. For a
 * FirebaseFirestoreException, the status code decides the text, so UNAVAILABLE gives HORS_LIGNE.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.firestore.FirebaseFirestoreException
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

/** Messages d'erreur simples, en français, selon le VRAI type de panne. */
object Erreurs {

    const val HORS_LIGNE =
        "Pas de connexion Internet. Vérifie ton réseau puis réessaie."
    const val GENERIQUE =
        "Un problème est survenu. Réessaie dans un instant."
    const val SERVEUR =
        "Impossible de joindre le serveur. Réessaie dans un instant."
    const val LENT =
        "La connexion est trop lente. Réessaie dans un instant."

    /** Le téléphone a-t-il VRAIMENT pas de réseau ? (sans service de connectivité : non) */
    fun estHorsLigne(ctx: Context): Boolean {
        // A missing connectivity service returns false, so the phone is never reported offline in
        // that case.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return false
        // No active network, or no capabilities for it, counts as offline.
        val net = cm.activeNetwork ?: return true
        val caps = cm.getNetworkCapabilities(net) ?: return true
        // A network that is connected but lacks NET_CAPABILITY_INTERNET is also offline; whether
        // that capability was validated is not checked.
        return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Traduit une exception en vraie cause lisible. */
    fun message(e: Throwable): String = when (e) {
        is UnknownHostException,
        is ConnectException,
        is NoRouteToHostException,
        is FirebaseNetworkException -> HORS_LIGNE
        is SocketTimeoutException,
        is TimeoutException -> LENT
        is FirebaseFirestoreException -> when (e.code) {
            FirebaseFirestoreException.Code.UNAVAILABLE -> HORS_LIGNE
            FirebaseFirestoreException.Code.DEADLINE_EXCEEDED -> LENT
            // PERMISSION_DENIED gets its own literal text, not one of the constants above, and any
            // other code falls back to GENERIQUE.
            FirebaseFirestoreException.Code.PERMISSION_DENIED ->
                "Accès refusé. Reconnecte-toi puis réessaie."
            else -> GENERIQUE
        }
        is IOException -> SERVEUR
        else -> GENERIQUE
    }
}
