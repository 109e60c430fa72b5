package com.valrilin.munkoyo_mus

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/*
 * Comments view of the Staff screen: it shows the comments of one
 * message, a list with a field to send a new comment.
 */

@Composable
private fun CommentairesStaff(commentaires: VueStaff.Commentaires, onRetour: () -> Unit) {
    val scope = rememberCoroutineScope()
    val role = Staffs.mesStaffs.firstOrNull { it.staff.id == commentaires.staffId }
    val moi = Compte.utilisateur?.uid.orEmpty()
    var liste by remember { mutableStateOf(emptyList<Commentaire>()) }
    var texte by remember { mutableStateOf("") }
    var erreur by remember { mutableStateOf<String?>(null) }
    var envoi by remember { mutableStateOf(false) }

    // Keyed on msgId: a new message replaces the listener, and onDispose removes the old one so it
    // stops updating liste.
    DisposableEffect(commentaires.msgId) {
        val sub = Staffs.ecouterCommentaires(commentaires.staffId, commentaires.msgId) { liste = it }
        onDispose { sub.remove() }
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        EnteteStaff("Commentaires", onRetour)
        Spacer(Modifier.height(4.dp))
        // message d'origine, en haut
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(marineMoyen)
                .padding(14.dp)
        ) {
            Text(commentaires.auteur, color = ciel, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(
                commentaires.texte,
                color = Color.White,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 4
            )
        }
        // liste des commentaires
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 8.dp)
        ) {
            // The list starts empty, so this placeholder also shows until the first snapshot
            // arrives.
            if (liste.isEmpty()) {
                item { Text("Aucun commentaire") }
            }
            // Keying on id keeps item identity stable when the listener pushes a new list.
            items(liste, key = { it.id }) { com ->
                Text(com.texte)
            }
        }
        // bandeau d'erreur
        erreur?.let { BandeauErreur(it, { erreur = null }) }
        // saisie commentaire
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // take(500) silently drops anything past 500 characters, including pasted text.
            OutlinedTextField(
                value = texte,
                onValueChange = { texte = it.take(500) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Commenter…") },
                maxLines = 3,
                shape = RoundedCornerShape(26.dp),
                colors = couleursChamp()
            )
            Spacer(Modifier.width(8.dp))
            // The button is disabled while the field is blank or a send is running, which blocks
            // double sends. The text is copied before launching, so edits typed during the send
            // don't change what is sent.
            IconButton(
                onClick = {
                    val saisi = texte
                    scope.launch {
                        envoi = true
                        erreur = null
                        try {
                            Staffs.envoyerCommentaire(commentaires.staffId, commentaires.msgId, saisi)
                            // Only a non-donor role notifies, and only once per message. role is
                            // null when staffId matches none of mesStaffs, and then nothing is
                            // sent.
                            if (role != null && !role.estDonneur && !commentaires.familleNotifiee) {
                                // runCatching keeps a notification failure from failing the
                                // comment, which is already saved. The message is marked only
                                // after the notification goes out, so a failed notification leaves
                                // it unmarked and the next comment tries again.
                                runCatching {
                                    Notifications.notifierCommentaireMessage(
                                        aveugle = role.staff.regle.aveugle,
                                        messageId = commentaires.msgId,
                                        auteurId = Compte.utilisateur?.uid.orEmpty(),
                                        texte = saisi,
                                        donneurId = commentaires.auteurId
                                    )
                                    Staffs.marquerFamilleNotifiee(commentaires.staffId, commentaires.msgId)
                                }
                            }
                            // The field is cleared only after a successful send; after a failure
                            // the text stays for a retry.
                            texte = ""
                        } catch (e: Exception) {
                            erreur = "Commentaire non envoyé, réessaie."
                        } finally {
                            // Always runs, so the button is enabled again after success or
                            // failure.
                            envoi = false
                        }
                    }
                },
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(if (texte.isNotBlank()) ciel else marineMoyen),
                enabled = texte.isNotBlank() && !envoi
            ) {
                Icon(
                    Icons.AutoMirrored.Rounded.Send,
                    contentDescription = "Envoyer",
                    tint = if (texte.isNotBlank()) marine else texteDoux
                )
            }
        }
    }
}
