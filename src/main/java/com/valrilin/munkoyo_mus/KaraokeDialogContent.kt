/*
 * Draws the karaoke dialog as a Compose screen driven by one step value, etape.value. The screen
 * has three parts: a fixed header, a body that scrolls and changes with each step, and a fixed
 * footer whose buttons also change with the step. The caller owns all the shared state as
 * MutableState holders. This class reads those holders to draw the screen and writes them from
 * text fields and button handlers, and each write triggers recomposition. Some buttons change the
 * step directly, and others pass the same holders to preparer, demarrerEnregistrement or terminer,
 * which carry the flow forward.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.Lyrics
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own. Each field is either a shared MutableState or a plain value copied
 * when the object is built, such as indexEtape, fermetureActive, total, lignesParoles and
 * indexParole. The plain values never change inside an instance, so the screen shows their new
 * values only when the caller builds a new KaraokeDialogContent.
 */
internal class KaraokeDialogContent(
    private val indexEtape: Int,
    private val etatScroll: ScrollState,
    private val fermetureActive: Boolean,
    private val onFermer: () -> Unit,
    private val titreSource: String,
    private val session: MutableState<Karaoke.Session?>,
    private val mention: String,
    private val etape: MutableState<EtapeKaraoke>,
    private val choisirFichier: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val importUri: MutableState<Uri?>,
    private val importNom: MutableState<String>,
    private val paroles: MutableState<String>,
    private val progression: MutableState<Int>,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val instru: MutableState<Karaoke.Instrumental?>,
    private val gainVoix: MutableState<Float>,
    private val resultat: MutableState<File?>,
    private val titreFinal: MutableState<String>,
    private val message: MutableState<String>,
    private val volumeMusique: MutableState<Float>,
    private val dureeMs: MutableState<Long>,
    private val total: Long,
    private val lignesParoles: List<String>,
    private val etatLignes: LazyListState,
    private val indexParole: Int,
    private val artisteSource: String,
    private val occupe: MutableState<Boolean>,
    private val erreurFin: MutableState<String?>,
    private val emplacement: MutableState<String?>,
    private val voirPartage: MutableState<Boolean>,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val piste: Piste?,
    private val lecteur: LecteurControleur?,
) {
    // Lays out a full-height column with a gradient that fades to transparent. The header and
    // footer keep their natural height, and the middle column takes what is left through
    // weight(1f). As a result, only the body scrolls, and the action buttons always stay visible.
    @Composable
    fun Content() {
        // Dégradé discret en haut du dialogue.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .background(
                    Brush.verticalGradient(
                        listOf(marineClair.copy(alpha = 0.55f), Color.Transparent)
                    )
                ),
        ) {
            // — En-tête : titre, piste source et bouton de fermeture
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 18.dp, end = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives this column whatever width the 42 dp close button leaves. A
                // long source title is therefore cut short instead of pushing the button off the
                // row.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Small caption row above the main title. The icon has no content
                        // description because the text next to it already says what it is.
                        Icon(Icons.Rounded.GraphicEq, null, Modifier.size(16.dp), tint = ciel)
                        Spacer(Modifier.width(6.dp))
                        Text("STUDIO", color = ciel, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.6.sp)
                    }
                    Text("Karaoké", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.MusicNote, null, Modifier.size(13.dp), tint = texteDoux)
                        Spacer(Modifier.width(4.dp))
                        // Limited to one line with an ellipsis, so a long track title cannot make
                        // the header taller.
                        Text(titreSource, color = texteDoux, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // Close button. When fermetureActive is false, the click is turned off and the
                // border drops from 0.22 to 0.08 alpha, while the icon below switches to a faded
                // tint. A click first stops the current session through session.value?.arreter(),
                // which is skipped when the value is null, and then calls onFermer, so playback or
                // recording is stopped before the dialog goes away.
                Box(
                    Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .border(1.dp, Color.White.copy(alpha = if (fermetureActive) 0.22f else 0.08f), CircleShape)
                        .clickable(enabled = fermetureActive) { session.value?.arreter(); onFermer() },
                    contentAlignment = Alignment.Center,
                ) {
                    // The tint follows the same fermetureActive flag as the border and the
                    // clickable, so the look always matches whether the button can be clicked.
                    Icon(Icons.Rounded.Close, "Fermer", Modifier.size(20.dp), tint = if (fermetureActive) Color.White else texteDoux.copy(alpha = 0.4f))
                }
            }

            // — Barre d'étapes
            Indicateur(indexEtape)

            // weight(1f) comes before verticalScroll, so the body is held to the height between
            // header and footer and scrolls inside that space with etatScroll. Because padding
            // comes after verticalScroll, it belongs to the scrolled content and moves with it.
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(etatScroll).padding(horizontal = 20.dp, vertical = 6.dp)) {
                // — Encart en tête, sauf à l'étape Paroles
                if (etape.value != EtapeKaraoke.PAROLES) {
                    // The card calls DialogKaraokeRecordingBar(etape) to get a content function
                    // and runs it with the card's content receiver, this. The card appears on
                    // every step except PAROLES, where the tall text field needs the room.
                    Carte(margeBas = 10.dp) {
                        DialogKaraokeRecordingBar(etape)(this)
                    }
                    // Adds a gap after the header card only when that card is shown, so PAROLES
                    // starts right at the top.
                    Spacer(Modifier.height(16.dp))
                }

                // Picks the body from etape.value. Each branch reads only the holders it needs, so
                // a step is redrawn only when one of its own values changes.
                when (etape.value) {
                    // ───────────── ÉTAPE 1 : instrumental ─────────────
                    EtapeKaraoke.ACCORD -> {
                        // Labeled section for choosing where the instrumental comes from.
                        Etiquette("Source")
                        Carte {
                            // The chooser gets the file-picker launcher together with the
                            // importUri and importNom holders. The ACCORD legal line below reads
                            // those same two holders.
                            DialogKaraokeImportChooser(choisirFichier, importUri, importNom)(this)
                        }

                        Spacer(Modifier.height(18.dp))
                        Etiquette("Comment ça marche")
                        Carte {
                            // Numbers each line with i + 1, so the three steps read as 1., 2. and
                            // 3. instead of starting from zero.
                            listOf(
                                "On retire la voix de la chanson pour ne garder que la musique.",
                                "Tu chantes par-dessus pendant que les paroles défilent.",
                                "On assemble ta voix et la musique : tu gardes ou partages le résultat.",
                            ).forEachIndexed { i, t ->
                                Text("${i + 1}. $t", color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(vertical = 3.dp))
                            }
                        }
                        // Gap before the separate headphone tip.
                        Spacer(Modifier.height(12.dp))
                        // Conseil écouteurs dans une pilule distincte
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(ciel.copy(alpha = 0.10f))
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The headphone tip sits in its own tinted rounded row, so it stands
                            // apart from the numbered list above.
                            Icon(Icons.Rounded.Headphones, null, Modifier.size(20.dp), tint = ciel)
                            Spacer(Modifier.width(10.dp))
                            Text("Mets des écouteurs : sans eux, le micro reprend la musique du haut-parleur.", color = Color.White, fontSize = 12.sp)
                        }
                        Spacer(Modifier.height(12.dp))

                        // If a file was imported, the line names it. For example, importing a file
                        // named song.mp3 shows « song.mp3 » in the sentence. With no import, the
                        // generic mention text is shown instead.
                        MentionLegale(
                            if (importUri.value != null) "Cet instrumental provient de « ${importNom.value} »"
                            else mention
                        )
                    }

                    // ───────────── ÉTAPE 2 : paroles ─────────────
                    EtapeKaraoke.PAROLES -> {
                        // Heading for the lyrics step. At this step the header card is hidden, so
                        // this heading is the first thing in the body.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Rounded.Lyrics, null, Modifier.size(22.dp), tint = ciel)
                            Spacer(Modifier.width(8.dp))
                            Text("Les paroles", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        }
                        Text(
                            "Colle ou écris les paroles : elles défileront pendant ton enregistrement. "
                                + "Elles seront gardées dans tes paroles.",
                            color = texteDoux,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                        // Gap between the helper text and the field.
                        Spacer(Modifier.height(12.dp))
                        // onValueChange keeps only the first 6,000 characters through take(6_000).
                        // A 6,500-character paste is therefore stored as its first 6,000, and the
                        // counter below can never go over 6000. The field has a fixed height of
                        // 320 dp and shows at most 12 lines, scrolling inside itself beyond that.
                        OutlinedTextField(
                            value = paroles.value,
                            onValueChange = { paroles.value = it.take(6_000) },
                            modifier = Modifier.fillMaxWidth().height(320.dp),
                            label = { Text("Paroles") },
                            maxLines = 12,
                            shape = RoundedCornerShape(RayonCarte),
                            colors = champsTexte(),
                        )
                        // Décompte des caractères saisis, limité à 6000.
                        Text(
                            "${paroles.value.length} / 6000",
                            color = texteDoux,
                            fontSize = 11.sp,
                            modifier = Modifier.align(Alignment.End).padding(top = 6.dp, end = 4.dp),
                        )
                    }

                    // ───────────── ÉTAPE 3 : préparation ─────────────
                    EtapeKaraoke.PREPARATION -> {
                        // Passes progression.value, so the card is redrawn each time the
                        // preparation work updates the percentage.
                        Carte { PreparationInstrumentaleContent(progression.value) }
                    }

                    // ───────────── ÉTAPE 4 : prêt ─────────────
                    EtapeKaraoke.PRET -> {
                        // Centers the large mic button, its glow and the text under it.
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            Box(contentAlignment = Alignment.Center) {
                                // A 170 dp radial glow drawn behind the 92 dp button. Both sit in
                                // one centered Box, so the glow is drawn around the button.
                                Box(
                                    Modifier.size(170.dp).background(
                                        Brush.radialGradient(listOf(RougeEnregistrement.copy(alpha = 0.32f), Color.Transparent)),
                                        CircleShape,
                                    ),
                                )
                                // The big mic button makes the same demarrerEnregistrement call,
                                // with the same arguments, as the footer Démarrer button. Either
                                // one starts recording, so any change to that call has to be made
                                // in both places.
                                BoutonRond(Icons.Rounded.Mic, RougeEnregistrement, 92.dp) {
                                    demarrerEnregistrement(
                                        ctx, instru, scope, etape, session, progression, titreSource,
                                        gainVoix, resultat, titreFinal, message, volumeMusique, dureeMs,
                                    )
                                }
                            }
                            // Title and short instructions under the mic button. The bottom
                            // padding of the instructions separates them from the settings card.
                            Text("Prêt à chanter", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Text("Appuie sur le micro : la musique démarre et ta voix s'enregistre.", color = texteDoux, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp, bottom = 16.dp))
                            Carte {
                                // VolumeSliderContent returns a content function that runs right
                                // away, with the music volume holder and the session holder. The
                                // same call appears again during recording.
                                VolumeSliderContent(volumeMusique, session)()
                                // The voice gain set here goes into gainVoix, which is later
                                // passed to both demarrerEnregistrement and terminer.
                                VoixGainContent(gainVoix)
                            }
                            // Gap before the legal line, which shows the plain mention text here
                            // whatever the source.
                            Spacer(Modifier.height(14.dp))
                            MentionLegale(mention)
                        }
                    }

                    // ───────────── ÉTAPE 5 : enregistrement ─────────────
                    EtapeKaraoke.ENREGISTREMENT -> {
                        // Recording screen: a blinking-dot REC tag, the elapsed time, a progress
                        // bar and, when there are lyrics, the lyrics card.
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Red dot followed by the REC tag in the same red, with wide
                                // letter spacing.
                                PointRec()
                                Spacer(Modifier.width(8.dp))
                                Text("REC", color = RougeEnregistrement, fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
                            }
                            // Shows dureeMs.value through formatTemps. The text updates each time
                            // dureeMs is written.
                            Text(formatTemps(dureeMs.value), color = Color.White, fontSize = 44.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(vertical = 4.dp))
                            // The fraction is elapsed time over total, clamped to between 0 and 1.
                            // For example, 90,000 ms out of 180,000 ms fills half the bar, and
                            // 200,000 ms out of 180,000 ms gives 1.11, which is clamped to a full
                            // bar.
                            BarreProgres((dureeMs.value.toFloat() / total).coerceIn(0f, 1f), RougeEnregistrement)
                            // The lyrics card is left out entirely when lignesParoles is empty,
                            // for example when the lyrics step was skipped.
                            if (lignesParoles.isNotEmpty()) {
                                Spacer(Modifier.height(14.dp))
                                // Card holding the line counter and the scrolling lyrics.
                                Carte {
                                    // Counts lines from 1 for display. indexParole 0 with 20 lines
                                    // shows LIGNE 1 / 20.
                                    Text(
                                        "LIGNE ${indexParole + 1} / ${lignesParoles.size}",
                                        color = texteDoux,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    // Receives etatLignes together with the current index, so the
                                    // list can be scrolled to follow the line being sung.
                                    ParolesLignesContent(etatLignes, lignesParoles, indexParole)
                                }
                            }
                            // Gap before the volume card.
                            Spacer(Modifier.height(14.dp))
                            // Only the music volume is adjustable during recording. The voice gain
                            // slider is not shown at this step.
                            Carte {
                                VolumeSliderContent(volumeMusique, session)()
                            }
                        }
                    }

                    // ───────────── ÉTAPE 6 : assemblage ─────────────
                    EtapeKaraoke.MIXAGE -> {
                        // Single card during mixing.
                        Carte {
                            // ProgressionContent returns a content function that runs right away
                            // and reads the shared progression holder.
                            ProgressionContent(progression)()
                        }
                    }

                    // ───────────── ÉTAPE 7 : résultat ─────────────
                    EtapeKaraoke.FIN -> {
                        // Result screen, aligned to the start edge instead of centered like the
                        // PRET and ENREGISTREMENT steps.
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // A 30 dp round badge filled with the ciel color, with a check
                                // mark in the marine color.
                                Box(Modifier.size(30.dp).clip(CircleShape).background(ciel), contentAlignment = Alignment.Center) {
                                    Icon(Icons.Rounded.Check, null, Modifier.size(18.dp), tint = marine)
                                }
                                Spacer(Modifier.width(10.dp))
                                Text("Ton karaoké est prêt", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            }
                            // The title field below keeps only the first 100 characters through
                            // take(100) and stays on one line.
                            Spacer(Modifier.height(14.dp))

                            // Le titre reste modifiable avant d'enregistrer le karaoké.
                            OutlinedTextField(
                                value = titreFinal.value,
                                onValueChange = { titreFinal.value = it.take(100) },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Titre") },
                                shape = RoundedCornerShape(50),
                                colors = champsTexte(),
                                singleLine = true,
                            )

                            // Gap, then the save section label.
                            Spacer(Modifier.height(18.dp))
                            Etiquette("Enregistrer")
                            // margeBas is set to 4 dp here, smaller than the default spacing, so
                            // the progress bar and status lines below sit close to the card.
                            Carte(margeBas = 4.dp) {
                                // The options get the scope, the source title and artist, the
                                // lyrics, the result file and the status holders: occupe,
                                // progression, emplacement, erreurFin and voirPartage. The lines
                                // below read those same holders to show progress, the saved path
                                // and errors.
                                DialogKaraokeOptions(
                                    scope, titreSource, artisteSource, ctx, mention, instru, occupe, erreurFin,
                                    progression, titreFinal, paroles, resultat, emplacement, voirPartage,
                                )(this)
                            }

                            // The bar is shown only while occupe is true. progression is a 0 to
                            // 100 value divided by 100f, so 45 becomes 0.45 of the bar.
                            if (occupe.value) {
                                Spacer(Modifier.height(12.dp))
                                BarreProgres(progression.value / 100f, ciel)
                            }
                            // Shown only after a save has set emplacement. Recommencer resets it
                            // to null.
                            emplacement.value?.let { chemin ->
                                Text("Enregistré dans : $chemin", color = ciel, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
                            }
                            // Save error, shown only while erreurFin is not null. Recommencer also
                            // clears it.
                            erreurFin.value?.let { erreur ->
                                Text(erreur, color = RoseErreur, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
                            }
                            // Gap before the legal mention.
                            Spacer(Modifier.height(14.dp))
                            MentionLegale(mention)
                        }
                    }

                    // ───────────── ÉTAPE 8 : erreur ─────────────
                    EtapeKaraoke.ERREUR -> {
                        // Error step: a single card.
                        Carte {
                            // DialogKaraokeWarning(message) returns a content function run with
                            // the card's receiver. It shows the text from the shared message
                            // holder.
                            DialogKaraokeWarning(message)(this)
                        }
                    }
                }

                // Bottom gap inside the scrolled body, so the last item does not touch the divider
                // when scrolled to the end.
                Spacer(Modifier.height(12.dp))

            }

            // — Pied : actions selon l'étape (fixe, hors du défilement)
            HorizontalDivider(color = Separateur)
            // The footer sits outside the scrolling body, so it is always visible. Weights of 1
            // and 1.3 split the row about 43% to 57%, leaving the forward action wider.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Same step value as the body. Each step draws its own buttons, and PREPARATION,
                // ENREGISTREMENT and MIXAGE have only one.
                when (etape.value) {
                    // First step: leave or move on.
                    EtapeKaraoke.ACCORD -> {
                        // Annuler calls onFermer directly.
                        BoutonAction("Annuler", Icons.Rounded.Close, Modifier.weight(1f), StyleBouton.SECONDAIRE) { onFermer() }
                        // Continuer does not change etape itself. It only asks for the
                        // RECORD_AUDIO permission, and what happens next depends on the callback
                        // registered with that launcher.
                        BoutonAction("Continuer", Icons.AutoMirrored.Rounded.ArrowForward, Modifier.weight(1.3f), StyleBouton.PRINCIPAL) {
                            // The string argument is the Android permission name passed to the
                            // permission launcher.
                            permission.launch(android.Manifest.permission.RECORD_AUDIO)
                        }
                    }

                    // Lyrics step. Going back keeps whatever text is already in paroles.
                    EtapeKaraoke.PAROLES -> {
                        // Retour returns to ACCORD without clearing paroles or the import choice.
                        BoutonAction("Retour", Icons.AutoMirrored.Rounded.ArrowBack, Modifier.weight(1f), StyleBouton.SECONDAIRE) {
                            etape.value = EtapeKaraoke.ACCORD
                        }
                        // Le libellé change selon la présence de paroles :
                        // « Passer » quand on poursuit sans texte.
                        val libelleParoles = if (paroles.value.isBlank()) "Passer" else "Préparer"
                        // Whatever the label says, the button calls preparer with the track, the
                        // player, the import URI and the holders it updates: message, etape,
                        // progression and instru.
                        BoutonAction(libelleParoles, Icons.AutoMirrored.Rounded.ArrowForward, Modifier.weight(1.3f), StyleBouton.PRINCIPAL) {
                            preparer(piste, lecteur, scope, importUri, message, etape, progression, ctx, instru)
                        }
                    }

                    // PREPARATION has no user action.
                    EtapeKaraoke.PREPARATION ->
                        // Bouton désactivé servant d'indicateur pendant la préparation.
                        BoutonAction("Préparation en cours…", Icons.Rounded.GraphicEq, Modifier.weight(1f), StyleBouton.DESACTIVE) { }

                    // Ready step: go back or start.
                    EtapeKaraoke.PRET -> {
                        // Retour leads to PAROLES, so the lyrics can be edited again before
                        // recording.
                        BoutonAction("Retour", Icons.AutoMirrored.Rounded.ArrowBack, Modifier.weight(1f), StyleBouton.SECONDAIRE) {
                            etape.value = EtapeKaraoke.PAROLES
                        }
                        // Makes the same call as the big mic button in the body.
                        BoutonAction("Démarrer", Icons.Rounded.Mic, Modifier.weight(1.3f), StyleBouton.ROUGE) {
                            demarrerEnregistrement(
                                ctx, instru, scope, etape, session, progression, titreSource,
                                gainVoix, resultat, titreFinal, message, volumeMusique, dureeMs,
                            )
                        }
                    }

                    // Recording step: one button that both stops and mixes.
                    EtapeKaraoke.ENREGISTREMENT ->
                        BoutonAction("Arrêter et assembler", Icons.Rounded.Stop, Modifier.weight(1f), StyleBouton.ROUGE) {
                            terminer(scope, etape, session, instru, progression, ctx, titreSource, gainVoix, resultat, titreFinal, message)
                        }

                    // MIXAGE has no user action.
                    EtapeKaraoke.MIXAGE ->
                        // Bouton désactivé servant d'indicateur pendant l'assemblage.
                        BoutonAction("Assemblage en cours…", Icons.Rounded.GraphicEq, Modifier.weight(1f), StyleBouton.DESACTIVE) { }

                    // Result step.
                    EtapeKaraoke.FIN -> {
                        // Les deux actions passent au style désactivé tant
                        // qu'un enregistrement est en cours.
                        BoutonAction(
                            label = "Recommencer",
                            icon = Icons.Rounded.Replay,
                            modifier = Modifier.weight(1f),
                            style = if (occupe.value) StyleBouton.DESACTIVE else StyleBouton.SECONDAIRE,
                        ) {
                            // Clears the saved path and the save error so a new take does not
                            // show the previous "Enregistré dans" line or error. It goes back to
                            // PRET, so the prepared instrumental is reused. resultat and
                            // titreFinal are left as they are.
                            emplacement.value = null
                            // Clearing these two before the step change means the result screen
                            // starts empty for the next take.
                            erreurFin.value = null
                            // Sets the step back to PRET, which keeps the instru that was already
                            // prepared.
                            etape.value = EtapeKaraoke.PRET
                        }
                        // onFermer is passed directly as the click handler, without the session
                        // stop done by the header close button.
                        BoutonAction(
                            label = "Terminer",
                            icon = Icons.Rounded.Check,
                            modifier = Modifier.weight(1f),
                            style = if (occupe.value) StyleBouton.DESACTIVE else StyleBouton.PRINCIPAL,
                            onClick = onFermer,
                        )
                    }

                    // Error step.
                    EtapeKaraoke.ERREUR -> {
                        // Fermer only calls onFermer.
                        BoutonAction("Fermer", Icons.Rounded.Close, Modifier.weight(1f), StyleBouton.SECONDAIRE) {
                            onFermer()
                        }
                        // Réessayer picks its target from instru.value. If an instrumental was
                        // already prepared, it goes to PRET. If instru is null, it goes back to
                        // ACCORD, so the source choice and preparation run again.
                        BoutonAction("Réessayer", Icons.Rounded.Refresh, Modifier.weight(1.3f), StyleBouton.PRINCIPAL) {
                            // Si l'instrumental est déjà prêt, on reprend
                            // directement à l'étape Prêt.
                            etape.value =
                                if (instru.value != null) EtapeKaraoke.PRET
                                else EtapeKaraoke.ACCORD
                        }
                    }
                }
            }
        }
    }
}
