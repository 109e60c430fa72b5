/*
 * Compose building blocks for the karaoke screens: cards, labels, buttons, sliders, segment
 * pickers, a step bar and animated decorations. They use the shared palette (ciel, marine,
 * texteDoux, RougeEnregistrement, RoseErreur) and keep no state of their own. Values and callbacks
 * come from the caller, and the two animations run on rememberInfiniteTransition only while they
 * are composed.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

// Widgets du studio karaoké.

val RayonCarte = 20.dp

/**
 * Clipping comes before the background and border, so both follow the rounded shape. The last
 * padding insets the content by 16 dp.
 */
@Composable
fun Carte(margeBas: Dp = 0.dp, contenu: @Composable ColumnScope.() -> Unit) {
    val forme = RoundedCornerShape(RayonCarte)
    Column(
        Modifier.fillMaxWidth().padding(bottom = margeBas).clip(forme).background(marineMoyen)
            .border(1.dp, Color.White.copy(alpha = 0.06f), forme).padding(16.dp),
        content = contenu,
    )
}

@Composable
fun Etiquette(texte: String) {
    // Shown in upper case, with extra letter spacing.
    Text(texte.uppercase(), color = texteDoux, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp, modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
}

@Composable
fun BoutonAction(label: String, icon: ImageVector, modifier: Modifier = Modifier, style: StyleBouton = StyleBouton.PRINCIPAL, onClick: () -> Unit) {
    val (fond, encre) = when (style) {
        StyleBouton.PRINCIPAL -> ciel to marine
        StyleBouton.SECONDAIRE -> Color.White.copy(alpha = 0.08f) to Color.White
        StyleBouton.ROUGE -> RougeEnregistrement to Color.White
        StyleBouton.DESACTIVE -> Color.White.copy(alpha = 0.05f) to texteDoux
    }
    Row(
        modifier.height(50.dp).clip(RoundedCornerShape(50)).background(fond)
            .clickable(enabled = style != StyleBouton.DESACTIVE, onClick = onClick).padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = encre)
        Spacer(Modifier.width(6.dp))
        Text(label, color = encre, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun BoutonRond(icone: ImageVector, couleur: Color, taille: Dp, onClick: () -> Unit) {
    Box(Modifier.size(taille).clip(CircleShape).background(couleur).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        // The icon scales with the button at 42% of its size. For example, a 64 dp button gets an
        // icon of about 27 dp.
        Icon(icone, null, Modifier.size(taille * 0.42f), tint = Color.White)
    }
}

@Composable
fun BarreProgres(fraction: Float, couleur: Color) {
    LinearProgressIndicator(
        progress = { fraction.coerceIn(0f, 1f) },
        modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(50)),
        color = couleur,
        trackColor = Color.White.copy(alpha = 0.10f),
    )
}

/** Barre d'étapes : une case par étape, remplies jusqu'à [index] ; toutes rosées en cas d'erreur (index < 0). */
@Composable
fun Indicateur(index: Int) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // One box per step, without ERREUR, the last entry: 7 boxes. For example, index 2 fills
        // the first three, and a negative index paints all of them RoseErreur.
        repeat(EtapeKaraoke.entries.size - 1) { i ->
            val couleur = if (index < 0) RoseErreur else if (i <= index) ciel else Color.White.copy(alpha = 0.12f)
            Box(Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(2.dp)).background(couleur))
        }
    }
}

@Composable
fun MentionLegale(texte: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.Info, null, Modifier.size(14.dp), tint = texteDoux)
        Spacer(Modifier.width(6.dp))
        Text(texte, color = texteDoux, fontSize = 11.sp)
    }
}

/** Point rouge qui clignote pendant l'enregistrement. */
@Composable
fun PointRec() {
    // The alpha goes from 1 to 0.2 in 600 ms and back, repeating for as long as the point is
    // composed.
    val alpha = rememberInfiniteTransition(label = "rec")
        .animateFloat(1f, 0.2f, infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "alpha").value
    Box(Modifier.size(10.dp).clip(CircleShape).background(RougeEnregistrement.copy(alpha = alpha)))
}

@Composable
fun champsTexte(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White, unfocusedTextColor = Color.White, cursorColor = ciel,
    focusedBorderColor = ciel, unfocusedBorderColor = Color.White.copy(alpha = 0.2f),
    focusedLabelColor = ciel, unfocusedLabelColor = texteDoux,
)

@Composable
fun LigneValeur(libelle: String, valeur: String, icone: ImageVector) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(icone, null, Modifier.size(18.dp), tint = ciel)
        Spacer(Modifier.width(8.dp))
        // weight(1f) lets the label take the free space, so the value sits at the right end.
        Text(libelle, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(valeur, color = ciel, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun ReglageSlider(
    titre: String, valeur: String, valeurCourante: Float, plage: ClosedFloatingPointRange<Float>,
    icone: ImageVector, surChange: (Float) -> Unit,
) {
    LigneValeur(titre, valeur, icone)
    // The slider only reports changes. The caller holds valeurCourante and must feed the new value
    // back for the thumb to move.
    Slider(
        value = valeurCourante, onValueChange = surChange, valueRange = plage,
        colors = SliderDefaults.colors(thumbColor = ciel, activeTrackColor = ciel, inactiveTrackColor = Color.White.copy(alpha = 0.15f)),
    )
}

/** Choix exclusif entre quelques libellés. */
@Composable
fun Segments(options: List<String>, choisi: Int, surChoix: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.06f)).padding(4.dp)) {
        options.forEachIndexed { i, libelle ->
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(50)).background(if (i == choisi) ciel else Color.Transparent)
                    .clickable { surChoix(i) }.padding(vertical = 10.dp, horizontal = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(libelle, color = if (i == choisi) marine else Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Onde décorative : elle s'anime pendant l'enregistrement, reste calme sinon. */
@Composable
fun Onde(actif: Boolean, couleur: Color) {
    // The phase runs linearly from 0 to 2π every 1200 ms. When inactive, no transition is created
    // and the phase stays 0.
    val phase = if (actif) rememberInfiniteTransition(label = "onde")
        .animateFloat(0f, 2f * PI.toFloat(), infiniteRepeatable(tween(1200, easing = LinearEasing)), label = "phase").value
    else 0f
    Row(Modifier.fillMaxWidth().height(56.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        repeat(32) { i ->
            val h = if (actif) 0.2f + 0.8f * abs(sin(phase + i * 0.45f)) * (0.5f + 0.5f * abs(sin(i * 1.7f)))
            else 0.15f + 0.25f * abs(sin(i * 0.9f))
            Box(Modifier.weight(1f).fillMaxHeight(h).clip(RoundedCornerShape(2.dp)).background(couleur.copy(alpha = 0.85f)))
        }
    }
}

/** Une option de fin : icône, titre, description ; un tap la lance. */
@Composable
fun OptionFin(titre: String, description: String, icone: ImageVector, couleur: Color, onClick: () -> Unit) {
    // The whole row is the tap target. The trailing arrow is decoration only.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(40.dp).clip(CircleShape).background(couleur.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
            Icon(icone, null, Modifier.size(20.dp), tint = couleur)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(titre, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(description, color = texteDoux, fontSize = 12.sp)
        }
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = texteDoux)
    }
}
