/*
 * Shows a splash screen: a logo and two lines of text spring in, five bars pulse along the bottom,
 * then the whole screen fades out and calls onTermine. Two independent effects drive it. One
 * animates entree, which the logo scale and the text alphas read. The other polls elapsed time and
 * ServeurLocal.etat, then sets sortie. That retargets the opacity animation, whose finish callback
 * hands control back to the caller.
 */
package com.valrilin.munkoyo_mus

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun EcranDemarrage(onTermine: () -> Unit) {
    // Runs from 0 to 1 under an underdamped spring (damping 0.5), so the value briefly overshoots
    // past 1. Scale readers use it raw, but every alpha reader clamps it.
    val entree = remember { Animatable(0f) }
    val sortie = remember { mutableStateOf(false) }
    // The finish listener checks sortie so that only the fade to 0 triggers onTermine. Until then
    // the target stays 1 and nothing animates.
    val opacite by animateFloatAsState(
        targetValue = if (sortie.value) 0f else 1f,
        animationSpec = tween(450),
        label = "opaciteSplash",
        finishedListener = { if (sortie.value) onTermine() },
    )

    // Keyed on Unit, so the entrance plays once per time this composable enters composition, not
    // on recomposition.
    LaunchedEffect(Unit) {
        entree.animateTo(1f, spring(dampingRatio = 0.5f,
            stiffness = 140f))
    }
    LaunchedEffect(Unit) {
        // uptimeMillis is monotonic, so wall-clock changes cannot stretch or cut the wait. Worked
        // cases with 100 ms polling: if etat becomes "PRET" at 0.5 s, the loop still runs to 1.7
        // s. If it becomes "PRET" at 3 s, the loop exits within about 3.1 s. If it never does, the
        // loop exits at 6 s.
        val debut = SystemClock.uptimeMillis()
        // Toujours au moins 1,7 s, puis on ferme des que le serveur local
        // est PRET ; 6 s max sinon.
        while (SystemClock.uptimeMillis() - debut < 1700 ||
            (ServeurLocal.etat != "PRET" &&
                SystemClock.uptimeMillis() - debut < 6000)
        ) delay(100)
        // Starts the 450 ms fade, so onTermine fires at least about 2.15 s after start.
        sortie.value = true
    }

    val transition = rememberInfiniteTransition(label = "ondes")
    // Each bar oscillates between 0.25 and 1 and reverses every 600 ms. Its start is shifted by
    // 110 ms per index, so the fifth bar starts 440 ms after the first, which gives the wave look.
    val barres = List(5) { i ->
        transition.animateFloat(
            initialValue = 0.25f, targetValue = 1f,
            animationSpec = infiniteRepeatable(
                tween(600, delayMillis = i * 110, easing = FastOutSlowInEasing),
                RepeatMode.Reverse,
            ),
            label = "barre$i",
        )
    }

    // Alpha is applied in a graphics layer on the root, so one value fades the gradient, halos,
    // logo and bars together.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = opacite }
            .background(
                Brush.verticalGradient(
                    listOf(fondSite, cielFonce, Color(0xFF0369A1)),
                ),
            )
            .pointerInput(Unit) { detectTapGestures { } }, // bloque les clics derriere
        contentAlignment = Alignment.Center,
    ) {
        // Decors discrets (halos)
        Box(
            Modifier
                .align(Alignment.TopStart)
                .offset((-90).dp, (-60).dp)
                .size(280.dp)
                .background(Color.White.copy(alpha = 0.08f), CircleShape),
        )
        // The offsets push both halos partly beyond the corners, so only arcs of the circles show.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .offset(80.dp, 90.dp)
                .size(320.dp)
                .background(Color.White.copy(alpha = 0.07f), CircleShape),
        )

        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Maps entree 0 to a scale of 0.55 and 1 to 1.0. An overshoot such as 1.1 gives 1.045,
            // so the logo bounces slightly past full size.
            val echelle = entree.value * 0.45f + 0.55f
            Image(
                painter = painterResource(R.drawable.logo_mm),
                contentDescription = "MUNKOYO MUSIQUE",
                modifier = Modifier
                    .size(132.dp)
                    .graphicsLayer {
                        scaleX = echelle
                        scaleY = echelle
                        // The clamp is needed because the spring overshoot would push alpha above
                        // 1.
                        alpha = entree.value.coerceIn(0f, 1f)
                    }
                    .shadow(24.dp, RoundedCornerShape(34.dp))
                    .clip(RoundedCornerShape(34.dp)),
            )
            Spacer(Modifier.height(22.dp))
            Text(
                "MUNKOYO MUSIQUE",
                modifier = Modifier.graphicsLayer { alpha = entree.value.coerceIn(0f, 1f) },
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 3.sp,
            )
            Text(
                "Ta musique, partout avec toi",
                modifier = Modifier
                    .padding(top = 6.dp)
                    .graphicsLayer { alpha = entree.value.coerceIn(0f, 1f) },
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 13.sp,
            )
        }

        // Equaliseur anime en bas
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 84.dp)
                .height(40.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Bar height is 40 dp times the animated value, so 10 dp to 40 dp. Centered vertically
            // in the 40 dp row, each bar grows from its middle.
            barres.forEach { barre ->
                Box(
                    Modifier
                        .width(6.dp)
                        .height(40.dp * barre.value)
                        .clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.9f)),
                )
            }
        }
    }
}
