/*
 * Shows, edits and deletes the lyrics of a track inside a full-width dialog. DialogParoles
 * resolves the title and artist, looks up the stored lyrics, and remembers the form and status
 * states that the surface and content read and write. ouvrirFormulaire fills those states before
 * editing. enregistrerParoles sends them to Paroles, then either leaves edit mode or records the
 * error. AffichageParoles shows the found lyrics: it follows the playback position when parserLrc
 * returns lines, and falls back to plain scrolling text when it returns null.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Raises envoi while Paroles.enregistrer runs with the form values and the found lyrics' id, which
 * is null when nothing was found. A null result counts as success: edit mode closes and a
 * notification carrying the entered title is shown. Any other result is a message stored in
 * erreur.
 */
internal suspend fun enregistrerParoles(
    trouvee: Parole?,
    context: Context,
    envoi: MutableState<Boolean>,
    fTitre: MutableState<String>,
    fArtiste: MutableState<String>,
    fTexte: MutableState<String>,
    edition: MutableState<Boolean>,
    erreur: MutableState<String?>
) {
    envoi.value = true
    val err = Paroles.enregistrer(
        fTitre.value,
        fArtiste.value,
        fTexte.value,
        trouvee?.id
    )

    if (err == null) {
        edition.value = false
        Notifs.afficher(context, "Paroles enregistrées", fTitre.value)
    } else {
        erreur.value = err
    }

    // Cleared after both the success and the error outcome, so the save button leaves its progress
    // state either way.
    envoi.value = false
}

/**
 * Deletes by the found lyrics' id, so callers must already hold a non-null Parole.
 */
internal suspend fun supprimerParole(trouvee: Parole) {
    Paroles.supprimer(trouvee.id)
}

@Composable
fun DialogParoles(
    piste: Piste?, lecteur: LecteurControleur, onConnexion: () -> Unit, onFermer: () -> Unit
) {
    val scope    = rememberCoroutineScope()
    val context  = LocalContext.current
    // Track fields take precedence; with a null piste, both title and artist come from the player.
    val titre    = piste?.titre   ?: lecteur.titre
    val artiste  = piste?.artiste ?: lecteur.artiste

    val liste   = Paroles.liste
    // Keying remember on Paroles.liste as well as on title and artist re-runs the search whenever
    // the stored list object changes.
    val parole  = remember(liste, titre, artiste) { Paroles.chercher(titre, artiste) }

    // Form states are remembered here, above the Dialog, so they persist while the dialog content
    // recomposes; edition starts false.
    val edition = remember { mutableStateOf(false) }
    val fTitre  = remember { mutableStateOf("") }
    val fArtiste = remember { mutableStateOf("") }
    val fTexte  = remember { mutableStateOf("") }
    val erreur  = remember { mutableStateOf<String?>(null) }
    val envoi   = remember { mutableStateOf(false) }

    // Turning off usePlatformDefaultWidth lets the surface's fillMaxWidth span the screen instead
    // of the platform dialog width.
    Dialog(onDismissRequest = onFermer,
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        MaterialTheme(colorScheme = schema) {
            DialogParolesSurface(
                parole, lecteur, titre, artiste, scope, onFermer, edition, onConnexion,
                context, fTitre, fArtiste, fTexte, erreur, envoi
            )()
        }
    }
}

// Pré-remplit le formulaire avec les paroles trouvées, sinon avec le titre et l'artiste en cours
internal fun ouvrirFormulaire(
    titre: String, artiste: String,
    fTitre: MutableState<String>, fArtiste: MutableState<String>,
    fTexte: MutableState<String>, erreur: MutableState<String?>,
    edition: MutableState<Boolean>, parole: Parole?,
) {
    fTitre.value   = parole?.titre   ?: titre
    fArtiste.value = parole?.artiste ?: artiste
    fTexte.value   = parole?.texte   ?: ""
    // Clearing erreur keeps an earlier failure message from appearing in the reopened form.
    erreur.value   = null
    edition.value  = true
}

@Composable
internal fun ChampParoles(valeur: String, onChange: (String) -> Unit, libelle: String, lignes: Int = 1) {
    // singleLine applies only when lignes is 1; with lignes = 6 the field is multi-line and at
    // least six lines tall.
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
internal fun AffichageParoles(
    parole: Parole,
    controleur: LecteurControleur,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Parsing runs again only when the text changes; a null result selects the plain-text branch
    // below.
    val liste = remember(parole.texte) { Paroles.parserLrc(parole.texte) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onEdit) { Text("Modifier") }
            TextButton(onClick = onDelete) { Text("Supprimer") }
        }
        if (liste != null) {
            // Dernière ligne déjà atteinte par la lecture
            val actuelle = liste.indexOfLast { it.ms <= controleur.position }.coerceAtLeast(0)
            val etat = rememberLazyListState()
            // Keeps two lines above the current one in view: actuelle 5 scrolls to item 3,
            // actuelle 1 to item 0; the effect restarts only when actuelle changes.
            LaunchedEffect(actuelle) { etat.animateScrollToItem((actuelle - 2).coerceAtLeast(0)) }
            LazyColumn(
                state = etat,
                modifier = Modifier.fillMaxSize(),
            ) {
                // Keys are the row indexes, so they stay unique even when lyric lines repeat.
                items(
                    liste.size,
                    key = AffichageParolesKeyFunction({ i, _ -> i }, liste),
                    contentType = AffichageParolesTypeFunction(liste),
                ) { i -> AffichageParolesItem(liste, actuelle)(this, i) }
            }
        } else {
            // Without timed lines, the raw text is shown in a vertically scrollable column.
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
