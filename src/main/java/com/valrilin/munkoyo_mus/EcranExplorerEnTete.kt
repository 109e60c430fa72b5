package com.valrilin.munkoyo_mus

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class EcranExplorerEnTete(
    private val liste: List<Playlist>,
    private val segment: MutableState<Int>
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // Skips only when the caller marks this header unchanged (bit 0x10 set, 0x01 clear) and
        // the composer allows skipping.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd(); return
        }
        // Segment 0 shows the full-list title; any other value shows the personal title.
        EnTeteSection(
            if (segment.value == 0)
                "Toutes les playlists" else "Mes playlists",
            liste.size.toString()
        )
    }
}
