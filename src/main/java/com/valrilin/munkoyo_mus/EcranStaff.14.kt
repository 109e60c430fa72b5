package com.valrilin.munkoyo_mus

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Lyrics
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/* ------------------------------------------------------------------ */
/*  Carte de chanson : pochette aux bords arrondis, actions en verre,
    titre et artiste, barre de progression et lecteur verre.             */
/* ------------------------------------------------------------------ */

@Composable
private fun CarteChansonStaff(chanson: ChansonPartagee) {
    val contexte = LocalContext.current
    val scope = rememberCoroutineScope()
    val musique = LecteurPartage.lecteur // état en direct
    // "" means idle. "cours" is compared against below to disable actions and show the spinner.
    val statut = remember { mutableStateOf("") }
    // Null hides the error banner. Any message shows it with a retry click.
    val erreur = remember { mutableStateOf<String?>(null) }
    val voirParoles = remember { mutableStateOf(false) }

    // The cleaned title is what matches the player and the local pochette. The raw chanson.titre
    // is only displayed.
    val titre = nettoyerTitre(chanson.titre)
    // Cette chanson est-elle celle qui est préparée dans le lecteur ?
    val estPrete = musique != null && musique.aMedia && musique.titre == titre
    // Requires estPrete, so another song playing in the shared player never shows Pause on this
    // card. The null check is repeated because the compiler cannot smart-cast musique through the
    // estPrete boolean.
    val enLecture = estPrete && musique != null && musique.enLecture

    // Pochette locale, chargée en arrière-plan.
    val pochette = produceState<ImageBitmap?>(initialValue = null, titre) {
        // Keyed on the cleaned title, so the load re-runs when the title changes. The IO
        // dispatcher keeps the loading off the main thread. The value stays null until the load
        // finishes, then falls back to the icon if nothing is found.
        value = withContext(Dispatchers.IO) { chargerPochette(contexte, titre) }
    }

    // Progression : on met la position à jour toutes les ~0,4 s tant que la chanson est dans le lecteur.
    LaunchedEffect(estPrete) {
        // The effect restarts whenever estPrete changes, so this loop only runs while the song is
        // prepared. It stops when the card leaves composition and the coroutine is cancelled at
        // delay.
        while (estPrete && musique != null) {
            musique.majPosition()
            delay(400)
        }
    }
    // Floored at 1 so the division below never divides by zero; a song not in the player gets 1
    // and a fraction of 0. For example, position 90000 over duree 180000 gives 0.5, clamped to
    // 0..1.
    val duree = (if (estPrete && musique != null) musique.duree else 0L).coerceAtLeast(1L)
    val frac = if (estPrete && musique != null) {
        (musique.position.toFloat() / duree).coerceIn(0f, 1f)
    } else 0f

    // Shared by clip and border so the border follows the clipped corners exactly.
    val formeArrondie = RoundedCornerShape(20.dp)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ---- Carte pochette (bords arrondis) ----
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(formeArrondie)
                .border(1.dp, Color.White.copy(alpha = 0.18f), formeArrondie)
                .background(Brush.linearGradient(listOf(marineClair, marine)))
        ) {
            // Pochette : miniature YouTube d'abord, sinon pochette locale.
            val vid = chanson.videoId
            when {
                // A non-blank videoId always wins over a local pochette, even one already loaded.
                // A null or blank id falls through to the next branch.
                !vid.isNullOrBlank() -> ImageUrl(
                    url = "https://i.ytimg.com/vi/$vid/hqdefault.jpg",
                    modifier = Modifier.fillMaxSize()
                )
                pochette.value != null -> Image(
                    bitmap = pochette.value!!,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                else -> Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Brush.radialGradient(listOf(ciel.copy(alpha = 0.35f), Color.Transparent))),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Rounded.MusicNote,
                        contentDescription = null,
                        modifier = Modifier.size(110.dp),
                        tint = Color.White.copy(alpha = 0.55f)
                    )
                }
            }

            // Voile pour la lisibilité des boutons et du panneau de contrôle.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Black.copy(alpha = 0.28f),
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.55f)
                            )
                        )
                    )
            )

            // Boutons d'action en haut (téléchargement + paroles).
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .padding(10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Téléchargement seulement si la chanson n'est pas déjà dans le lecteur.
                if (!estPrete) {
                    // Disabled while statut is "cours", so a download already in progress is not
                    // started twice.
                    BoutonVerre(
                        vector = Icons.Rounded.Download,
                        label = "Ajouter à Ma musique",
                        taille = 38.dp,
                        actif = statut.value != "cours",
                        onClick = { telechargerSeul(scope, statut, erreur, contexte, titre, chanson) }
                    )
                } else {
                    // Same 38 dp as the button, so with SpaceBetween the lyrics button stays at
                    // the right edge.
                    Spacer(Modifier.size(38.dp))
                }

                // Blank lyrics hide the button, so the dialog below can never open for this song.
                if (chanson.paroles.isNotBlank()) {
                    BoutonVerre(
                        vector = Icons.Rounded.Lyrics,
                        label = "Paroles",
                        taille = 38.dp,
                        onClick = { voirParoles.value = true }
                    )
                } else {
                    // Same 38 dp placeholder, keeping the download button on the left when there
                    // are no lyrics.
                    Spacer(Modifier.size(38.dp))
                }
            }

            // ---- Panneau de contrôle en bas ----
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(8.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(marine.copy(alpha = 0.50f))
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.White.copy(alpha = 0.16f),
                                Color.White.copy(alpha = 0.06f)
                            )
                        )
                    )
                    .border(1.dp, Color.White.copy(alpha = 0.20f), RoundedCornerShape(18.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Titre + artiste
                Text(
                    text = chanson.titre,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // A blank artist shows the "Artiste" placeholder instead of an empty line.
                Text(
                    text = chanson.artiste.ifBlank { "Artiste" },
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                Spacer(Modifier.height(6.dp))

                // Barre de progression + temps écoulé / durée
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Elapsed time comes from the player only for the prepared song; otherwise it
                    // shows "0:00".
                    Text(
                        text = if (estPrete && musique != null) formatTemps(musique.position) else "0:00",
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 10.sp
                    )
                    LinearProgressIndicator(
                        progress = { frac },
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 10.dp)
                            .height(3.dp)
                            .clip(RoundedCornerShape(50)),
                        color = Color.White,
                        trackColor = Color.White.copy(alpha = 0.25f)
                    )
                    // When the song is not prepared, the stored duree text is shown, or "0:00" if
                    // it is blank.
                    Text(
                        text = if (estPrete && musique != null) formatTemps(musique.duree)
                               else chanson.duree.ifBlank { "0:00" },
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 10.sp
                    )
                }

                Spacer(Modifier.height(6.dp))

                // Lecteur verre : -10 s, lecture/pause (ciel), +10 s
                Row(
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Disabled unless this song is prepared, so seeking never moves a different
                    // song in the shared player.
                    BoutonVerre(
                        vector = Icons.Rounded.Replay10,
                        label = "-10 s",
                        taille = 40.dp,
                        actif = estPrete,
                        onClick = { musique?.decaler(-10_000) }
                    )

                    // Bouton lecture / pause central (fond ciel).
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .clip(androidx.compose.foundation.shape.CircleShape)
                            .background(ciel)
                            .clickable(enabled = statut.value != "cours" && musique != null) {
                                // Préparé → bascule lecture/pause ; sinon lance l'écoute.
                                if (estPrete) musique?.basculerLecture()
                                else ecouter(musique, scope, contexte, titre, statut, erreur, chanson)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // While statut is "cours" the spinner replaces the icon and the click is
                        // disabled, so a second listen cannot start.
                        if (statut.value == "cours") {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = marine,
                                strokeWidth = 2.dp
                            )
                        } else {
                            // Shows Play for any song not prepared here, since enLecture is then
                            // false.
                            Icon(
                                imageVector = if (enLecture) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                                contentDescription = "Lecture",
                                modifier = Modifier.size(30.dp),
                                tint = marine
                            )
                        }
                    }

                    // Same rule as the -10 s button: enabled only for the prepared song.
                    BoutonVerre(
                        vector = Icons.Rounded.Forward10,
                        label = "+10 s",
                        taille = 40.dp,
                        actif = estPrete,
                        onClick = { musique?.decaler(10_000) }
                    )
                }
            }
        }

        // Bandeau d'erreur ; un clic relance l'écoute.
        erreur.value?.let { msg ->
            Box(modifier = Modifier.padding(top = 8.dp), contentAlignment = Alignment.TopStart) {
                // Retrying calls ecouter with the same arguments as the play button.
                BandeauErreur(
                    message = msg,
                    onClick = {
                        ecouter(musique, scope, contexte, titre, statut, erreur, chanson)
                    }
                )
            }
        }
    }

    // Dialogue des paroles avec scroll (ouvert via le bouton ci-dessus).
    if (voirParoles.value) {
        // Declared outside the card's Column, so it overlays the screen. Both dismissing and the
        // confirm button reset voirParoles.
        DialogueArrondie(
            titre = "Paroles",
            onDismiss = { voirParoles.value = false },
            contenu = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 380.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // The parent is capped at 380 dp and scrolls, so long lyrics never stretch the
                    // dialog.
                    Text(
                        text = chanson.paroles,
                        color = Color.White,
                        fontSize = 14.sp,
                        lineHeight = 22.sp
                    )
                }
            },
            confirmer = {
                TextButton(onClick = { voirParoles.value = false }) {
                }
            }
        )
    }
}
