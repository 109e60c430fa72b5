/*
 * Full-screen player and mini player screens built on a LecteurControleur: each reads the
 * controller's state (position, duration, title, flags) while composing and calls its methods from
 * clicks and gestures. The full screen polls the position every 400 ms. Its progress bar keeps a
 * provisional fraction in local state while a gesture runs and only seeks when the gesture ends.
 * Cover art is loaded off the main thread by couvertureEnCours, keyed on path and size, and the
 * same bitmap feeds both the artwork box and the blurred background. Dialogs opened from the
 * action row are driven by boolean flags that each dialog's close callback resets.
 */
package com.valrilin.munkoyo_mus

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Lyrics
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Barre de progression interactive. Le curseur suit le tap et le glissé.
 *
 * • Tap → [onChange] (visuel) PUIS [onFin] (position choisie).
 *  → Le saut a lieu directement dès le premier tap.
 *
 *  • Glissé → [onChange] (pendant le déplacement) puis [onFin] au relâchement. */
@Composable
fun BarreProgression(
    progression: Float,
    onChange: (Float) -> Unit,
    onFin: (Float) -> Unit,
    modifier: Modifier = Modifier
) {
    // Last fraction reached by a drag, kept because onDragEnd and onDragCancel receive no
    // position. The initial value comes from progression only at first composition, since remember
    // does not update it, but onDragStart overwrites it before any use.
    var derniere by remember { mutableStateOf(progression) }
    // The gesture blocks start once and keep running, so they call the latest callbacks through
    // these; the callbacks hold the current track's duration.
    val surChange by rememberUpdatedState(onChange)
    val surFin by rememberUpdatedState(onFin)
    // The 26 dp height is the touch area for both gestures, much larger than the 2 dp line drawn
    // inside it.
    Canvas(
        modifier = modifier.fillMaxWidth().height(26.dp)

            // ── TAP ────────────────────────────────────────────────────────

            .pointerInput(Unit) {
                // Tap fraction is x divided by the bar width, clamped to 0..1: a tap at 150 px on
                // a 600 px bar gives 0.25. onChange and onFin both run in the same callback, so
                // the seek happens on this single tap. The pointerInput blocks are keyed on Unit
                // and never restart, and size is read inside the scope, so it reflects the bar's
                // current size.
                detectTapGestures(onTap = { off ->
                    val v = (off.x / size.width).coerceIn(0f, 1f)
                    surChange(v); surFin(v)
                })
            }

            // ── DRAG ───────────────────────────────────────────────────────

            .pointerInput(Unit) {
                // Each drag event clamps the finger's x to the bar and reports it through
                // onChange, so a finger past either end gives 0 or 1. Ending and cancelling both
                // report derniere through onFin, so a cancelled drag still seeks to its last
                // point.
                detectHorizontalDragGestures(
                    onDragStart = { off -> derniere = (off.x / size.width).coerceIn(0f, 1f); surChange(derniere) },
                    onHorizontalDrag = { change, _ ->
                        derniere = (change.position.x / size.width).coerceIn(0f, 1f); surChange(derniere)
                    },
                    onDragEnd = { surFin(derniere) },
                    onDragCancel = { surFin(derniere) }
                )
            }
    ) {
        // Stroke width and vertical centre shared by the track, the filled part and the thumb.
        val h = size.height; val cy = h / 2f; val w = 2.dp.toPx()
        // progression is not clamped here; the screen passes a value already limited to 0..1,
        // either the polled fraction or a gesture fraction.
        val x = size.width * progression
        // Draw order matters: full track at 30% white first, then the played part from 0 to x,
        // then the thumb on top at x.
        drawLine(Color.White.copy(alpha = 0.3f), Offset(0f, cy), Offset(size.width, cy), w, StrokeCap.Round)
        drawLine(Ciel, Offset(0f, cy), Offset(x, cy), w, StrokeCap.Round)
        drawCircle(Color.White, radius = 5.dp.toPx(), center = Offset(x, cy))
    }
}

/** Écran PLEIN ÉCRAN de lecture. Le bouton système Retour appelle [onRetour].
 *  La couverture en cours sert de fond. */
