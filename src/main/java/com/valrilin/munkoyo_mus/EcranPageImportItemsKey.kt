/*
 * Builds each row key from both the index and the track there.
 */
package com.valrilin.munkoyo_mus

class EcranPageImportItemsKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Piste?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
