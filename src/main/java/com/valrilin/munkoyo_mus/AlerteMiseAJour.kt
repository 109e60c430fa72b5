package com.valrilin.munkoyo_mus

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

/** Alerte de [MiseAJour.alerte] : ouvrir le site, ou « Plus tard » si la mise à jour n'est pas obligatoire. */
@Composable
fun AlerteMiseAJour(info: MiseAJour.Info) {
    val ctx = LocalContext.current
    // Une mise à jour obligatoire ne se ferme pas : seul « Mettre à jour » reste.
    val fermer = { if (!info.obligatoire) MiseAJour.plusTard() }
    MaterialTheme(colorScheme = schema) {
        AlertDialog(
            onDismissRequest = fermer,
            properties = DialogProperties(dismissOnBackPress = !info.obligatoire, dismissOnClickOutside = !info.obligatoire),
            title = {
                Text(
                    if (info.obligatoire) "Mise à jour obligatoire" else "Mise à jour disponible",
                    fontWeight = FontWeight.Bold, color = Color.White
                )
            },
            text = {
                Column {
                    Text("La version ${info.versionName} est disponible.", color = Color.White)
                    if (info.message.isNotBlank()) Text(info.message, color = texteDoux, fontSize = 13.sp)
                }
            },
            confirmButton = { TextButton(onClick = { MiseAJour.ouvrirSite(ctx) }) { Text("Mettre à jour", color = ciel) } },
            dismissButton = if (info.obligatoire) null else {
                { TextButton(onClick = fermer) { Text("Plus tard", color = ciel) } }
            }
        )
    }
}
