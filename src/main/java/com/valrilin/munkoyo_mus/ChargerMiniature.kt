package com.valrilin.munkoyo_mus

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

// Charge la miniature de la pochette du fichier via Couvertures.
suspend fun chargerMiniature(f: File): ImageBitmap? =
    Couvertures.charger(f.absolutePath, taille = 128)
