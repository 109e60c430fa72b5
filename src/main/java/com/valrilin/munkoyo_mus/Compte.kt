package com.valrilin.munkoyo_mus

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.pm.PackageInfoCompat
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * Le compte Google facultatif de l'utilisateur.
 */
object Compte {

    var utilisateur by mutableStateOf<FirebaseUser?>(null)
        private set

    /** Vrai pendant que la fenêtre de choix de compte Google est ouverte. */
    var connexionEnCours by mutableStateOf(false)
        private set

    val estConnecte: Boolean get() = utilisateur != null

    /** Le compte dont l'e-mail est [EMAIL_ADMIN] est le compte admin. */
    val estAdmin: Boolean
        get() = utilisateur?.email?.equals(EMAIL_ADMIN, ignoreCase = true) == true

    fun init() {
        utilisateur = FirebaseAuth.getInstance().currentUser
        // Keeps utilisateur in step with later sign-ins and sign-outs, so the Compose state
        // follows Firebase.
        FirebaseAuth.getInstance().addAuthStateListener { utilisateur = it.currentUser }
        // Une session restaurée au démarrage => on repêche l'historique éventuel
        if (FirebaseAuth.getInstance().currentUser != null) Historique.fusionnerAvecCompte()
    }

    /**
     * Ouvre la fenêtre de choix du compte Google (Credential Manager :
     * le sélecteur standard du système Android). Retourne null quand ça a
     * réussi, sinon un message d'erreur prêt à montrer à l'utilisateur.
     */
    suspend fun connecter(activity: Activity): String? {
        // Checked before the picker opens so that an offline user gets a clear message instead of
        // a credential error.
        if (Erreurs.estHorsLigne(activity)) {
            return "Pas de connexion Internet. Vérifie ton réseau puis réessaie."
        }
        // Reset in the finally block, so it goes back to false on every exit path, including
        // cancellation and failures.
        connexionEnCours = true
        return try {
            val option = GetSignInWithGoogleOption.Builder(
                activity.getString(R.string.default_web_client_id)
            ).build()
            val requete = GetCredentialRequest.Builder().addCredentialOption(option).build()
            val reponse = CredentialManager.create(activity).getCredential(activity, requete)

            val token = reponse.credential
            if (token is CustomCredential &&
                token.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                val id = GoogleIdTokenCredential.createFrom(token.data)
                val cle = GoogleAuthProvider.getCredential(id.idToken, null)
                // Firebase sign-in uses only the Google ID token; the access token is passed as
                // null.
                FirebaseAuth.getInstance().signInWithCredential(cle).await()
                // Set at once rather than waiting for the auth listener, because enregistrerProfil
                // returns early when utilisateur is null.
                utilisateur = FirebaseAuth.getInstance().currentUser
                enregistrerProfil(activity)
                Historique.fusionnerAvecCompte()
                null
            } else "Ce type de compte n'est pas pris en charge. Choisis un compte Google."
        } catch (e: GetCredentialCancellationException) {
            // Returned as a named constant so that callers can tell a user cancellation apart from
            // a real error message.
            ANNULEE
        } catch (e: NoCredentialException) {
            "Aucun compte Google trouvé sur ce téléphone. Ajoute un compte Google dans " +
                "les paramètres, puis réessaie."
        } catch (e: GetCredentialException) {
            if (Erreurs.estHorsLigne(activity)) "Pas de connexion Internet. Vérifie ton " +
                "réseau puis réessaie."
            else "La connexion avec Google a échoué. Réessaie dans un instant."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Erreurs.message(e)
        } finally {
            connexionEnCours = false
        }
    }

    /**
     * Déconnecte l'utilisateur : efface son historique SUR CET APPAREIL,
     * ferme la session Firebase, et remet à zéro le choix de compte Google
     * mémorisé par le système.
     */
    suspend fun deconnecter(ctx: Context) {
        // The local history is cleared before the session closes, so nothing from this account
        // stays on the device.
        Historique.viderLocal()
        FirebaseAuth.getInstance().signOut()
        utilisateur = null
        try {
            // A failure here is ignored because the Firebase session is already closed at this
            // point.
            CredentialManager.create(ctx).clearCredentialState(ClearCredentialStateRequest())
        } catch (e: Exception) { /* effacement purement facultatif */ }
    }

    // Profil : rien que le strictement nécessaire, et rien d'autre.
    private fun enregistrerProfil(ctx: Context) {
        val u = utilisateur ?: return
        val version = try {
            // Produces a value such as "1.2 (12)"; an empty string is stored if the lookup fails.
            val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            (info.versionName ?: "") + " (" + PackageInfoCompat.getLongVersionCode(info) + ")"
        } catch (e: Exception) { "" }
        // The merge keeps any other fields in the document. The write is not awaited, so a failure
        // does not block sign-in.
        Donnees.db.collection("munkoyo_utilisateurs").document(u.uid).set(
            mapOf(
                "email" to (u.email ?: ""),
                "nom" to (u.displayName ?: ""),
                "photo" to (u.photoUrl?.toString() ?: ""),
                "derniere_connexion" to FieldValue.serverTimestamp(),
                "version" to version
            ),
            SetOptions.merge()
        )
    }

    const val ANNULEE = "Connexion annulée."

    /** Adresse e-mail du compte administrateur. */
    const val EMAIL_ADMIN = "admin@munkoyo.example"
}
