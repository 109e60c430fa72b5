/*
 * Maps a lazy-list index to the key of that playlist.
 */
package com.valrilin.munkoyo_mus

class EcranExplorerItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Playlist>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
