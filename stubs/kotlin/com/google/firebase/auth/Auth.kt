// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): sign-in from a Google ID token, kept in memory.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.surPrincipal
import com.google.firebase.tache
import org.json.JSONObject
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

open class AuthCredential internal constructor(internal val jetonGoogle: String?)

class GoogleAuthProvider private constructor() {
    companion object {
        /**
         * The access token is dropped, so a credential holding only an access token fails sign-in,
         * though Firebase accepts either token.
         */
        @JvmStatic fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken)
    }
}

class AuthResult internal constructor(val user: FirebaseUser)

class GetTokenResult internal constructor(val token: String?)

class FirebaseUser internal constructor(val uid: String, val email: String?, val displayName: String?, val photoUrl: Uri?) {
    private var jeton: String? = null
    private var expire = 0L

    /** An ID token valid one hour, renewed when asked or close to expiry; FirebaseAuth.lireJeton reads it back. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = tache {
        if (FirebaseAuth.getInstance().currentUser !== this) throw FirebaseException("This user is not signed in.")
        synchronized(this) {
            val maintenant = System.currentTimeMillis() / 1000
            if (forceRefresh || jeton == null || expire - 300 < maintenant) {
                expire = maintenant + 3600
                // The token is unsigned, with alg none, whereas Firebase issues RS256-signed ID
                // tokens.
                jeton = FirebaseAuth.ecrireJeton(
                    JSONObject().put("uid", uid).put("email", email).put("iat", maintenant).put("exp", expire)
                )
            }
            GetTokenResult(jeton)
        }
    }
}

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    /**
     * The user is kept in memory only, so each new process starts signed out, while Firebase Auth
     * restores the signed-in user after a restart.
     */
    @Volatile var currentUser: FirebaseUser? = null
        private set
    private val auditeurs = CopyOnWriteArrayList<AuthStateListener>()

    fun addAuthStateListener(listener: AuthStateListener) {
        auditeurs.add(listener)
        surPrincipal { listener.onAuthStateChanged(this) }
    }

    /** Reads the Google ID token's payload (sub, email, name, picture) and signs that account in. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = tache {
        // The Google token's signature is never checked, whereas Firebase has its servers verify
        // it.
        val p = credential.jetonGoogle?.let(::lireCharge)
            ?: throw FirebaseException("The supplied auth credential is malformed or has expired.")
        val uid = p.optString("sub").ifBlank { throw FirebaseException("The Google ID token holds no subject.") }
        val user = FirebaseUser(
            uid,
            p.optString("email").ifBlank { null },
            p.optString("name").ifBlank { null },
            p.optString("picture").ifBlank { null }?.let(Uri::parse),
        )
        changer(user)
        AuthResult(user)
    }

    fun signOut() {
        if (currentUser != null) changer(null)
    }

    private fun changer(u: FirebaseUser?) {
        currentUser = u
        auditeurs.forEach { l -> surPrincipal { l.onAuthStateChanged(this) } }
    }

    companion object {
        private val unique by lazy { FirebaseAuth() }
        @JvmStatic fun getInstance() = unique

        /** Payload (uid, email, iat, exp) of a token from getIdToken; null when unreadable or expired. */
        @JvmStatic fun lireJeton(jeton: String): JSONObject? = lireCharge(jeton)?.takeIf { it.has("uid") }

        /** JWT-like "header.payload.signature" token: base64url JSON payload, expired once past "exp". */
        private fun lireCharge(jeton: String): JSONObject? = try {
            val p = JSONObject(String(Base64.getUrlDecoder().decode(jeton.split('.')[1]), Charsets.UTF_8))
            p.takeIf { !it.has("exp") || it.getLong("exp") * 1000 > System.currentTimeMillis() }
        } catch (e: Exception) {
            null
        }

        internal fun ecrireJeton(charge: JSONObject): String =
            listOf(JSONObject().put("alg", "none").put("typ", "JWT"), charge).joinToString(".", postfix = ".") {
                Base64.getUrlEncoder().withoutPadding().encodeToString(it.toString().toByteArray(Charsets.UTF_8))
            }
    }
}
