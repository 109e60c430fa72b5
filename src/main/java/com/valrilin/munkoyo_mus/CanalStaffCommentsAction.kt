/*
 * Forwards the given message unchanged to the comments callback.
 */
package com.valrilin.munkoyo_mus

internal fun CanalStaffCommentsAction(m: MessageStaff, onCommentaires: (MessageStaff) -> Unit) {
    onCommentaires(m)
}
