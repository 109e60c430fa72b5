package com.valrilin.munkoyo_mus

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Onglet « Explorer » : toutes les playlists publiques ou les miennes, la carte à la une,
 * une ligne par playlist. Ouvrir une playlist montre ses chansons ; la lire passe par
 * Playlists.preparer (téléchargement des manquantes) puis par le lecteur.
 */
@Composable
fun EcranExplorer(lecteur: LecteurControleur?, modifier: Modifier = Modifier) {
    val segment = remember { mutableStateOf(0) }
    val ouverte = remember { mutableStateOf<Playlist?>(null) }
    var creation by remember { mutableStateOf(false) }

    ouverte.value?.let { pl ->
        // La version à jour (après une modification) vient des listes écoutées.
        val aJour = (Playlists.mes + Playlists.publiques).firstOrNull { it.id == pl.id } ?: pl
        VuePlaylist(aJour, lecteur, modifier) { ouverte.value = null }
        return
    }

    val liste = if (segment.value == 0) Playlists.publiques else Playlists.mes
    LazyColumn(modifier.fillMaxSize().background(marine).padding(horizontal = 18.dp)) {
        item {
            Row(Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Explorer", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = { creation = true }) { Icon(Icons.Rounded.Add, "Nouvelle playlist", tint = ciel) }
            }
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(marineMoyen).padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                listOf("Toutes publiques", "Mes playlists").forEachIndexed { i, libelle ->
                    val actif = segment.value == i
                    Box(
                        Modifier.weight(1f).clip(RoundedCornerShape(16.dp))
                            .background(if (actif) ciel else Color.Transparent)
                            .clickable { segment.value = i }.padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center
                    ) { Text(libelle, color = if (actif) marine else texteDoux, fontWeight = FontWeight.Bold, fontSize = 13.sp) }
                }
            }
            Spacer(Modifier.height(18.dp))
        }
        if (segment.value == 1 && !Compte.estConnecte) {
            item {
                Text("Connecte-toi avec Google (onglet Compte) pour voir et créer tes playlists.", color = texteDoux, fontSize = 13.sp)
            }
        } else if (liste.isEmpty()) {
            item { Text("Aucune playlist pour l'instant.", color = texteDoux, fontSize = 13.sp) }
        } else {
            item { EcranExplorerItemContent(liste, ouverte) }
            item { EcranExplorerEnTete(liste, segment)(this) }
            items(
                liste.size,
                key = EcranExplorerItemsKey({ (it as Playlist).id }, liste),
                contentType = EcranExplorerItemsContentType(EcranExplorerItemsKeyNull, liste),
            ) { i -> EcranExplorerItemsContent(liste, lecteur, ouverte)(this, i) }
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
    if (creation) DialogCreerPlaylist { creation = false }
}

/** Une playlist ouverte : ses chansons, la lecture, et pour son auteur la modification et la suppression. */
@Composable
private fun VuePlaylist(pl: Playlist, lecteur: LecteurControleur?, modifier: Modifier, onRetour: () -> Unit) {
    BackHandler { onRetour() }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var preparation by remember { mutableStateOf(false) }
    var edition by remember { mutableStateOf(false) }
    var suppression by remember { mutableStateOf(false) }
    val estAMoi = pl.proprietaireUid == Compte.utilisateur?.uid

    LazyColumn(modifier.fillMaxSize().background(marine).padding(horizontal = 18.dp)) {
        item {
            Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onRetour) { Icon(Icons.Rounded.ArrowBack, "Retour", tint = Color.White) }
                Spacer(Modifier.weight(1f))
                if (estAMoi) {
                    IconButton(onClick = { edition = true }) { Icon(Icons.Rounded.Edit, "Modifier", tint = ciel) }
                    IconButton(onClick = { suppression = true }) { Icon(Icons.Rounded.Delete, "Supprimer", tint = RoseErreur) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                CouvertureCarree(pl.pochette, pl.nom, Modifier.size(110.dp).clip(RoundedCornerShape(18.dp)))
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(pl.nom, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text("par ${pl.proprietaireNom}", color = texteDoux, fontSize = 13.sp)
                    Text("${pl.pistes.size} titre(s) · ${if (pl.publique) "Publique" else "Privée"}", color = texteDoux, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(14.dp))
            Button(
                onClick = {
                    preparation = true
                    scope.launch {
                        // Les téléchargements et l'enregistrement des fichiers se font hors du fil principal.
                        val (pistes, err) = withContext(Dispatchers.IO) { Playlists.preparer(ctx, pl.pistes) }
                        preparation = false
                        if (err != null) Toaster.montrer(err)
                        if (pistes.isNotEmpty()) lecteur?.let { LecteurPartage.jouer(it, pistes, 0) }
                    }
                },
                enabled = !preparation && pl.pistes.isNotEmpty(),
                shape = RoundedCornerShape(20.dp),
                modifier = Modifier.fillMaxWidth().height(50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ciel, contentColor = marine)
            ) {
                Icon(Icons.Rounded.PlayArrow, null)
                Spacer(Modifier.width(6.dp))
                Text(if (preparation) "Préparation des chansons…" else "Lire la playlist", fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(16.dp))
            EnTeteSection("Chansons", pl.pistes.size.toString())
        }
        items(pl.pistes.size) { i -> LigneChansonPlaylist(pl.pistes[i], lecteur) }
        item { Spacer(Modifier.height(24.dp)) }
    }

    if (edition) DialogModifierPlaylist(pl) { edition = false }
    if (suppression) {
        AlertDialog(
            onDismissRequest = { suppression = false },
            containerColor = marineMoyen,
            title = { Text("Supprimer « ${pl.nom} » ?", color = Color.White) },
            text = { Text("La playlist disparaît pour tout le monde.", color = texteDoux) },
            confirmButton = {
                TextButton(onClick = {
                    suppression = false
                    scope.launch {
                        val err = Playlists.supprimer(pl.id)
                        if (err == null) { Toaster.montrer("Playlist supprimée"); onRetour() } else Toaster.montrer(err)
                    }
                }) { Text("Supprimer", color = RoseErreur) }
            },
            dismissButton = { TextButton(onClick = { suppression = false }) { Text("Annuler", color = texteDoux) } }
        )
    }
}

/** Une chanson d'une playlist, avec la pochette locale quand elle existe. */
@Composable
private fun LigneChansonPlaylist(t: PisteListe, lecteur: LecteurControleur?) {
    val ctx = LocalContext.current
    val mini by produceState<ImageBitmap?>(null, t.titre) { value = withContext(Dispatchers.IO) { miniatureTitrePlaylist(ctx, t) } }
    val joue = lecteur?.aMedia == true && nettoyerTitre(t.titre) == lecteur.titre
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(marineClair), contentAlignment = Alignment.Center) {
            mini?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                ?: Icon(Icons.Rounded.MusicNote, null, tint = texteDoux)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(t.titre, color = if (joue) ciel else Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (t.artiste.isNotBlank()) Text(t.artiste, color = texteDoux, fontSize = 12.sp, maxLines = 1)
        }
        if (joue) Icon(Icons.Rounded.GraphicEq, "En lecture", tint = ciel)
    }
}

/** Carte « à la une » : grande pochette, nom, auteur et nombre de titres. */
@Composable
fun CarteALaUne(pl: Playlist, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(190.dp).clip(RoundedCornerShape(26.dp))
            .background(Brush.linearGradient(listOf(cielFonce, bleuProfond, marineMoyen)))
            .clickable(onClick = onClick)
    ) {
        if (pl.pochette.isNotBlank()) CouvertureCarree(pl.pochette, pl.nom, Modifier.fillMaxSize())
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, marine.copy(alpha = 0.9f)))))
        Column(Modifier.align(Alignment.BottomStart).padding(18.dp)) {
            Text("À LA UNE", color = ciel, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(pl.nom, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${pl.proprietaireNom} · ${pl.pistes.size} titre(s)", color = texteDoux, fontSize = 12.sp)
        }
    }
}

