/*
 * Renders the lyrics dialog body: a header row, then exactly one of three bodies, checked in this
 * order: a sign-in prompt when Compte.estConnecte is false, the edit form when edition is true,
 * otherwise the lyrics view or an empty state. All form text, the error message and the sending
 * flag live in MutableState objects supplied by the caller, so they outlive this class's instances
 * and drive recomposition when changed. Save and delete run as coroutines in the given scope, not
 * on the composition itself.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Contenu du dialogue des paroles : en-tête, puis connexion, formulaire d'édition,
 * affichage des paroles ou état vide selon l'état.
 */
internal class DialogParolesContent(
    private val parole: Parole?,
    private val controleur: LecteurControleur,
    private val titre: String,
    private val artiste: String,
    private val scope: CoroutineScope,
    private val onFermer: () -> Unit,
    private val edition: MutableState<Boolean>,
    private val onConnexion: () -> Unit,
    private val context: Context,
    private val fTitre: MutableState<String>,
    private val fArtiste: MutableState<String>,
    private val fTexte: MutableState<String>,
    private val erreur: MutableState<String?>,
    private val envoi: MutableState<Boolean>
) {
    /**
     * Declared as a composable invoke operator, so an instance is called like a function, e.g.
     * DialogParolesContent(...)(); reading edition.value, envoi.value and erreur.value here makes
     * Compose recompose this body when they change.
     */
    @Composable
    operator fun invoke() {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 18.dp)
        ) {
            // Barre de titre : fermer / retour, titre de la chanson
            Row(Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                // The close button doubles as back: in edit mode it only sets edition to false,
                // leaving fTitre, fArtiste and fTexte as typed, and only outside edit mode does it
                // call onFermer.
                IconButton(onClick = { if (edition.value) edition.value = false else onFermer() }) {
                    Text("✕", color = Color.White, fontSize = 24.sp)
                }
                // weight(1f) gives this column the width left after the icon button, so a long
                // song title is cut to one line with an ellipsis instead of pushing the row.
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text(
                        if (edition.value) "Ajouter des paroles" else "Paroles",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black
                    )
                    Text(titre, color = texteDoux, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }

            // Si non connecté : message + bouton de connexion.
            if (!Compte.estConnecte) {
                Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        "Connecte-toi avec Google pour retrouver et enregistrer tes paroles.",
                        color = Color.White, textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(16.dp))
                    // onFermer runs before onConnexion, so the dialog is closed before the sign-in
                    // action starts.
                    Button(
                        onClick = { onFermer(); onConnexion() },
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ciel, contentColor = marine)
                    ) { Text("Se connecter avec Google", fontWeight = FontWeight.Black) }
                }
                // Leaves the outer Column lambda, so nothing below is composed while signed out;
                // this check comes first, so a true edition flag still shows only the sign-in
                // prompt.
                return@Column
            }

            // Mode édition : formulaire d'ajout / modification
            if (edition.value) {
                Column(Modifier.fillMaxSize().padding(top = 10.dp)) {
                    // weight(1f) lets the scrolling fields take only the height left over, keeping
                    // the save button below always on screen however long the lyrics are.
                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(end = 2.dp)
                    ) {
                        Text(
                            "Tes paroles restent privées : elles ne sont visibles que par toi, sur tes appareils. Ajoute uniquement des paroles que tu as écrites ou dont tu as le droit de te servir.",
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(marineMoyen).padding(12.dp),
                            color = texteDoux, fontSize = 12.sp
                        )
                        Spacer(Modifier.height(12.dp))
                        // Each field truncates its input rather than rejecting it: pasting 150
                        // characters into the title keeps the first 120; the artist is capped at
                        // 100 and the lyrics at 20000.
                        ChampParoles(fTitre.value, { fTitre.value = it.take(120) }, "Titre de la chanson")
                        Spacer(Modifier.height(10.dp))
                        ChampParoles(fArtiste.value, { fArtiste.value = it.take(100) }, "Artiste")
                        Spacer(Modifier.height(10.dp))
                        ChampParoles(
                            fTexte.value, { fTexte.value = it.take(20000) }, "Paroles",
                            lignes = 8
                        )
                        Text(
                            "Astuce : au format « [01:23.45] ligne », les paroles défilent en rythme avec la musique.",
                            color = texteDoux, fontSize = 11.sp,
                            modifier = Modifier.padding(top = 8.dp, start = 4.dp)
                        )
                        // The banner appears only while erreur holds a message; dismissing it sets
                        // erreur back to null, which removes it on the next recomposition.
                        erreur.value?.let { Box(Modifier.padding(top = 8.dp)) { BandeauErreur(it, { erreur.value = null }) } }
                    }
                    Spacer(Modifier.height(10.dp))
                    // The button is disabled and its label changes while envoi is true, so a
                    // second tap cannot launch another save while it stays set; enregistrerParoles
                    // receives every state object and the current parole, which may be null.
                    Button(
                        onClick = { scope.launch { enregistrerParoles(parole, context, envoi, fTitre, fArtiste, fTexte, edition, erreur) } },
                        enabled = !envoi.value,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ciel, contentColor = marine,
                            disabledContainerColor = Color.White.copy(alpha = .1f),
                            disabledContentColor = Color.White.copy(alpha = .4f)
                        )
                    ) { Text(if (envoi.value) "Enregistrement…" else "Enregistrer", fontWeight = FontWeight.Black) }
                    Spacer(Modifier.height(16.dp))
                }
                return@Column
            }

            // Mode lecture : affichage des paroles / état vide / erreur
            if (parole != null) {
                // Edit reopens the form with the displayed entry passed to ouvrirFormulaire, while
                // delete launches supprimerParole for that entry in the scope.
                AffichageParoles(parole, controleur, onEdit = { ouvrirFormulaire(titre, artiste, fTitre, fArtiste, fTexte, erreur, edition, parole) }, onDelete = { scope.launch { supprimerParole(parole) } })
            } else {
                Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        "Aucune parole trouvée pour « $titre » dans ta bibliothèque.",
                        color = Color.White, textAlign = TextAlign.Center
                    )
                    // Unlike the form's banner, this one takes its message from Paroles.erreur,
                    // and its action calls Paroles.demarrer() instead of clearing the message.
                    Paroles.erreur?.let {
                        Box(Modifier.padding(top = 8.dp)) { BandeauErreur(it, { Paroles.demarrer() }) }
                    }
                    Spacer(Modifier.height(16.dp))
                    // Same call as the edit action in the lyrics view, but with null in place of
                    // an existing entry, along with this dialog's titre and artiste.
                    Button(
                        onClick = { ouvrirFormulaire(titre, artiste, fTitre, fArtiste, fTexte, erreur, edition, null) },
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ciel, contentColor = marine)
                    ) { Text("+ Ajouter", fontWeight = FontWeight.Black) }
                }
            }
        }
    }
}
