package com.valrilin.munkoyo_mus

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Message d'état vide ("aucun message"). Le texte dépend du droit d'écriture :
 * une invitation à écrire le premier message si l'utilisateur **peut écrire**
 * dans ce canal, sinon un simple constat d'absence.
 */
@Composable
internal fun LazyItemScope.CanalStaffEmptyMessage(peutEcrire: Boolean) {
    // The suffix is added only when peutEcrire is true. Otherwise the text is the plain notice.
    // Full width with centred alignment centres it across the list.
    Text(
        "Aucun message pour le moment." + if (peutEcrire) " Écris le premier !" else "",
        Modifier.fillMaxWidth().padding(top = 40.dp),
        color = texteDoux,
        fontSize = 13.sp,
        textAlign = TextAlign.Center
    )
}
