/*
 * Marks the message as pending deletion by storing it in shared state.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.runtime.MutableState

internal fun CanalStaffDeleteAction(m: MessageStaff, aSupprimer: MutableState<MessageStaff?>) {
    aSupprimer.value = m
}
