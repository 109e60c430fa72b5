/*
 * Draws the two buttons of the confirmation dialog: Annuler only closes it, while Quitter closes
 * it and runs Staffs.quitter in the given scope. On success onQuitte runs; otherwise the error
 * goes to resultat and echec is set.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Boutons de la boîte de confirmation : fermer, ou quitter le staff
// (en cas d'échec, le message d'erreur est affiché)
internal class ReglagesStaffRowButtons(
    private val scope: CoroutineScope,
    private val staffId: String,
    private val onQuitte: () -> Unit,
    private val confirmerQuitter: MutableState<Boolean>,
    private val resultat: MutableState<String?>,
    private val echec: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        TextButton(
            onClick = remember { { confirmerQuitter.value = false } },
            content = { Text("Annuler") }
        )
        // Keyed on scope, staffId and onQuitte, so the remembered lambda is rebuilt whenever any
        // of them changes; the MutableState holders are read at click time.
        TextButton(
            onClick = remember(scope, staffId, onQuitte) {
                {
                    // The dialog closes before the call returns, so a failure shows through
                    // resultat rather than in the dialog.
                    confirmerQuitter.value = false
                    scope.launch {
                        // null signifie que l'opération a réussi
                        val err = Staffs.quitter(staffId)
                        if (err == null) onQuitte()
                        else {
                            resultat.value = err
                            echec.value = true
                        }
                    }
                }
            },
            content = { Text("Quitter", color = RougeDroits, fontWeight = FontWeight.Bold) }
        )
    }
}
