/*
 * Creates a playlist from the entered name, visibility, optional cover and ticked local tracks.
 * The image is uploaded first. On success the function toasts, posts a notification and closes;
 * otherwise the error goes into erreur.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

suspend fun creerPlaylist(
    ctx: Context, onFermer: () -> Unit,
    occupe: MutableState<Boolean>, erreur: MutableState<String?>,
    imageUri: MutableState<Uri?>, locales: State<List<Piste>>,
    choisis: MutableState<Set<String>>, nom: MutableState<String>, publique: MutableState<Boolean>
) {
    occupe.value = true
    erreur.value = null
    // L'image est optionnelle : sans elle, la pochette reste vide.
    val imageUrl = imageUri.value?.let { uri ->
        val (url, err) = Staffs.televerserImage(ctx, uri)
        if (url == null) {
            erreur.value = err ?: "Image non envoyée."
            occupe.value = false
            // Returning here skips creation, so a chosen image that fails to upload never yields a
            // coverless playlist.
            return
        }
        url
    } ?: ""
    // Tracks keep the order of locales, not the order they were ticked.
    val elems = locales.value.filter { choisis.value.contains(it.id) }.map { Stockage.pisteListe(ctx, it) }
    val err = Playlists.creer(nom.value, publique.value, imageUrl, elems)
    occupe.value = false
    if (err == null) {
        Toaster.montrer("Playlist créée")
        Notifs.afficher(ctx, "Playlist créée", nom.value)
        onFermer()
    } else erreur.value = err
}
