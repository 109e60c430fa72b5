/*
 * Long-press callback that stores its track into the shared target state when invoked.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.runtime.MutableState

class SelectionPiste(
    private val piste: Piste,
    private val cible: MutableState<Piste?>
) : () -> Unit {
    override fun invoke() {
        cible.value = piste
    }
}