/** Ligne d'une playlist ; [surLePlayer] la marque quand une de ses chansons joue. */
@Composable
fun LigneListePlaylist(pl: Playlist, surLePlayer: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp).clip(RoundedCornerShape(18.dp))
            .background(if (surLePlayer) marineClair else marineMoyen)
            .border(1.dp, if (surLePlayer) ciel else Color.Transparent, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CouvertureCarree(pl.pochette, pl.nom, Modifier.size(54.dp).clip(RoundedCornerShape(12.dp)))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(pl.nom, color = if (surLePlayer) ciel else Color.White, fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${pl.proprietaireNom} · ${pl.pistes.size} titre(s)", color = texteDoux, fontSize = 12.sp, maxLines = 1)
        }
        if (surLePlayer) Icon(Icons.Rounded.GraphicEq, "En lecture", tint = ciel)
        else Icon(if (pl.publique) Icons.Rounded.Public else Icons.Rounded.Lock, if (pl.publique) "Publique" else "Privée", tint = texteDoux, modifier = Modifier.size(18.dp))
    }
}

/** Titre de section à gauche, information (nombre) à droite. */
@Composable
fun EnTeteSection(titre: String, info: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(titre, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Text(info, color = texteDoux, fontSize = 12.sp)
    }
}

/** Image en ligne (pochette de playlist) remplissant [modifier] ; sans image, une icône. */
@Composable
fun CouvertureCarree(url: String, description: String, modifier: Modifier) {
    val image by produceState<ImageBitmap?>(null, url) {
        value = if (url.isBlank()) null else withContext(Dispatchers.IO) {
            // Un fichier du stockage se relit par un lien lisible si l'URL publique ne répond pas.
            PhotoCache.charger(url) ?: Stockage.lienLisible(url)?.let { PhotoCache.charger(it) }
        }
    }
    Box(modifier.background(marineClair), contentAlignment = Alignment.Center) {
        image?.let { Image(it, description, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            ?: Icon(Icons.Rounded.QueueMusic, description, tint = texteDoux)
    }
}

/** Vignette de la pochette : l'image choisie sur le téléphone, sinon la pochette en ligne. */
@Composable
fun MosaiquePochette(pochetteUrl: String, imageUri: Uri?, taille: Dp) {
    val ctx = LocalContext.current
    val choisie by produceState<ImageBitmap?>(null, imageUri) {
        value = imageUri?.let { withContext(Dispatchers.IO) { chargerApercuBitmap(ctx, it) } }
    }
    val forme = Modifier.size(taille).clip(RoundedCornerShape(8.dp))
    choisie?.let { Image(it, "Image choisie", forme, contentScale = ContentScale.Crop) }
        ?: CouvertureCarree(pochetteUrl, "Pochette", forme)
}
