package com.valrilin.munkoyo_mus

// Default content type for lazy list items: none.
object NoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?) = null
}
