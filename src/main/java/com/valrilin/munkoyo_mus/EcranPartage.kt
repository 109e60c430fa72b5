/*
 * Shows a Compose dialog that shares a song into a staff where the user holds an admin role,
 * falling back to the player's current title when no track was clicked. Eligible staffs appear as
 * single-choice rows built by LigneStaff, alongside a comment field capped at 500 characters. On
 * send, a coroutine reuses a recorded audio URL or copies the local URI into the cache with copier
 * and uploads it, then posts a message carrying a ChansonPartagee. The local state values enCours,
 * etape, erreur and envoye decide which title, body and buttons the dialog shows, and after a
 * successful send only the OK button remains.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Une ligne "staff" sélectionnable dans le partage. */
@Composable
fun LigneStaff(s: StaffAvecRole, selected: Boolean, onClick: () -> Unit) {
    // Clip comes before background so the tint follows the rounded shape; the border is added
    // through let only when selected, so unselected rows carry no border modifier at all.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(if (selected) ciel.copy(alpha = 0.16f) else marineMoyen)
            .let { if (selected) it.border(2.dp, ciel, RoundedCornerShape(18.dp)) else it }
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarStaff(s.staff.image, s.staff.nom, 46.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the name column all remaining width, which pushes the selection circle
        // to the row's right end.
        Column(Modifier.weight(1f)) {
            Text(
                s.staff.nom, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            // Any role other than "createur" or "admin", including an unknown string, is labelled
            // Membre.
            val libelle = when (s.role) {
                "createur" -> "Créateur"
                "admin" -> "Admin"
                else -> "Membre"
            }
            Text(libelle, color = texteDoux, fontSize = 11.sp)
        }
        // Petit rond de sélection
        Box(
            Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(if (selected) ciel else Color.Transparent)
                .border(2.dp, if (selected) ciel else texteDoux, CircleShape),
        )
    }
}

/** Dialog « Partager dans un staff » : choix du staff, commentaire, envoi (upload + message). */
@Composable
fun DialogPartageStaff(
    piste: Piste?,
    lecteur: LecteurControleur,
    onFermer: () -> Unit,
) {
    val contexte = LocalContext.current
    val scope = rememberCoroutineScope()
    // Staffs où j'ai un rôle d'administration (seuls ceux-là reçoivent le partage)
    val eligibles = Staffs.mesStaffs.filter { Roles.peutAdministrer(it.role) }
    // Morceau à partager : la piste cliquée, sinon la chanson en cours
    val titre = piste?.titre ?: lecteur.titre
    // Keyed on titre, the source is read again only when the title changes, not on every
    // recomposition; a blank title gives null without any lookup.
    val source = remember(titre) {
        if (titre.isBlank()) null else Sources.lire(contexte, titre)
    }
    // A non-blank artist from the source wins; otherwise the clicked track's artist is used, and
    // an empty string when no track was clicked.
    val artiste = source?.artiste?.takeIf { it.isNotBlank() } ?: piste?.artiste.orEmpty()

    // Starts on the first eligible staff; with no eligible staff this is null, which keeps the
    // send button disabled.
    var staffChoisi by remember { mutableStateOf(eligibles.firstOrNull()?.staff?.id) }
    var commentaire by remember { mutableStateOf("") }
    var enCours by remember { mutableStateOf(false) }
    var etape by remember { mutableStateOf("") }
    var erreur by remember { mutableStateOf<String?>(null) }
    var envoye by remember { mutableStateOf(false) }

    // Only decides whether Annuler is shown; the confirm button repeats the title and eligibility
    // checks on its own.
    val peutEnvoyer = !envoye && titre.isNotBlank() && eligibles.isNotEmpty()

    // Envoi vers le staff choisi : fichier audio (existant ou téléversé), puis message
    fun envoyer() {
        // If the chosen id matches no eligible staff, the send silently does nothing and no error
        // is shown.
        val staffCible = eligibles.find { it.staff.id == staffChoisi } ?: return
        scope.launch {
            // While true, the send button is disabled, so a second tap cannot start a parallel
            // send.
            enCours = true
            erreur = null
            val uri = piste?.uri
            // 1) Source audio : l'existante, sinon envoyée maintenant
            var audioUrl = Sources.urlAudio(contexte, titre)
            if (audioUrl == null && uri != null) {
                etape = "Préparation du fichier…"
                // The millisecond timestamp in the name keeps successive shares from reusing the
                // same cache file.
                val tmp = File(
                    contexte.cacheDir, "partage_${System.currentTimeMillis()}.m4a",
                )
                // The blocking stream copy runs on the IO dispatcher so the UI thread is not held
                // during it.
                val copie = withContext(Dispatchers.IO) {
                    copier(contexte, uri, tmp)
                }
                // On a failed copy every progress flag is reset, so the dialog becomes usable
                // again and the error banner can offer a retry.
                if (!copie) {
                    tmp.delete()
                    erreur = "Impossible de lire le fichier de cette chanson."
                    enCours = false
                    etape = ""
                    return@launch
                }
                etape = "Envoi du fichier…"
                val (url, err) = Stockage.televerser(tmp, "audio/mp4")
                // The temporary file is deleted right after the upload, whether it succeeded or
                // not.
                tmp.delete()
                if (url == null) {
                    erreur = err ?: "Envoi du fichier impossible."
                    enCours = false
                    etape = ""
                    return@launch
                }
                // Recording the uploaded URL under the title lets a later share of the same title
                // take the urlAudio branch instead of uploading again.
                Sources.enregistrerUrl(contexte, titre, url)
                audioUrl = url
            }
            // 2) Publier le message dans le staff
            etape = "Publication…"
            // The player's duration is formatted only when positive; zero or a negative value
            // leaves the field empty.
            val duree = if (lecteur.duree > 0) formatTemps(lecteur.duree) else ""
            // A blank videoId becomes null, and missing lyrics give an empty text rather than
            // null.
            val chanson = ChansonPartagee(
                videoId = source?.videoId?.takeIf { it.isNotBlank() },
                titre = titre,
                artiste = artiste,
                duree = duree,
                audioUrl = audioUrl ?: "",
                paroles = Paroles.chercher(titre, artiste)?.texte.orEmpty(),
            )
            // A null result means success; any other value is the message later shown in the error
            // banner.
            val err = Staffs.envoyerMessage(
                contexte,
                staffCible.staff.id,
                staffCible.monNom,
                commentaire,
                chanson,
            )
            // The progress state is cleared before the result is checked, so both outcomes leave
            // the dialog idle.
            enCours = false
            etape = ""
            // Success switches the dialog to its finished state and posts a notification naming
            // the song and the staff.
            if (err == null) {
                envoye = true
                Notifs.afficher(
                    contexte,
                    "Chanson partagée",
                    "« $titre » est dans « ${staffCible.staff.nom} »",
                )
            } else erreur = err
        }
    }

    AlertDialog(
        onDismissRequest = onFermer,
        confirmButton = {
            when {
                // envoye is tested first, so after a success only OK is offered even though the
                // title and staff conditions still hold.
                envoye -> TextButton(onClick = onFermer) { Text("OK", fontWeight = FontWeight.Bold) }
                // Sending needs a selected staff and no send already in progress.
                titre.isNotBlank() && eligibles.isNotEmpty() -> TextButton(
                    onClick = { envoyer() },
                    enabled = !enCours && staffChoisi != null,
                ) { Text(if (enCours) "Envoi…" else "Envoyer", fontWeight = FontWeight.Bold) }
                else -> TextButton(onClick = onFermer) { Text("Fermer") }
            }
        },
        dismissButton = {
            if (peutEnvoyer) TextButton(onClick = onFermer) { Text("Annuler") }
        },
        title = {
            Text(
                when {
                    envoye -> "Partagé !"
                    // These branches follow the same order as the body at 207, so the title and
                    // the body text always describe the same case.
                    titre.isBlank() -> "Partager une chanson"
                    eligibles.isEmpty() -> "Aucun staff à ton nom"
                    else -> "Partager dans un staff"
                },
                color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black,
            )
        },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                when {
                    envoye -> Text(
                        "La chanson est maintenant disponible dans le staff.",
                        color = Color.White,
                    )
                    titre.isBlank() -> Text(
                        "Lance d'abord une chanson, puis reviens la partager.",
                        color = texteDoux,
                    )
                    eligibles.isEmpty() -> Text(
                        "Pour partager, tu dois être créateur ou admin d'un staff. " +
                            "Crée ton staff depuis l'onglet Staff.",
                        color = texteDoux,
                        fontSize = 13.sp,
                    )
                    else -> {
                        Text("« $titre »", color = Color.White, fontWeight = FontWeight.Bold)
                        Text(
                            "Le fichier est envoyé pour que les membres puissent l'écouter et le télécharger.",
                            color = texteDoux,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(vertical = 6.dp),
                        )
                        // Each row writes its own id into staffChoisi; because only one id is
                        // stored, selecting a row deselects the previous one.
                        eligibles.forEach { s ->
                            LigneStaff(
                                s = s,
                                selected = staffChoisi == s.staff.id,
                                onClick = { staffChoisi = s.staff.id },
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = commentaire,
                            onValueChange = { commentaire = it.take(500) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Commentaire (facultatif)") },
                            minLines = 2,
                            shape = RoundedCornerShape(16.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                cursorColor = ciel,
                                focusedBorderColor = ciel,
                                unfocusedBorderColor = Color.White.copy(alpha = 0.25f),
                            ),
                        )
                        // Progress text appears only while a step is named; the send resets it to
                        // blank when it ends.
                        if (etape.isNotBlank()) {
                            Text(
                                etape,
                                color = ciel,
                                fontSize = 12.sp,
                                modifier = Modifier.padding(top = 6.dp),
                            )
                        }
                        erreur?.let { msg ->
                            Box(Modifier.padding(top = 8.dp)) {
                                // Retry runs the whole send again, starting from the audio URL
                                // lookup.
                                BandeauErreur(message = msg, onReessayer = { envoyer() })
                            }
                        }
                    }
                }
            }
        },
    )
}

/** Copie une URI (fichier local) dans un fichier du cache de l'app. */
private fun copier(contexte: Context, uri: Uri, fichier: File): Boolean {
    // Returns true only when the copy produced a non-empty file; any exception during opening or
    // copying yields false.
    return try {
        // If the resolver returns null, nothing is written; the length check then sees 0 for a
        // file that was never created and returns false.
        contexte.contentResolver.openInputStream(uri)?.use { input ->
            fichier.outputStream().use { output -> input.copyTo(output) }
        }
        fichier.length() > 0
    } catch (_: Exception) {
        false
    }
}
