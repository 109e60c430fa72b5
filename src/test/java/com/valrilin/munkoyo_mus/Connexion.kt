/*
 * Test helpers: one signs a Google account into FirebaseAuth and refreshes Compte, and the other
 * drains the main looper so pending listeners and tasks run.
 */
package com.valrilin.munkoyo_mus

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.util.Base64

/** Connecte un compte Google de test (jeton d'identité comme le fournit le compte de l'appareil). */
fun connecterCompte(uid: String, email: String = "$uid@test.example") {
    val charge = JSONObject().put("sub", uid).put("email", email).put("name", "Nom $uid").toString()
    // Three dot-separated segments; the middle one is the claims JSON in unpadded URL-safe Base64,
    // and the outer two are fixed text.
    val jeton = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(charge.toByteArray()) + ".sig"
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(jeton, null))
    Compte.init()
    attendre()
}

/** Laisse passer ce que le fil principal a en attente (écouteurs, tâches). */
fun attendre() = shadowOf(Looper.getMainLooper()).idle()
