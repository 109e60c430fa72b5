/*
 * Composable header for the playlist list: it shows the list size, titled "all playlists" when
 * segment is 0 and "my playlists" for any other value.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EcranExplorerEnTete(
    private val liste: List<Playlist>,
    private val segment: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EnTeteSection(
            if (segment.value == 0)
                "Toutes les playlists" else "Mes playlists",
            liste.size.toString()
        )
    }
}
