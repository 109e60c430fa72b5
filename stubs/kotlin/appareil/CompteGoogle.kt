// Stand-in for the device's Google account provider, served through Android's credential service (Context.CREDENTIAL_SERVICE).
package appareil

import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.credentials.IClearCredentialStateCallback
import android.credentials.ICredentialManager
import android.credentials.IGetCredentialCallback
import android.net.Uri
import android.os.ICancellationSignal
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.util.Base64

object CompteGoogle {
    data class Compte(val sub: String, val email: String, val nom: String, val photo: String? = null)

    /** The Google account on the device; null when there is none. */
    @Volatile var compte: Compte? = null

    /** When true, the user closes the account picker. */
    @Volatile var annuler = false

    /** The system credential service, as the launcher registers it for "credential". */
    val service: ICredentialManager = object : ICredentialManager.Default() {
        override fun executeGetCredential(request: GetCredentialRequest, callback: IGetCredentialCallback, callingPackage: String?): ICancellationSignal? {
            val c = compte
            val google = request.credentialOptions.any { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
            when {
                annuler -> callback.onError(GetCredentialException.TYPE_USER_CANCELED, "The user closed the account picker.")
                c == null || !google -> callback.onError(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device.")
                else -> callback.onResponse(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, donnees(c))))
            }
            return null
        }

        override fun clearCredentialState(request: ClearCredentialStateRequest, callback: IClearCredentialStateCallback, callingPackage: String?): ICancellationSignal? {
            callback.onSuccess()
            return null
        }
    }

    /** The Google ID token credential: "header.payload.sig", payload {sub, email, name, picture, iat, exp} in base64url JSON. */
    private fun donnees(c: Compte): android.os.Bundle {
        val maintenant = System.currentTimeMillis() / 1000
        // No aud claim is set, and the request's server client id and nonce are ignored, while a
        // real Google ID token names the client in aud and repeats a requested nonce.
        val charge = JSONObject().put("iss", "https://accounts.google.com").put("sub", c.sub).put("email", c.email)
            .put("name", c.nom).put("picture", c.photo).put("iat", maintenant).put("exp", maintenant + 3600)
        // The token uses "alg":"none" and has an empty signature, whereas Google signs its ID
        // tokens with RS256.
        val jeton = listOf(JSONObject().put("alg", "none").put("typ", "JWT"), charge).joinToString(".", postfix = ".") {
            Base64.getUrlEncoder().withoutPadding().encodeToString(it.toString().toByteArray(Charsets.UTF_8))
        }
        return GoogleIdTokenCredential.Builder().setId(c.email).setIdToken(jeton).setDisplayName(c.nom)
            .setProfilePictureUri(c.photo?.let(Uri::parse)).build().data
    }
}
