package com.valrilin.munkoyo_mus

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap

/** Charge la pochette locale (512 px) depuis son fichier, ou null si absente. */
suspend fun chargerPochetteLocale(ctx: Context, nomFichier: String): ImageBitmap? =
    Couvertures.fichier(ctx, nomFichier)?.absolutePath
        ?.let { Couvertures.charger(it, 512) }
