/*
 * Lays out the staff step inside a column: a heading, name and description fields, then a row with
 * a round preview and a button that opens the system photo picker. Every value lives in state
 * owned by the caller. The fields write clipped text back into nomStaff and description. The
 * picked Uri goes back through the caller's launcher, and the preview here is only read from
 * apercu.
 */
package com.valrilin.munkoyo_mus

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * As a ColumnScope extension it can only be called inside a Column's content, which stacks these
 * children vertically.
 */
@Composable
internal fun ColumnScope.CreerStaffColumnContent(
    nomStaff: MutableState<String>,
    description: MutableState<String>,
    choisir: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    apercu: State<ImageBitmap?>,
    imageUri: MutableState<Uri?>,
) {
    Text(
        "2. Ton staff",
        color = ciel,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(10.dp))

    ChampStaff(
        valeur = nomStaff.value,
        onValeurChange = { nomStaff.value = it.take(40) },
        etiquette = "Nom du staff",
    )
    Spacer(Modifier.height(10.dp))
    ChampStaff(
        valeur = description.value,
        onValeurChange = { description.value = it.take(200) },
        etiquette = "Description (facultative)",
        lignes = 2,
    )
    Spacer(Modifier.height(12.dp))
    // Keyed on the launcher so the click lambda keeps its identity across recompositions.
    val onChoisir = remember(choisir) {
        {
            // ImageOnly limits the picker to images; the chosen Uri, or null on cancel, reaches
            // the launcher's callback rather than this function.
            choisir.launch(
                PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.ImageOnly,
                ),
            )
        }
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(marineClair),
            contentAlignment = Alignment.Center,
        ) {
            val bitmapApercu = apercu.value
            // Null shows the add-photo placeholder; Crop fills the 64 dp circle without
            // distortion.
            if (bitmapApercu != null) {
                Image(
                    bitmap = bitmapApercu,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(Icons.Rounded.AddPhotoAlternate, null, tint = texteDoux)
            }
        }
        Spacer(Modifier.width(12.dp))
        BoutonContour(onClick = onChoisir) {
            // ChoisirImageLabel(imageUri) returns a function that is invoked with the button
            // content's receiver.
            ChoisirImageLabel(imageUri)(this)
        }
    }
}
