/*
 * Builds the body of the "edit playlist" dialog from state holders passed in by the caller. Each
 * control writes straight into its own MutableState, so the caller can read nom, publique,
 * imageUri and choisis when the user saves. The image row only opens the photo picker, limited to
 * images. The song section lists every local track with a toggle that adds or removes that track's
 * id in choisis.
 */
package com.valrilin.munkoyo_mus

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Contenu du Dialog "Modifier la playlist" (changer nom/visibilité/image, gérer les chansons).
@Composable
internal fun ColumnScope.DialogModifierPlaylistContent(
    choisirImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    nom: MutableState<String>,
    publique: MutableState<Boolean>,
    imageUri: MutableState<Uri?>,
    playlist: Playlist,
    choisis: MutableState<Set<String>>,
    locales: State<List<Piste>>,
) {
    // The name is cut to its first 60 characters on every change, so pasting an 80-character name
    // keeps only the first 60.
    ChampNomPlaylist(nom = nom.value, onChange = { nom.value = it.take(60) })
    Spacer(Modifier.height(12.dp))
    LigneStatutPlaylist(publique = publique.value, onChange = { publique.value = it })
    Spacer(Modifier.height(12.dp))
    // A non-null imageUri means a new image is waiting to be saved; null means the current cover
    // stays.
    val imageLibelle = if (imageUri.value != null) "Nouvelle image choisie" else "Changer l'image (facultatif)"
    LigneImagePlaylist(
        libelle = imageLibelle,
        onChoisir = { choisirImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
    ) {
        MosaiquePochette(
            pochetteUrl = playlist.pochette,
            imageUri = imageUri.value,
            taille = 34.dp,
        )
    }
    Spacer(Modifier.height(20.dp))
    // The counter is the size of choisis, not a count of the checked rows drawn below.
    EnTeteSection("Chansons de ton téléphone", "${choisis.value.size} choisie(s)")
    // This message appears only when there are no local tracks, and the loop below then draws
    // nothing.
    if (locales.value.isEmpty()) {
        Text(
            "Aucune chanson sur ton téléphone.",
            color = texteDoux,
            fontSize = 12.sp,
            modifier = Modifier.padding(start = 4.dp),
        )
    }
    locales.value.forEach { piste ->
        val coche = piste.id in choisis.value
        // coche is read when the row is composed, and it decides whether a tap removes or adds the
        // id.
        LigneChansonChoix(piste.titre, coche) {
            // A new Set is assigned rather than changed in place, so the state sees the change;
            // with {a}, tapping unchecked b gives {a, b}.
            choisis.value =
                if (coche) choisis.value - piste.id else choisis.value + piste.id
        }
    }
}
