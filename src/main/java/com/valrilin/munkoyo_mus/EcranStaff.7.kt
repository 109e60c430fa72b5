package com.valrilin.munkoyo_mus

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Formulaire « Créer un staff » : nom, image de profil, erreur éventuelle et bouton d'envoi.
@Composable
private fun CreerStaff(onRetour: () -> Unit, onCree: (Staff) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These are kept as MutableState holders, not just delegates, because creer receives them and
    // reads and writes them outside composition.
    val nomState = remember { mutableStateOf("") }
    var nom by nomState
    val emailState = remember { mutableStateOf("") }
    val descriptionState = remember { mutableStateOf("") }
    var description by descriptionState
    val imageUriState = remember { mutableStateOf<Uri?>(null) }
    var imageUri by imageUriState
    val envoiState = remember { mutableStateOf(false) }
    val envoi by envoiState
    val erreurState = remember { mutableStateOf<String?>(null) }
    val erreur by erreurState

    // The picker returns null when the user cancels, so cancelling clears any image already chosen
    // and the preview goes back to the icon.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> imageUri = uri }
    // Keyed on imageUri, so a new pick cancels any decode still running and starts another on the
    // IO dispatcher. The previous preview stays shown until the new one is ready. A null uri gives
    // a null preview.
    val apercu by produceState<ImageBitmap?>(null, imageUri) {
        value = imageUri?.let { withContext(Dispatchers.IO) { chargerApercu(context, it) } }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        EnteteStaff("Créer un staff", onRetour)

        Spacer(Modifier.height(10.dp))

        CarteDouce {
            Text("1. Ton nom d'affichage", color = ciel, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                "C'est le nom que les membres verront. Ton e-mail reste toujours caché.",
                color = texteDoux, fontSize = 12.sp
            )
            Spacer(Modifier.height(10.dp))
            // Input longer than 30 characters is cut, not rejected. For example, pasting 40
            // characters keeps the first 30.
            ChampStaff(nom, { nom = it.take(30) }, "Ton nom d'affichage")
        }

        Spacer(Modifier.height(12.dp))

        CarteDouce {
            Text("2. Image de profil du staff (obligatoire)", color = ciel, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                "L'image est mise à ta taille : on garde le MAX du centre en format carré. " +
                    "Elle s'affiche telle qu'elle, sans rond ni bord imposé.",
                color = texteDoux, fontSize = 12.sp
            )
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // clip comes before background so the white fill gets the rounded corners.
                Box(
                    modifier = Modifier.size(96.dp).clip(RoundedCornerShape(20.dp)).background(Color.White).clickable {
                        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    contentAlignment = Alignment.Center
                ) {
                    // The labels follow the decoded preview, not imageUri. A uri whose preview
                    // comes back null still shows "Aucune image".
                    if (apercu != null) {
                        // The !! is needed because a delegated property cannot be smart-cast. Crop
                        // fills the whole 96dp square.
                        Image(bitmap = apercu!!, contentDescription = "Aperçu", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                    } else {
                        Icon(Icons.Filled.Staff, contentDescription = null, tint = bleuProfond, modifier = Modifier.size(34.dp))
                    }
                }
                Spacer(Modifier.width(14.dp))
                Column {
                    Text(if (apercu != null) "Image prête ✓" else "Aucune image", color = ciel, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        if (apercu != null) "Appuie sur la vignette pour la changer."
                        else "Appuie pour choisir l'image de profil du staff.",
                        color = texteDoux, fontSize = 12.sp
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            Text("3. Ta description — sur quoi t'aimerais aider (facultatif)", color = ciel, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                "Raconte le sujet ou le domaine où tu veux aider les autres. Mets #nomProfil pour faire une annonce, " +
                    "ou @nomProfil[en:fr] pour traduire. Par défaut, les membres te trouveront pour une aide « Gila Molu ».",
                color = texteDoux, fontSize = 12.sp
            )
            Spacer(Modifier.height(10.dp))
            ChampStaff(
                description,
                { description = it },
                "Description du staff (facultatif)"
            )
            Spacer(Modifier.height(10.dp))
            PreviewGuideExemple()
        }

        // Le bandeau d'erreur propose de relancer la création.
        erreur?.let { message ->
            Box(Modifier.padding(top = 8.dp)) {
                // Retry passes the same state holders, so it sends whatever the fields hold at
                // that moment.
                BandeauErreur(message, { creer(scope, context, onCree, envoiState, erreurState, imageUriState, nomState, emailState, descriptionState) })
            }
        }

        Spacer(Modifier.height(18.dp))
        // The button is disabled while envoi is true, so it cannot start a second creation while
        // one is still pending.
        BoutonCiel(
            { creer(scope, context, onCree, envoiState, erreurState, imageUriState, nomState, emailState, descriptionState) },
            Modifier.fillMaxWidth(),
            !envoi
        ) {
            // The spinner only appears during sending. The Spacer after it is always laid out.
            if (envoi) { CircularProgressIndicator(modifier = Modifier.size(18.dp), color = ciel, strokeWidth = 2.dp) }
            Spacer(Modifier.width(8.dp))
            Text(if (envoi) "Création…" else "Créer le staff", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(24.dp))
    }
}
