package com.valrilin.munkoyo_mus

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class EcranExplorerItemsContent(
    private val items: List<Playlist>,
    private val lect: LecteurControleur?,
    private val ouverte: MutableState<Playlist?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val pl = items[index]
        // The playlist is highlighted when the current track belongs to it
        val surLePlayer = lect?.aMedia == true && pl.pistes.any { nettoyerTitre(it.titre) == lect.titre }
        // The open action is remembered per playlist instance: a new action is built when the
        // playlist instance changes, so clicks never open a previous row's playlist.
        val ouvrirPlaylist = remember(pl) { EcranExplorerOuvrir(pl, ouverte) }
        LigneListePlaylist(
                pl, surLePlayer,
                ouvrirPlaylist
            )
    }
}
