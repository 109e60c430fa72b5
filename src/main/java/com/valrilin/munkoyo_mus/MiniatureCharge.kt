/*
 * Suspending thumbnail load that hands the file's absolute path and 128 to Couvertures.charger.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

suspend fun miniatureCharge(file: File): ImageBitmap? = Couvertures.charger(file.absolutePath, 128)
