/*
 * Renders a staff's settings inside a caller's column, switching between an editable form for
 * admins and a read-only view for everyone else. The caller owns all the state: the class only
 * reads and writes the MutableState fields it receives, so edits survive recomposition and stay
 * visible to whoever created them. Admin edits go into nom, description and ecritureLibre, and the
 * photo picker is launched for image. Nothing is sent until the save button or the retry action
 * passes those same states, plus envoi, echec and resultat, to reglagesStaffEnregistrer.
 * Non-admins see the name and description from the Staff object, not from the editable states.
 */
package com.valrilin.munkoyo_mus

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Contenu des réglages d'un staff : un admin peut renommer le staff,
 * changer sa photo, sa description et couper l'écriture (tout le monde peut
 * écrire dans le chat du staff ou non). Un membre lambda voit juste les infos.
 */
class ReglagesStaffContent(
    private val admin: Boolean,
    private val scope: CoroutineScope,
    private val staffId: String,
    private val staff: Staff,
    private val choisir: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val image: MutableState<String>,
    private val nom: MutableState<String>,
    private val description: MutableState<String>,
    private val ecritureLibre: MutableState<Boolean>,
    private val envoi: MutableState<Boolean>,
    private val echec: MutableState<Boolean>,
    private val resultat: MutableState<String?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Brings the caller's ColumnScope into scope so the rows, fields and spacers below are
        // laid out in that column.
        with(columnScope) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The avatar reads the editable states, not staff, so an admin sees a renamed
                // initial or new image before saving.
                AvatarStaff(image.value, nom.value, 72.dp)
                Spacer(Modifier.width(14.dp))
                if (admin) {
                    BoutonContour({
                        // Only opens the picker, restricted to images; the chosen Uri goes to the
                        // launcher's callback, and this class never writes image itself.
                        choisir.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }) {
                        Text("Changer la photo")
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            if (admin) {
                ChampStaff(
                    nom.value,
                    { nom.value = it.take(40) },
                    "Nom du staff",
                )
                Spacer(Modifier.height(10.dp))
                ChampStaff(
                    description.value,
                    { description.value = it.take(200) },
                    "Description",
                    2,
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.White.copy(alpha = 0.06f))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight lets the text column take the width left after the Switch, which
                    // keeps the Switch pinned to the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "Tout le monde peut écrire",
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // The subtitle follows the unsaved switch position, so it describes what
                        // will be saved rather than the stored setting.
                        Text(
                            if (ecritureLibre.value) {
                                "Les membres peuvent envoyer des messages."
                            } else {
                                "Seuls les admins peuvent écrire."
                            },
                            color = texteDoux,
                            fontSize = 12.sp,
                        )
                    }
                    Switch(
                        checked = ecritureLibre.value,
                        onCheckedChange = { ecritureLibre.value = it },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = marine,
                            checkedTrackColor = ciel,
                        ),
                    )
                }
                Spacer(Modifier.height(12.dp))
                BoutonCiel({
                    // Sends the current values of every state. The third argument, !envoi.value,
                    // ties the button to the send flag that this call receives.
                    reglagesStaffEnregistrer(
                        scope,
                        staffId,
                        envoi,
                        nom,
                        description,
                        image,
                        ecritureLibre,
                        echec,
                        resultat,
                    )
                }, Modifier.fillMaxWidth(), !envoi.value) {
                    Text(
                        "Enregistrer les modifications",
                        color = marine,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
                // Shows the outcome held in resultat and echec. Its retry action repeats the exact
                // save call below, so a retry sends whatever the fields hold at that moment.
                ResultatAction(
                    resultat.value,
                    echec.value,
                    {
                        reglagesStaffEnregistrer(
                            scope,
                            staffId,
                            envoi,
                            nom,
                            description,
                            image,
                            ecritureLibre,
                            echec,
                            resultat,
                        )
                    },
                )
            } else {
                // The read-only branch reads the Staff object, so edits held in the states never
                // show here.
                Text(
                    staff.nom,
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black,
                )
                // A blank description, including one of only spaces, is skipped entirely rather
                // than drawn as an empty line.
                if (staff.description.isNotBlank()) {
                    Text(staff.description, color = texteDoux, fontSize = 13.sp)
                }
            }
        }
    }
}
