/*
 * Gives every import row a null content type, whatever the index.
 */
package com.valrilin.munkoyo_mus

class EcranPageImportItemsContentType(
    private val items: List<Piste?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
