package com.valrilin.munkoyo_mus

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FileUpload
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Onglet « Ma musique » : recherche, nombre de titres, mini-lecteur et liste des titres du
 * téléphone ; import d'un fichier audio ; appui long = suppression ; le mini-lecteur ouvre le plein écran.
 */
@Composable
fun EcranMaMusique(lecteur: LecteurControleur, onConnexion: () -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val recherche = remember { mutableStateOf("") }
    val cible = remember { mutableStateOf<Piste?>(null) }
    val occupe = remember { mutableStateOf(false) }
    val erreur = remember { mutableStateOf<String?>(null) }
    var plein by remember { mutableStateOf(false) }
    LaunchedEffect(lecteur) { LecteurPartage.lecteur = lecteur }
    // Relue à chaque changement de la bibliothèque (téléchargement, import, suppression).
    val pistes by produceState(emptyList<Piste>(), Bibliotheque.version) {
        value = withContext(Dispatchers.IO) { listerBibliotheque(ctx) }
    }
    val q = recherche.value.trim()
    val filtrees = if (q.isEmpty()) pistes
    else pistes.filter { it.titre.contains(q, ignoreCase = true) || it.artiste?.contains(q, ignoreCase = true) == true }
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { ouvrirImport(ctx, uri, occupe, erreur) }
    }

    if (plein) {
        EcranLecteurComplet(lecteur, LecteurPartage.file.ifEmpty { pistes }, onRetour = { plein = false }, onConnexion = onConnexion, modifier = modifier)
        return
    }
    Column(modifier.fillMaxSize().background(marine)) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(start = 20.dp, end = 8.dp, top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Ma musique", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            if (occupe.value) CircularProgressIndicator(color = ciel, strokeWidth = 2.dp, modifier = Modifier.size(24.dp).padding(end = 4.dp))
            else TextButton(onClick = { importer.launch(arrayOf("audio/*")) }) {
                Icon(Icons.Rounded.FileUpload, null, tint = ciel, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Importer", color = ciel, fontWeight = FontWeight.Bold)
            }
        }
        erreur.value?.let {
            Box(Modifier.padding(horizontal = 16.dp)) { BandeauErreur(it, { erreur.value = null; importer.launch(arrayOf("audio/*")) }) }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            RechercheItem(recherche)
            CompteurTitres(filtrees)
            PanneauLectureItem(lecteur) { plein = true }
            LignePisteItem(filtrees, lecteur, filtrees, cible)
        }
    }

    // Appui long sur un titre : confirmation, puis effacement du fichier et de sa couverture.
    cible.value?.let { piste ->
        AlertDialog(
            onDismissRequest = { cible.value = null },
            containerColor = marineMoyen,
            title = { Text("Supprimer ce titre ?", color = Color.White) },
            text = { Text("« ${piste.titre} » et sa couverture seront effacés de ce téléphone.", color = texteDoux) },
            confirmButton = {
                TextButton(onClick = {
                    cible.value = null
                    scope.launch {
                        val ok = withContext(Dispatchers.IO) { Bibliotheque.supprimer(ctx, piste) }
                        if (ok) { Bibliotheque.rafraichir(); Toaster.montrer("Titre supprimé") }
                        else Toaster.montrer("Suppression impossible")
                    }
                }) { Text("Supprimer", color = RoseErreur, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { cible.value = null }) { Text("Annuler", color = ciel) } },
        )
    }
}

/** Panneau de lecture de la liste : le mini-lecteur du titre en cours, s'il y en a un. */
@Composable
fun PanneauLecture(lecteur: LecteurControleur, onOuvrir: () -> Unit) {
    if (!lecteur.aMedia) return
    Box(Modifier.padding(horizontal = 12.dp)) { MiniCarteLecture(lecteur, onOuvrir) }
}

/** Ligne d'un titre : miniature, titre, artiste, durée. Tap = [onClic], appui long = [onLong]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LignePiste(piste: Piste, estActive: Boolean, joue: Boolean, onClic: () -> Unit, onLong: () -> Unit) {
    val miniature by produceState<ImageBitmap?>(null, piste.couverture) {
        value = piste.couverture?.let { withContext(Dispatchers.IO) { chargerMiniature(it) } }
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp).clip(RoundedCornerShape(16.dp))
            .background(if (estActive) marineClair else Color.Transparent)
            .combinedClickable(onClick = onClic, onLongClick = onLong).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)).background(marineMoyen), contentAlignment = Alignment.Center) {
            val m = miniature
            if (m != null) Image(m, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Icon(Icons.Rounded.MusicNote, null, tint = ciel, modifier = Modifier.size(22.dp))
        }
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(piste.titre, color = if (estActive) ciel else Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(piste.artiste ?: "Artiste inconnu", color = texteDoux, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (joue) Icon(Icons.Rounded.GraphicEq, "En lecture", tint = ciel, modifier = Modifier.padding(end = 8.dp).size(18.dp))
        Text(formatTemps(piste.dureeMs), color = texteDoux, fontSize = 12.sp)
    }
}
