/*
 * Maps a lazy-list index to the content type of that playlist.
 */
package com.valrilin.munkoyo_mus

class EcranExplorerItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Playlist>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
