package com.valrilin.munkoyo_mus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun DialogParoles(
    piste: Piste?, lecteur: LecteurControleur, onConnexion: () -> Unit, onFermer: () -> Unit
) {
    val scope    = rememberCoroutineScope()
    val context  = LocalContext.current
    // A null piste falls back to whatever the player is currently playing.
    val titre    = piste?.titre   ?: lecteur.titre
    val artiste  = piste?.artiste ?: lecteur.artiste

    val liste   = Paroles.liste
    // Keying on Paroles.liste reruns the lookup when that list changes, not just when the track
    // does.
    val parole  = remember(liste, titre, artiste) { Paroles.chercher(titre, artiste) }

    // The form state lives here, outside the editor, so entered text survives recompositions and
    // switches between branches.
    val edition = remember { mutableStateOf(false) }
    val fTitre  = remember { mutableStateOf("") }
    val fArtiste = remember { mutableStateOf("") }
    val fTexte  = remember { mutableStateOf("") }
    val erreur  = remember { mutableStateOf<String?>(null) }
    val envoi   = remember { mutableStateOf(false) }

    Dialog(onDismissRequest = onFermer,
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        MaterialTheme(colorScheme = schema) {
            Surface(Modifier.fillMaxSize(), color = Noir) {
                when {
                    // The editor is checked first, so it stays open even if a match or the loading
                    // state would otherwise take over.
                    edition.value -> EditeurParoles(
                        scope = scope,
                        parole = parole,
                        titre = fTitre,
                        artiste = fArtiste,
                        texte = fTexte,
                        erreur = erreur,
                        envoi = envoi,
                        titreOriginal = titre,
                        artisteOriginal = artiste,
                        onAnnuler = { if (parole != null) edition.value = false else onFermer() },
                        onEnregistre = {
                            Paroles.enregistrer(it)
                            edition.value = false
                            erreur.value = null
                        },
                    )

                    parole != null -> AffichageParoles(
                        parole = parole,
                        controleur = lecteur,
                        onConnexion = onConnexion,
                        onFermer = onFermer,
                    )

                    // The spinner appears only while no match is found; lyrics that are already
                    // known show even during loading.
                    Paroles.chargement -> Column(
                        Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        CircularProgressIndicator(color = Orange)
                        Spacer(Modifier.height(14.dp))
                        Text(
                            "Chargement des paroles...",
                            color = GrisTexte,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(horizontal = 32.dp),
                        )
                    }

                    else -> Column(
                        Modifier
                            .fillMaxSize()
                            .padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text(
                            "Paroles introuvables.",
                            color = Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Paroles.com est temporairement indisponible.",
                            color = GrisTexte,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(18.dp))
                        TextButton(
                            onClick = {
                                ouvrirFormulaire(titre, artiste, fTitre, fArtiste, fTexte, erreur, edition, parole)
                            },
                        ) { Text("Saisir manuellement") }
                        TextButton(onClick = onConnexion) {
                            Text("Paramètres chansons et paroles")
                        }
                        TextButton(onClick = onFermer) { Text("Fermer") }
                    }
                }
            }
        }
    }
}

// Pré-remplit le formulaire avec les paroles trouvées, sinon avec le titre et l'artiste en cours
private fun ouvrirFormulaire(
    titre: String, artiste: String,
    fTitre: MutableState<String>, fArtiste: MutableState<String>,
    fTexte: MutableState<String>, erreur: MutableState<String?>,
    edition: MutableState<Boolean>, parole: Parole?,
) {
    fTitre.value   = parole?.titre   ?: titre
    fArtiste.value = parole?.artiste ?: artiste
    fTexte.value   = parole?.texte   ?: ""
    erreur.value   = null
    edition.value  = true
}

@Composable
private fun ChampParoles(valeur: String, onChange: (String) -> Unit, libelle: String, lignes: Int = 1) {
    OutlinedTextField(
        value = valeur,
        onValueChange = onChange,
        label = { Text(libelle) },
        singleLine = lignes == 1,
        minLines = lignes,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = Ciel,
            focusedBorderColor = Ciel,
            unfocusedBorderColor = Color.White.copy(alpha = 0.18f),
            focusedLabelColor = Ciel,
        ),
    )
}

@Composable
private fun AffichageParoles(
    parole: Parole,
    controleur: LecteurControleur,
    onConnexion: () -> Unit,
    onFermer: () -> Unit,
) {
    // A null result means the text has no usable LRC timing, and it is then shown as a plain
    // scrolling block.
    val liste = remember(parole.texte) { Paroles.parserLrc(parole.texte) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onConnexion) { Text("Paramètres") }
            TextButton(onClick = onFermer) { Text("Fermer") }
        }
        if (liste != null) {
            // Dernière ligne déjà atteinte par la lecture
            val actuelle = liste.indexOfLast { it.ms <= controleur.position }.coerceAtLeast(0)
            val etat = rememberLazyListState()
            LaunchedEffect(actuelle) { etat.animateScrollToItem((actuelle - 2).coerceAtLeast(0)) }
            LazyColumn(
                state = etat,
                modifier = Modifier.fillMaxSize(),
            ) {
                itemsIndexed(liste) { i, w ->
                    val proche = kotlin.math.abs(i - actuelle) == 1
                    Text(
                        text = w.texte,
                        fontSize  = if (i == actuelle) 28.sp else if (proche) 19.sp else 16.sp,
                        color     = if (i == actuelle) Orange else if (proche) Color.White else GrisTexte,
                        fontWeight = if (i == actuelle) FontWeight.Bold else FontWeight.Medium,
                        modifier  = Modifier.padding(vertical = if (i == actuelle) 10.dp else 5.dp),
                    )
                }
            }
        } else {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(parole.texte, color = Color.White, fontSize = 17.sp,
                    lineHeight = 26.sp,
                    modifier = Modifier.padding(bottom = 24.dp))
            }
        }
    }
}
