/*
 * Uploads the image at uri through Staffs.televerserImage while envoi is raised, then puts the
 * returned URL into image or the returned error into resultat, with echec showing which happened.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

// Téléverse l'image choisie et met à jour l'état de l'écran
internal class ReglagesStaffChoisir(
    private val ctx: Context,
    private val uri: Uri,
    private val envoi: MutableState<Boolean>,
    private val image: MutableState<String>,
    private val resultat: MutableState<String?>,
    private val echec: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        envoi.value = true
        // (url de l'image, message d'erreur)
        val (url, err) = Staffs.televerserImage(ctx, uri)
        if (url != null) {
            image.value = url
            resultat.value = "Image envoy\u00e9e. Appuie sur \u00ab Enregistrer \u00bb."
            echec.value = false
        } else {
            resultat.value = err
            echec.value = true
        }
        // Lowered after either branch, so a returned error also ends the sending state.
        envoi.value = false
    }
}