@Composable
fun EcranLecteurComplet(
    lecteur: LecteurControleur,
    file: List<Piste>,
    onRetour: () -> Unit,
    onConnexion: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Intercepts the system back action while this screen is in composition, routing it to the
    // same callback as the collapse button.
    BackHandler { onRetour() }
    // Suit la position du lecteur en temps réel (tick ~400 ms).
    LaunchedEffect(Unit) {
        // The loop ends only when the screen leaves composition, which cancels the effect at its
        // delay. Until then majPosition is called every 400 ms.
        while (true) { lecteur.majPosition(); delay(400) }
    }
    // Null when the current id is not in file; the dialogs below receive this nullable value as
    // is.
    val piste = file.find { it.id == lecteur.idCourant }
    val couv = couvertureEnCours(lecteur, 512)
    // Speed cycle. The index wraps, so from 2f (index 4) the next tap goes back to 0.75f (index
    // 0).
    val vitesses = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)
    // Starts at the player's speed, so a reopened screen shows it; index 1 (1f) if it is not listed.
    var vitIdx by remember { mutableStateOf(vitesses.indexOf(lecteur.vitesse).takeIf { it >= 0 } ?: 1) }

    // Valeur provisoire, affichée pendant un tap ou un glissé.
    var dragFrac by remember { mutableStateOf<Float?>(null) }

    // Dialogues ouverts depuis les boutons d’action.
    var showParoles by remember { mutableStateOf(false) }
    var showKaraoke by remember { mutableStateOf(false) }
    var showPartage by remember { mutableStateOf(false) }
    var showPlaylists by remember { mutableStateOf(false) }

    // Clamped to at least 1 so the division below never divides by zero when the duration is 0 or
    // unknown. With duree 1, any position of 1 ms or more clamps to a full bar.
    val duree = lecteur.duree.coerceAtLeast(1L)

    // Fraction affichée : provisoire pendant un glissé, sinon la position réelle (0..1).
    val affFrac = dragFrac ?: (lecteur.position.toFloat() / duree).coerceIn(0f, 1f)

    // The Box stacks the background under the content column.
    Box(modifier.fillMaxSize()) {
        FondCouverture(couv)
        Column(Modifier.fillMaxSize()) {
            // Top bar: réduire + titre.
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 24.dp).padding(top = 16.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Collapse calls onRetour, the same path as the system back action.
                IconButton(onClick = onRetour) { Icon(Icons.Rounded.KeyboardArrowDown, "Réduire", tint = Color.White) }
                Text("En lecture", modifier = Modifier.weight(1f), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                // Matches the 48 dp width of the button on the left, so the weighted title stays
                // visually centred.
                Spacer(Modifier.size(48.dp))
            }

            // Contenu défilant, centré.
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                // The column sits in a weighted Box: it is centred when it fits and scrolls when
                // taller than the remaining height.
                Column(
                    Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // ── MORCEAU ─────────────────────────────────────────────

                    Box(
                        Modifier.fillMaxWidth().aspectRatio(1f).shadow(14.dp, RoundedCornerShape(28.dp))
                            .clip(RoundedCornerShape(28.dp)).background(Brush.linearGradient(listOf(Ciel, Color(0xFF8438E3)))),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The cover fills the square when loaded; otherwise a note icon shows over
                        // the gradient.
                        if (couv != null) Image(couv, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        else Icon(Icons.Rounded.MusicNote, null, tint = Color.White, modifier = Modifier.size(96.dp))
                    }
                    Spacer(Modifier.height(22.dp))
                    Column(Modifier.fillMaxWidth()) {
                        // With no media loaded, a placeholder title replaces lecteur.titre.
                        Text(
                            if (lecteur.aMedia) lecteur.titre else "Aucune lecture",
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Start,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(Modifier.height(2.dp))
                        // Falls back to the hint when there is no media or the artist is blank.
                        Text(
                            if (lecteur.aMedia && lecteur.artiste.isNotBlank()) lecteur.artiste else "Choisis un titre dans la liste",
                            color = TexteDoux, fontSize = 13.sp, textAlign = TextAlign.Start,
                            maxLines = 1
                        )
                    }
                    // The bar below shows affFrac. onChange only stores dragFrac. onFin seeks to
                    // fraction × duree in ms, for example 0.25 of 200000 gives 50000, then clears
                    // dragFrac so the bar follows the polled position again.
                    Spacer(Modifier.height(14.dp))

                    // ── BARRE POSITION ──────────────────────────────────────

                    BarreProgression(
                        progression = affFrac,
                        onChange = { dragFrac = it },       // provisoire (tap ou glissé)
                        onFin = {lecteur.aller( (it * duree).toLong())
                            dragFrac = null
                        },
                    )

                    // ── Position temps

                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // Elapsed time uses the displayed fraction, so during a drag it shows the
                        // time under the thumb rather than the playing position. The total uses
                        // the raw lecteur.duree, not the value clamped to at least 1.
                        Text(formatTemps((duree * affFrac).toLong()), color = TexteDoux, fontSize = 11.sp)
                        Text(formatTemps(lecteur.duree), color = TexteDoux, fontSize = 11.sp)
                    }
                    Spacer(Modifier.height(12.dp))

                    // ── CONTROL LECTURE ─────────────────────────────────────

                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        // Tinted Ciel while shuffle is on, white otherwise.
                        IconButton(onClick = { lecteur.basculerAleatoire() }) {
                            Icon(Icons.Rounded.Shuffle, "Aléatoire", tint = if (lecteur.aleatoire) Ciel else Color.White)
                        }
                        IconButton(onClick = { lecteur.precedent() }, Modifier.size(48.dp)) {
                            Icon(Icons.Rounded.SkipPrevious, "Précédent", tint = Color.White, modifier = Modifier.size(34.dp))
                        }
                        // Play/pause is a clickable circle rather than an IconButton, so it can be
                        // larger with a filled Ciel background. The icon follows enLecture.
                        Box(
                            Modifier.size(66.dp).clip(CircleShape).background(Ciel).clickable { lecteur.basculerLecture() },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(if (lecteur.enLecture) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, "Lecture",
                                tint = Marine, modifier = Modifier.size(36.dp))
                        }
                        IconButton(onClick = { lecteur.suivant() }, Modifier.size(48.dp)) {
                            Icon(Icons.Rounded.SkipNext, "Suite", tint = Color.White, modifier = Modifier.size(34.dp))
                        }
                        // repetition 1 shows the single-track icon. 0 is drawn white, and any
                        // other value uses the Repeat icon tinted Ciel.
                        IconButton(onClick = { lecteur.cyclerRepetition() }) {
                            Icon(
                                if (lecteur.repetition == 1) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
                                "Répéter",
                                tint = if (lecteur.repetition == 0) Color.White else Ciel
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))

                    // ── CONTROL EXTRA ───────────────────────────────────────

                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        // decaler takes an offset in ms: −10000 moves back 10 s, and 10000 below
                        // moves forward 10 s.
                        IconButton(onClick = { lecteur.decaler(-10_000) }) {
                            Icon(Icons.Rounded.Replay10, "-10s", tint = Color.White)
                        }
                        // The index advances before the speed is applied, so the label and the
                        // player agree. From 1f a tap sets 1.25f and shows "1.25x".
                        TextButton(onClick = {
                            vitIdx = (vitIdx + 1) % vitesses.size; lecteur.changerVitesse(vitesses[vitIdx])
                        }) { Text("${vitesses[vitIdx]}x", color = Color.White, fontWeight = FontWeight.Bold) }
                        // A non-zero finMs is treated as a running timer: a tap cancels it.
                        // Otherwise a tap starts it with 30, and the label adds a check mark while
                        // it runs.
                        TextButton(onClick = {
                            if (MinuterieSommeil.finMs != 0L) MinuterieSommeil.annuler() else MinuterieSommeil.demarrer(30)
                        }) { Text(if (MinuterieSommeil.finMs != 0L) "Sommeil ✓" else "Sommeil", color = Color.White) }
                        IconButton(onClick = { lecteur.decaler(10_000) }) {
                            Icon(Icons.Rounded.Forward10, "+10s", tint = Color.White)
                        }
                    }
                    Spacer(Modifier.height(14.dp))

                    // ── BOUTTONS

                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each action takes an equal weighted share of the row; a click only
                        // raises the flag for its dialog.
                        ActionPage("Paroles", Icons.Rounded.Lyrics, Modifier.weight(1f)){showParoles = true}
                        ActionPage("Karaoké", Icons.Rounded.Mic, Modifier.weight(1f)){showKaraoke = true}
                        ActionPage("Playlists", Icons.Rounded.LibraryMusic, Modifier.weight(1f)){showPlaylists = true}
                        ActionPage("Partager", Icons.Rounded.Groups, Modifier.weight(1f)){showPartage = true}
                    }
                }
            }
        }
    }

    // Lecture de paroles
    if (showParoles){
        // The dialogs are composed after the main Box and each close callback clears its own flag.
        DialogParoles(piste, lecteur, onConnexion) { showParoles = false }
    }

    if (showKaraoke) DialogKaraoke(piste, lecteur) { showKaraoke = false }

    if (showPlaylists) DialogAjouterPlaylistsMultiple(piste, lecteur) { showPlaylists = false }

    if (showPartage) DialogPartageStaff(piste, lecteur) { showPartage = false }
}

