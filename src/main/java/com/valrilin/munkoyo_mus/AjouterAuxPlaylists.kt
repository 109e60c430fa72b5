/*
 * Appends one track element to each ticked playlist unless it already holds a track with the same
 * cleaned title, raising the busy flag during the work, then toasts and closes.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun ajouterAuxPlaylists(
    piste: Piste?, ctx: Context, titre: String, artiste: String,
    mesPlaylists: List<Playlist>, onFermer: () -> Unit,
    occupe: MutableState<Boolean>, choisis: MutableState<Set<String>>
) {
    occupe.value = true
    // Sans piste locale, l'élément est construit à partir de la source connue pour ce titre.
    val elem = if (piste == null) PisteListe(titre, artiste, Sources.lire(ctx, titre)?.videoId ?: "", "")
    else Stockage.pisteListe(ctx, piste)
    choisis.value.forEach { id ->
        val pl = mesPlaylists.firstOrNull { it.id == id } ?: return@forEach
        val deja = pl.pistes.any { nettoyerTitre(it.titre) == nettoyerTitre(titre) }
        // The whole track list is resent with the new element appended last.
        if (!deja) Playlists.modifier(pl.id, pl.nom, pl.publique, pl.pochette, pl.pistes + elem)
    }
    occupe.value = false
    Toaster.montrer("Ajouté aux playlists")
    onFermer()
}
