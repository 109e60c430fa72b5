/*
 * Unit test of Erreurs.message: each exception type, and for Firestore each status code, must map
 * to the expected user message.
 */
package com.valrilin.munkoyo_mus

import com.google.firebase.FirebaseNetworkException
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.FirebaseFirestoreException.Code
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class ErreursTest {
    @Test fun messageSelonLaCause() {
        assertEquals(Erreurs.HORS_LIGNE, Erreurs.message(UnknownHostException()))
        assertEquals(Erreurs.HORS_LIGNE, Erreurs.message(FirebaseNetworkException("réseau")))
        // Sous-classe d'IOException : garde son propre message.
        assertEquals(Erreurs.LENT, Erreurs.message(SocketTimeoutException()))
        assertEquals(Erreurs.HORS_LIGNE, Erreurs.message(FirebaseFirestoreException("x", Code.UNAVAILABLE)))
        assertEquals(Erreurs.LENT, Erreurs.message(FirebaseFirestoreException("x", Code.DEADLINE_EXCEEDED)))
        assertEquals("Accès refusé. Reconnecte-toi puis réessaie.", Erreurs.message(FirebaseFirestoreException("x", Code.PERMISSION_DENIED)))
        assertEquals(Erreurs.GENERIQUE, Erreurs.message(FirebaseFirestoreException("x", Code.NOT_FOUND)))
        // A plain IOException gives SERVEUR, unlike its subclasses checked above, so the more
        // specific cases must be matched before the general IOException.
        assertEquals(Erreurs.SERVEUR, Erreurs.message(IOException()))
        // Anything not recognized falls back to GENERIQUE, as does a Firestore code without its
        // own message, such as NOT_FOUND.
        assertEquals(Erreurs.GENERIQUE, Erreurs.message(IllegalStateException()))
    }
}