/**
 * Action chip. Clip comes before background and clickable so the fill and ripple are rounded, and
 * padding comes after clickable so the whole chip responds to taps.
 */
@Composable
private fun ActionPage(texte: String, icone: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    Row(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.10f))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icone, contentDescription = null, tint = Ciel, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(texte, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** Mini-lecteur : couverture, titre/artiste et bouton lecture-pause.
 *  Un tap sur la carte ouvre le plein écran. */
@Composable
fun MiniCarteLecture(
    lecteur: LecteurControleur,
    onOuvrir: () -> Unit,
 ) {
    // Smaller 96 px request for the 48 dp thumbnail. couvertureEnCours keys on size, so this loads
    // separately from the 512 px full-screen cover.
    val couv = couvertureEnCours(lecteur, 96)
    // clickable sits before the inner 10 dp padding, so the padded edge of the card also opens the
    // full screen. The play button inside handles its own click.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(20.dp))
            .background(MarineMoyen).clickable(onClick = onOuvrir).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(48.dp).clip(RoundedCornerShape(12.dp))
                .background(Brush.linearGradient(listOf(Ciel, Color(0xFF8438E3)))),
            contentAlignment = Alignment.Center,
        ) {
            if (couv != null) Image(couv, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Icon(Icons.Rounded.MusicNote, null, tint = Color.White, modifier = Modifier.size(22.dp))
        }
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            // Unlike the full screen, the title is shown without checking aMedia.
            Text(lecteur.titre, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Blank artist falls back to "En lecture".
            Text(if (lecteur.artiste.isNotBlank()) lecteur.artiste else "En lecture", color = TexteDoux,
                fontSize = 12.sp, maxLines = 1)
        }
        IconButton(onClick = { lecteur.basculerLecture() }) {
            Icon(if (lecteur.enLecture) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, "Lecture / Pause",
                tint = Color.White)
        }
    }
}

