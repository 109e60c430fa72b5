/*
 * Saves in a fixed order: it sets the busy flag and clears any old error, uploads the new image if
 * one was picked, turns the checked local tracks into list entries, then sends every change in one
 * call. The result is reported through state, either as an error message or by closing the dialog.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Enregistre les modifications de la playlist (image facultative, liste de chansons, nom,
// visibilité) et ferme la fenêtre en cas de succès, sinon affiche le message d'erreur.
internal suspend fun sauverPlaylist(
    playlist: Playlist,
    ctx: Context,
    onFermer: () -> Unit,
    occupe: MutableState<Boolean>,
    erreur: MutableState<String?>,
    imageUri: MutableState<Uri?>,
    locales: State<List<Piste>>,
    choisis: MutableState<Set<String>>,
    nom: MutableState<String>,
    publique: MutableState<Boolean>,
) {
    occupe.value = true
    erreur.value = null
    // With no new image, the existing cover path is sent back unchanged.
    var pochettePath: String = playlist.pochette
    imageUri.value?.let { uri ->
        val (path, msg) = Staffs.televerserImage(ctx, uri)
        // A failed upload stops the save before the playlist is touched, and the busy flag is
        // cleared here.
        if (path == null) {
            erreur.value = msg ?: "Image non envoyée."
            occupe.value = false
            return
        }
        pochettePath = path
    }
    // Entries follow the order of locales, not the order of selection, and chosen ids that are not
    // in locales are dropped.
    val entrees = locales.value
        .filter { it.id in choisis.value }
        .map { Stockage.pisteListe(ctx, it) }
    val err = Playlists.modifier(playlist.id, nom.value, publique.value, pochettePath, entrees)
    // The busy flag is cleared before branching so it is reset on both success and failure.
    occupe.value = false
    if (err == null) {
        Toaster.montrer("Playlist modifiée")
        onFermer()
    } else {
        erreur.value = err
    }
}
