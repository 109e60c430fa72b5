package com.valrilin.munkoyo_mus

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Dialogue affiché après la création d'un staff : code, lien d'invitation, copie et partage. */
@Composable
private fun DialogInvitation(staff: Staff, onFermer: () -> Unit, onOuvrir: () -> Unit) {
    // LocalContext.current can only be read during composition, so the context is captured here
    // for the click lambdas below, which are not composable.
    val ctx = LocalContext.current
    // Dismissing the dialog and tapping "Fermer" both call onFermer, so the caller handles one
    // close path.
    DialogueArrondie(
        titre = "Staff créé !",
        onFermer = onFermer,
        boutons = {
            TextButton(onClick = onFermer) { Text("Fermer") }
            TextButton(onClick = onOuvrir) { Text("Ouvrir", fontWeight = FontWeight.SemiBold) }
        },
    ) {
        Text("Invite tes amis avec ce code ou ce lien :", color = Color.White, fontSize = 14.sp)
        Spacer(Modifier.height(10.dp))
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(marineMoyen).padding(14.dp),
        ) {
            Text(staff.code, color = ciel, fontSize = 28.sp, fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace, letterSpacing = 4.sp)
            Text(Staffs.lienInvitation(staff.code), color = texteDoux, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Si la personne a l'application, le lien ouvre le staff. Sinon il l'envoie sur le site pour la télécharger.",
            color = texteDoux, fontSize = 11.sp,
        )
        Row {
            // The link is rebuilt from staff.code with the same call as the displayed line, so the
            // copied text always matches what the dialog shows.
            TextButton(onClick = { copierTexte(ctx, Staffs.lienInvitation(staff.code)) }) {
                Text("Copier le lien", fontWeight = FontWeight.SemiBold)
            }
            TextButton(onClick = { partagerInvitation(ctx, staff) }) {
                Text("Partager", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