/** Couverture du titre en cours ([taille] px), chargée hors du fil principal ; null sans couverture. */
@Composable
fun couvertureEnCours(lecteur: LecteurControleur, taille: Int): ImageBitmap? {
    // Read here so that a path change restarts the loader below.
    val chemin = lecteur.couvertureChemin
    // Starts at null and reloads whenever the path or size changes, cancelling any load still
    // running for old keys. A null path sets the value to null; otherwise Couvertures.charger runs
    // on the IO dispatcher.
    return produceState<ImageBitmap?>(null, chemin, taille) {
        value = chemin?.let { withContext(Dispatchers.IO) { Couvertures.charger(it, taille) } }
    }.value
}

/** Fond du plein écran : la couverture floutée et assombrie, sinon un dégradé marine. */
@Composable
fun FondCouverture(couv: ImageBitmap?) {
    // Three layers: a navy gradient base, the cover blurred at 50% opacity when present, then a
    // darkening gradient from 30% to 90% Marine on top, so the white text stays readable over any
    // cover.
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(MarineMoyen, Marine)))) {
        if (couv != null) Image(couv, null, Modifier.fillMaxSize().blur(40.dp), contentScale = ContentScale.Crop, alpha = 0.5f)
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Marine.copy(alpha = 0.3f), Marine.copy(alpha = 0.9f)))))
    }
}
