/*
 * Draws a centred, pill-shaped day label above a group of messages in a lazy list. The date shown
 * comes from the group's first message, so each group is expected to share one day.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Séparateur de **jour** dans le fil : libellé du jour du premier message
 * du groupe.
 */
@Composable
internal fun LazyItemScope.CanalStaffDayHeader(duJour: List<MessageStaff>) {
    // Full width with vertical padding, so the pill sits centred between message groups.
    Box(Modifier.fillMaxWidth().padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
        // first() throws on an empty list, so callers must pass a group with at least one message.
        Text(
            libelleJour(duJour.first().date),
            Modifier.clip(RoundedCornerShape(50))
                .background(marineMoyen)
                .padding(horizontal = 12.dp, vertical = 5.dp),
            color = texteDoux,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}
