package com.valrilin.munkoyo_mus

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Photo de profil si l'image est renseignée, sinon l'initiale du nom sur un dégradé. */
@Composable
fun AvatarStaff(image: String, nom: String, size: Dp) {
    // A whitespace-only image counts as absent.
    if (image.isNotBlank()) PhotoProfil(image, Modifier.size(size))
    else Box(
        modifier = Modifier.size(size).clip(CircleShape)
            .background(Brush.linearGradient(listOf(ciel, cielFonce))),
        contentAlignment = Alignment.Center
    ) {
        // A blank name falls back to "?".
        val initiale = nom.trim().take(1).uppercase().ifEmpty { "?" }
        // Text is 42% of the avatar size: a 48 dp avatar gives about 20 sp.
        Text(initiale, color = marine, fontWeight = FontWeight.Black,
            fontSize = (size.value * 0.42f).sp)
    }
}

/** Charge une image distante en arrière-plan ; un fond uni s'affiche tant qu'elle manque. */
@Composable
fun ImageUrl(url: String, modifier: Modifier) {
    // The load reruns whenever url changes and is cancelled when this leaves composition.
    val bmp = produceState<ImageBitmap?>(initialValue = null, url) {
    value = withContext(Dispatchers.IO) {
        // Any failure (bad URL, network, I/O) yields null, and decodeStream also returns null for
        // undecodable data, so the plain background stays shown.
        runCatching {
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
        }.getOrNull()
    }
    }.value
    if (bmp != null) Image(bmp, null, modifier = modifier, contentScale = ContentScale.Crop)
    else Box(modifier.background(marineClair))
}

private fun copierTexte(ctx: Context, texte: String) {
    (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("MUNKOYO", texte))
}

/** Ouvre la feuille de partage avec le code + le lien d'invitation. */
private fun partagerInvitation(ctx: Context, staff: Staff) {
    val texte = "Rejoins mon staff « ${staff.nom} » sur MUNKOYO MUSIQUE !\n" +
        "Code d'invitation : ${staff.code}\n${Staffs.lienInvitation(staff.code)}"
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"; putExtra(Intent.EXTRA_TEXT, texte)
    }
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when ctx is not an Activity, where Android
    // would otherwise throw.
    ctx.startActivity(Intent.createChooser(send, "Partager l'invitation").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
