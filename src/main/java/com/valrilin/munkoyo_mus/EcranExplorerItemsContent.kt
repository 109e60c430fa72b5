package com.valrilin.munkoyo_mus

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

class EcranExplorerItemsContent(
    private val items: List<Playlist>,
    private val lect: LecteurControleur?,
    private val ouverte: MutableState<Playlist?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // Scope and index are compared only when the caller left their change bits unset.
        if ((changed and 6) == 0) {
            dirty = dirty
                or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skips only when neither scope nor index changed (146 is 0x92) and skipping is allowed.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd(); return
        }
        val pl = items[index]
        // The playlist is highlighted when the current track belongs to it
        val surLePlayer = lect?.aMedia == true && pl.pistes.any { nettoyerTitre(it.titre) == lect.titre }
        // The open action is remembered per playlist instance
        val plChange = composer.changedInstance(pl)
        var ouvrir = composer.rememberedValue()
        // A new action is built when the playlist instance changes, so clicks never open a
        // previous row's playlist.
        if (plChange || ouvrir === Composer.Empty) {
            ouvrir = EcranExplorerOuvrir(pl, ouverte)
            composer.updateRememberedValue(ouvrir)
        }
        @Suppress("UNCHECKED_CAST")
        val ouvrirPlaylist = ouvrir as () -> Unit
        LigneListePlaylist(
                pl, surLePlayer,
                ouvrirPlaylist
            )
    }
}
