/*
 * Supplies the label of a send button as a row lambda: it shows "Envoi…" while occupe is true and
 * "Envoyer" otherwise, in bold ciel text.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class ChoixStaffKaraokeButtonLabel(
    private val occupe: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        rowScope: RowScope
    ) {
        Text(if (occupe) "Envoi…" else "Envoyer", color = ciel, fontWeight = FontWeight.Bold)
    }
}
