/*
 * Passes Onde true and RougeEnregistrement while etape is ENREGISTREMENT, and passes false with
 * ciel in every other step.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DialogKaraokeRecordingBar(
    private val etape: MutableState<EtapeKaraoke>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        columnScope: ColumnScope
    ) {
        Onde(etape.value == EtapeKaraoke.ENREGISTREMENT, if (etape.value == EtapeKaraoke.ENREGISTREMENT) RougeEnregistrement else ciel)
    }
}
