/*
 * Runs staff creation in one coroutine. It raises the envoi flag, clears any earlier error,
 * uploads the chosen image if there is one, then asks Staffs to create the record from the form
 * values and the image path. On success it shows a notification and passes the new Staff to
 * onCree; on failure it stores the returned message in erreur. Every exit path lowers envoi again,
 * including the early return after a failed upload.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State readers and writers for the staff creation form, and the coroutine that creates a staff.
private fun readMonNom(state: MutableState<String>): String = state.value

private fun readNomStaff(state: MutableState<String>): String = state.value

private fun readDescription(state: MutableState<String>): String = state.value

private fun readImageUri(state: MutableState<Uri?>): Uri? = state.value

private fun readEnvoi(state: MutableState<Boolean>): Boolean = state.value

private fun writeEnvoi(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readErreur(state: MutableState<String?>): String? = state.value

private fun writeErreur(state: MutableState<String?>, v: String?) { state.value = v }

private fun writeImageUri(state: MutableState<Uri?>, v: Uri?) { state.value = v }

internal fun creer(
    scope: CoroutineScope,
    context: Context,
    onCree: (Staff) -> Unit,
    envoi: MutableState<Boolean>,
    erreur: MutableState<String?>,
    imageUri: MutableState<Uri?>,
    monNom: MutableState<String>,
    nomStaff: MutableState<String>,
    description: MutableState<String>
) {
    scope.launch {
        writeEnvoi(envoi, true)
        writeErreur(erreur, null)
        // On téléverse l'image d'abord s'il y en a une, puis on crée la fiche.
        val uri: Uri? = readImageUri(imageUri)
        val cheminImage: String = if (uri != null) {
            val (chemin, erreurImage) = Staffs.televerserImage(context, uri)
            if (chemin == null) {
                // The upload's own message, or the generic fallback when it gives none, gets a
                // note appended telling the user the image was dropped.
                writeErreur(erreur, (erreurImage ?: "Un problème est survenu. Réessaie dans un instant.") + " L'image a été retirée : réessaie pour créer le staff sans image.")
                // On retire l'image pour que le prochain essai crée le staff sans elle.
                writeImageUri(imageUri, null)
                writeEnvoi(envoi, false)
                return@launch
            }
            chemin
        } else {
            ""
        }
        // The form fields are read only here, after the upload has returned, so the request uses
        // their current values.
        val (staff, erreurCreation) = Staffs.creer(context, readMonNom(monNom), readNomStaff(nomStaff), readDescription(description), cheminImage)
        if (staff != null) {
            Notifs.afficher(context, "Staff créé", staff.nom)
            onCree(staff)
        } else {
            writeErreur(erreur, erreurCreation)
        }
        // Reached after both success and creation failure, so the form becomes usable again either
        // way.
        writeEnvoi(envoi, false)
    }
}
