/*
 * Decodes a downsampled image from a content Uri into a Compose ImageBitmap, yielding null if the
 * stream can't open, decoding fails or anything throws.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlin.io.use

// Charge une version réduite (inSampleSize 8) pour l'aperçu rond.
internal suspend fun chargerApercuBitmap(ctx: Context, u: Uri): ImageBitmap? =
    try {
        val options = BitmapFactory.Options().apply { inSampleSize = 8 }
        // openInputStream may return null, which skips decoding; use closes the stream once
        // decodeStream returns.
        ctx.contentResolver.openInputStream(u)?.use {
            BitmapFactory.decodeStream(it, null, options)
        }?.asImageBitmap()
    } catch (_: Exception) {
        null
    }
