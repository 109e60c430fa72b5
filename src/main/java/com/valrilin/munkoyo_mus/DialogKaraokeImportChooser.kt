/*
 * Renders a two-choice segment control that picks between a song already in the app and an
 * imported audio file. The selected index comes from importUri: null selects 0, and any URI
 * selects 1, whose label then becomes importNom. Choosing 0 clears both states. Choosing 1 opens
 * the system document picker filtered to audio types, and the launcher's own result callback, set
 * where it was registered, decides what gets stored.
 */
package com.valrilin.munkoyo_mus

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DialogKaraokeImportChooser(
    private val choisirFichier: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val importUri: MutableState<Uri?>,
    private val importNom: MutableState<String>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        columnScope: ColumnScope
    ) {
        // The click callback is remembered with the launcher as its key, so a new lambda is built
        // only when a different launcher is passed in.
        Segments(
            listOf("Chanson de l'app", if (importUri.value == null) "Importer un fichier" else importNom.value),
            if (importUri.value == null) 0 else 1,
            remember(choisirFichier) {
                { i: Int ->
                    when (i) {
                        0 -> {
                            importUri.value = null
                            importNom.value = ""
                        }

                        else -> choisirFichier.launch(arrayOf("audio/*"))
                    }
                }
            }
        )
    }
}
