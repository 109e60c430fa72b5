/*
 * Defines the app palette, the dark Material color scheme built from it, and a duration formatter.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

// Couleurs de l'app : fond marine, accent bleu ciel, texte clair.
val ciel = Color(0xFF38BDF8)
val cielFonce = Color(0xFF0284C7)
val marine = Color(0xFF0B1E3F)
val marineMoyen = Color(0xFF13294B)
val marineClair = Color(0xFF1E3A5F)
val texteDoux = Color(0xFF94A3B8)
val fondSite = Color(0xFF06122A)
val bleuProfond = Color(0xFF0C4A6E)
/**
 * These capitalized aliases would otherwise get the same JVM getter names as ciel, marine,
 * marineMoyen and texteDoux, so each getter is renamed.
 */
@get:JvmName("getCielMaj") val Ciel = ciel
@get:JvmName("getMarineMaj") val Marine = marine
@get:JvmName("getMarineMoyenMaj") val MarineMoyen = marineMoyen
@get:JvmName("getTexteDouxMaj") val TexteDoux = texteDoux
val RoseErreur = Color(0xFFFB7185)
val RougeEnregistrement = Color(0xFFEF4444)
val Separateur = Color(0x26FFFFFF)

/**
 * Slots not listed here keep the darkColorScheme defaults.
 */
val schema = darkColorScheme(
    primary = ciel, onPrimary = marine, secondary = cielFonce, onSecondary = Color.White,
    background = marine, onBackground = Color.White, surface = marineMoyen, onSurface = Color.White,
    surfaceVariant = marineClair, onSurfaceVariant = texteDoux, outline = texteDoux, error = RoseErreur
)

/** Durée en ms affichée « m:ss ». */
fun formatTemps(ms: Long): String {
    // Negative values clamp to zero and minutes are not capped: 125000 ms gives 2:05, 3725000 ms
    // gives 62:05, and -5 gives 0:00.
    val s = (ms.coerceAtLeast(0) / 1000)
    return "%d:%02d".format(s / 60, s % 60)
}
