package com.valrilin.munkoyo_mus

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Chansons du téléphone, relues quand la bibliothèque change. */
@Composable
private fun chansonsLocales(): State<List<Piste>> {
    val ctx = LocalContext.current
    return produceState(emptyList(), Bibliotheque.version) { value = withContext(Dispatchers.IO) { chargerLocales(ctx) } }
}

/** Cadre commun des fenêtres de playlist : titre, contenu défilant, erreur, Annuler / action. */
@Composable
private fun CadrePlaylist(
    titre: String, action: String, occupe: Boolean, erreur: String?,
    onAction: () -> Unit, onFermer: () -> Unit,
    entete: @Composable () -> Unit = {},
    bouton: @Composable RowScope.() -> Unit = { Text(if (occupe) "Patiente…" else action, fontWeight = FontWeight.Bold) },
    contenu: @Composable ColumnScope.() -> Unit,
) {
    Dialog(onDismissRequest = { if (!occupe) onFermer() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            Modifier.fillMaxWidth().fillMaxHeight(0.9f).imePadding().padding(horizontal = 14.dp),
            shape = RoundedCornerShape(30.dp), color = marine
        ) {
            Column(Modifier.padding(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    entete()
                    Text(titre, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(16.dp))
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), content = contenu)
                erreur?.let { Text(it, color = RoseErreur, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
                Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onFermer, enabled = !occupe) { Text("Annuler", color = texteDoux) }
                    Spacer(Modifier.weight(1f))
                    Button(
                        onClick = onAction, enabled = !occupe, shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ciel, contentColor = marine),
                        content = bouton,
                    )
                }
            }
        }
    }
}

/** Crée une playlist : nom, publique ou non, image facultative, chansons du téléphone. */
@Composable
fun DialogCreerPlaylist(onFermer: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val nom = remember { mutableStateOf("") }
    val publique = remember { mutableStateOf(false) }
    val imageUri = remember { mutableStateOf<Uri?>(null) }
    val choisis = remember { mutableStateOf(emptySet<String>()) }
    val occupe = remember { mutableStateOf(false) }
    val erreur = remember { mutableStateOf<String?>(null) }
    val locales = chansonsLocales()
    val choisirImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { u -> if (u != null) imageUri.value = u }

    CadrePlaylist(
        "Nouvelle playlist", "Créer", occupe.value, erreur.value,
        onAction = { scope.launch { creerPlaylist(ctx, onFermer, occupe, erreur, imageUri, locales, choisis, nom, publique) } },
        onFermer = onFermer,
    ) {
        ChampNomPlaylist(nom = nom.value, onChange = { nom.value = it.take(60) })
        Spacer(Modifier.height(12.dp))
        LigneStatutPlaylist(publique = publique.value, onChange = { publique.value = it })
        Spacer(Modifier.height(12.dp))
        LigneImagePlaylist(
            libelle = if (imageUri.value != null) "Image choisie" else "Ajouter une image (facultatif)",
            onChoisir = { choisirImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
        ) { ImageIconePlaylist(imageUri) }
        Spacer(Modifier.height(20.dp))
        EnTeteSection("Chansons de ton téléphone", "${choisis.value.size} choisie(s)")
        if (locales.value.isEmpty()) Text("Aucune chanson sur ton téléphone.", color = texteDoux, fontSize = 12.sp)
        locales.value.forEach { piste ->
            val coche = piste.id in choisis.value
            LigneChansonChoix(piste.titre, coche) { choisis.value = if (coche) choisis.value - piste.id else choisis.value + piste.id }
        }
    }
}

/** Modifie une de mes playlists ; les chansons déjà dedans arrivent cochées. */
@Composable
fun DialogModifierPlaylist(playlist: Playlist, onFermer: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val nom = remember { mutableStateOf(playlist.nom) }
    val publique = remember { mutableStateOf(playlist.publique) }
    val imageUri = remember { mutableStateOf<Uri?>(null) }
    val choisis = remember { mutableStateOf(emptySet<String>()) }
    val occupe = remember { mutableStateOf(false) }
    val erreur = remember { mutableStateOf<String?>(null) }
    val locales = chansonsLocales()
    val choisirImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { u -> if (u != null) imageUri.value = u }
    val initialise = remember { mutableStateOf(false) }
    LaunchedEffect(locales.value) {
        if (!initialise.value && locales.value.isNotEmpty()) {
            val titres = playlist.pistes.map { nettoyerTitre(it.titre) }.toSet()
            choisis.value = locales.value.filter { nettoyerTitre(it.titre) in titres }.map { it.id }.toSet()
            initialise.value = true
        }
    }

    CadrePlaylist(
        "Modifier la playlist", "Enregistrer", occupe.value, erreur.value,
        onAction = { scope.launch { sauverPlaylist(playlist, ctx, onFermer, occupe, erreur, imageUri, locales, choisis, nom, publique) } },
        onFermer = onFermer,
        entete = {
            Box(
                Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)).background(marineMoyen)
                    .clickable { choisirImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                contentAlignment = Alignment.Center
            ) { ImageModifierPlaylist(playlist, imageUri) }
            Spacer(Modifier.width(12.dp))
        },
        bouton = { EnregistrerButtonContent(occupe)(this) },
    ) {
        DialogModifierPlaylistContent(choisirImage, nom, publique, imageUri, playlist, choisis, locales)
    }
}

