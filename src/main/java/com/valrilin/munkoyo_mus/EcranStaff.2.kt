package com.valrilin.munkoyo_mus

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

// --- Primitives réutilisées ---
@Composable
private fun CarteDouce(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // The clip comes before the background so the fill takes the 24.dp rounded corners. The
    // padding comes after, so the 14.dp inset stays inside the coloured card.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(marineMoyen)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}
@Composable
private fun EnteteStaff(titre: String, onClick: () -> Unit, icon: @Composable () -> Unit = {}) {
    Row(Modifier
        .fillMaxWidth()
        .padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick) {
            Icon(
                Icons.Filled.ArrowBackIosNew,
                contentDescription = "Retour",
                tint = Color.White
            )
        }
        // weight(1f) gives the title all the width left after the button and icon, which keeps the
        // icon at the end of the row. A long title is cut to one line with an ellipsis.
        Text(titre, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f),overflow = TextOverflow.Ellipsis, maxLines = 1)
        // The default icon is empty, so nothing is drawn after the title.
        icon()
    }
}
@Composable
private fun DialogueArrondie(
    titre: String,
    onDismiss: () -> Unit,
    contenu: @Composable ColumnScope.() -> Unit,
    boutons: @Composable RowScope.() -> Unit
) {
    // onDismiss runs on back press or a tap outside the dialog.
    androidx.compose.ui.window.Dialog(onDismissRequest = onDismiss) {
        MaterialTheme(colorScheme = schema) {
            // Carte du dialogue : titre, contenu, puis rangée de boutons
            Column(
                Modifier
                    .clip(RoundedCornerShape(24.dp))
                    .background(marineMoyen)
                    .padding(20.dp)
            ) {
                Text(titre, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                contenu()
                // The buttons are pushed to the end of the row, under the content.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    boutons()
                }
            }
        }
    }
}
