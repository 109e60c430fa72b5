/*
 * A function that returns null for every item passed to it.
 */
package com.valrilin.munkoyo_mus

object CommentairesStaffNullType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