/** Depuis le lecteur : ajoute le titre en cours aux playlists cochées parmi les miennes. */
@Composable
fun DialogAjouterPlaylistsMultiple(piste: Piste?, lecteur: LecteurControleur, onFermer: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val occupe = remember { mutableStateOf(false) }
    val choisis = remember { mutableStateOf(emptySet<String>()) }
    val titre = piste?.titre ?: lecteur.titre
    val artiste = piste?.artiste ?: lecteur.artiste
    val erreur = when {
        !Compte.estConnecte -> "Connecte-toi avec Google pour utiliser les playlists."
        titre.isBlank() -> "Aucune chanson en lecture."
        else -> null
    }
    CadrePlaylist(
        "Ajouter aux playlists", "Ajouter", occupe.value, erreur,
        onAction = {
            if (erreur == null && choisis.value.isNotEmpty()) scope.launch {
                ajouterAuxPlaylists(piste, ctx, titre, artiste, Playlists.mes, onFermer, occupe, choisis)
            }
        },
        onFermer = onFermer,
    ) {
        Text(titre, color = ciel, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        EnTeteSection("Mes playlists", "${choisis.value.size} cochée(s)")
        if (Playlists.mes.isEmpty()) Text("Tu n'as pas encore de playlist : crée-la dans Explorer.", color = texteDoux, fontSize = 12.sp)
        Playlists.mes.forEach { pl ->
            val coche = pl.id in choisis.value
            LigneChansonChoix(pl.nom, coche) { choisis.value = if (coche) choisis.value - pl.id else choisis.value + pl.id }
        }
    }
}

@Composable
fun ChampNomPlaylist(nom: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = nom, onValueChange = onChange, label = { Text("Nom de la playlist") }, singleLine = true,
        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp),
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = ciel, focusedBorderColor = ciel, focusedLabelColor = ciel,
            unfocusedBorderColor = Color.White.copy(alpha = 0.18f),
            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
        )
    )
}

@Composable
fun LigneStatutPlaylist(publique: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(marineMoyen).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(if (publique) Icons.Rounded.Public else Icons.Rounded.Lock, null, tint = if (publique) ciel else texteDoux)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(if (publique) "Publique" else "Privée", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Text(if (publique) "Tout le monde la voit dans Explorer." else "Toi seul la vois.", color = texteDoux, fontSize = 12.sp)
        }
        Switch(
            checked = publique, onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedThumbColor = marine, checkedTrackColor = ciel)
        )
    }
}

@Composable
fun LigneImagePlaylist(libelle: String, onChoisir: () -> Unit, apercu: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(marineMoyen)
            .clickable(onClick = onChoisir).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) { apercu() }
        Spacer(Modifier.width(12.dp))
        Text(libelle, color = Color.White, fontSize = 14.sp)
    }
}

@Composable
fun LigneChansonChoix(titre: String, coche: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked = coche, onCheckedChange = { onClick() },
            colors = CheckboxDefaults.colors(checkedColor = ciel, checkmarkColor = marine, uncheckedColor = texteDoux)
        )
        Text(titre, color = if (coche) Color.White else texteDoux, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
