package com.valrilin.munkoyo_mus

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file shows part 16 of 19 of the file-level members of EcranStaff.kt. This part holds the
// state helpers for the shared-song card, the coroutine routines that fetch and play a shared
// song, and the round glass button composable. Members declared in other parts that this code uses:
//   suspend fun trouverPiste(ctx: Context, titre: String): Piste?
//   private fun carteChansonStaffLambda212(etat: MutableState<String>, valeur: String)
//   private fun carteChansonStaffLambda215(erreur: MutableState<String?>, valeur: String?)
private fun carteChansonStaffLambda211(etat: MutableState<String>) = etat.value
private fun carteChansonStaffLambda214(etat: MutableState<String>) = etat.value
private fun carteChansonStaffLambda217(etat: MutableState<Boolean>) = etat.value
private fun carteChansonStaffLambda218(etat: MutableState<Boolean>, valeur: Boolean) { etat.value = valeur }

/** S’assure que la chanson partagée existe en local (déjà présente, ou téléchargée) ;
 *  met à jour la bibliothèque si nécessaire. Renvoie null si OK, sinon un message d’erreur. */
private suspend fun carteChansonStaffAssurerLocale(
    context: Context, nomFichier: String, partagee: ChansonPartagee
): String? {
    // Déjà présente en local ? (par nom de fichier)
    if (trouverPiste(context, nomFichier) != null) return null

    // A blank audio URL falls back to the video identifier; if that is also blank, a message is
    // returned and nothing is downloaded.
    val erreur = if (partagee.audioUrl.isBlank()) {
        // Ancien lien : téléchargement par identifiant vidéo
        val vid = partagee.videoId
        if (vid.isNullOrBlank()) "Cette chanson n'a pas de fichier partagé. Demande à la personne de la renvoyer."
        else TelechargementLocal.telecharger(context, vid)
    } else {
        // Lien direct vers le fichier audio
        TelechargementDirect.telecharger(context, partagee.audioUrl, partagee.titre, partagee.artiste)
    }
    // The library is refreshed only when the file is present (error is null), including after a
    // download.
    if (erreur == null) Bibliotheque.rafraichir()
    return erreur
}

/** 1) Téléchargement si nécessaire, puis lecture. */
private fun carteChansonStaffEcouter(
    controleur: LecteurControleur?,
    scope: CoroutineScope,
    context: Context,
    nomFichier: String,
    etat: MutableState<String>,
    erreur: MutableState<String?>,
    partagee: ChansonPartagee
) {
    // Without a player controller the tap does nothing: no busy state, no download.
    if (controleur == null) return
    scope.launch {
        carteChansonStaffLambda212(etat, "cours")
        // Clear any earlier error so a retry starts clean.
        carteChansonStaffLambda215(erreur, null)
        val err = carteChansonStaffAssurerLocale(context, nomFichier, partagee)
        if (err != null) {
            carteChansonStaffLambda212(etat, "")
            carteChansonStaffLambda215(erreur, err)
            return@launch
        }
        // The helper reports only an error, not the track, so the file is looked up again by name
        // before playing; a miss here means the download succeeded but no matching track was
        // found.
        val piste = trouverPiste(context, nomFichier)
        // The busy state is cleared before either outcome, so the card never stays in "cours".
        carteChansonStaffLambda212(etat, "")
        if (piste == null) carteChansonStaffLambda215(erreur, "Chanson introuvable après téléchargement.")
        else controleur.jouerListe(listOf(piste), 0)
    }
}

/** 2) Téléchargement seul, sans lecture. */
private fun carteChansonStaffTelechargerSeul(
    scope: CoroutineScope,
    etat: MutableState<String>,
    erreur: MutableState<String?>,
    context: Context,
    nomFichier: String,
    partagee: ChansonPartagee
) {
    scope.launch {
        carteChansonStaffLambda212(etat, "cours")
        carteChansonStaffLambda215(erreur, null)
        val err = carteChansonStaffAssurerLocale(context, nomFichier, partagee)
        // The busy state is cleared whether the download failed or not; success only shows a
        // toast, without playing.
        carteChansonStaffLambda212(etat, "")
        if (err != null) carteChansonStaffLambda215(erreur, err)
        else Toaster.montrer("Ajoutée à Ma musique")
    }
}

// Bouton rond translucide ; atténué et non cliquable quand inactif.
@Composable
private fun BoutonVerre(
    icone: ImageVector,
    description: String,
    taille: Dp,
    actif: Boolean = true,
    onClick: () -> Unit
) {
    // Clipping comes before the background and click modifiers so both follow the circle.
    Box(
        modifier = Modifier
            .size(taille)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = if (actif) 0.16f else 0.07f))
            .border(1.dp, Color.White.copy(alpha = if (actif) 0.25f else 0.1f), CircleShape)
            .clickable(enabled = actif, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The icon is half the button size, e.g. 48 dp gives a 24 dp icon.
        Icon(icone, description, modifier = Modifier.size(taille * 0.5f),
            tint = Color.White.copy(alpha = if (actif) 1f else 0.4f))
    }
}
