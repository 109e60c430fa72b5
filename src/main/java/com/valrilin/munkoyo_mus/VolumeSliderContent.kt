/*
 * Draws the music volume slider over 0..1, labelled as a percentage. Each move stores the new
 * value in volumeState and, if a session exists, passes it to that session, so the saved value and
 * the live session stay in step.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class VolumeSliderContent(
    private val volumeState: MutableState<Float>,
    private val sessionState: MutableState<Karaoke.Session?>
) {
    @Composable
    operator fun invoke() {
        // Remembered once so the slider keeps the same callback across recompositions.
        val surChange = remember<(Float) -> Unit> {
            { nouveau ->
                volumeState.value = nouveau
                // With no session, the call is skipped and the value lives only in volumeState.
                sessionState.value?.volumeInstrumental(nouveau)
            }
        }
        // The label truncates rather than rounds, e.g. 0.456f shows as 45 %.
        ReglageSlider(
            "Volume de la musique",
            "${(volumeState.value * 100).toInt()} %",
            volumeState.value,
            0f..1f,
            Icons.Rounded.MusicNote,
            surChange
        )
    }
}
