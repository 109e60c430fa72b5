/*
 * Click action that sets shared state so that its captured playlist becomes the open one.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.runtime.MutableState

internal class EcranExplorerOuvrir(
    private val playlist: Playlist,
    private val ouverte: MutableState<Playlist?>
) : () -> Unit {
    override fun invoke() {
        ouverte.value = playlist
    }
}
