/*
 * Builds the Compose screens for messages between users and the team. SectionNousEcrire sends the
 * typed text with Messages.envoyer and reloads the user's history with Messages.mesMessages.
 * SectionMessagesAdmin loads every message with Messages.tous, lets the admin mark messages read
 * or reply, and reloads the list after each success. EcranMessages renders the live list held by
 * BoiteReception and keeps a per-screen set of ids flagged as new. It hands each row, along with
 * its shared state holders, to ItemContent. Failures are turned into text by Erreurs.message and
 * shown through BandeauErreur, ResultatAction or DialogErreur.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/** Section « Nous écrire » : boîte à idées / support. */
@Composable
fun SectionNousEcrire() {
    // The context is captured here because Messages.envoyer needs it, and the coroutine launched
    // later cannot read LocalContext itself.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var texte by remember { mutableStateOf("") }
    // The envoi flag is true only while a send is in flight. It disables the button and swaps its
    // icon for a spinner, which prevents double submissions.
    var envoi by remember { mutableStateOf(false) }
    // The resultat text and the echec flag feed ResultatAction together. A null resultat hides the
    // line, and echec chooses between the plain success text and the red banner.
    var resultat by remember { mutableStateOf<String?>(null) }
    var echec by remember { mutableStateOf(false) }
    // Historique des échanges de l'utilisateur (ce qu'il a envoyé + réponses de l'équipe).
    var messages by remember { mutableStateOf<List<Messages.Message>>(emptyList()) }
    // Holds the error from loading the history, separately from send errors, so a failed reload
    // and a failed send can be shown and retried independently.
    var erreurListe by remember { mutableStateOf<String?>(null) }

    // Charge (et recharge) l'historique : à l'ouverture, après un envoi, après « Réessayer ».
    fun charger() {
        // On failure, the previous messages list is kept and only erreurListe is set. The user
        // therefore still sees the last history that loaded, with a banner above it.
        scope.launch {
            try {
                messages = Messages.mesMessages()
                erreurListe = null
            } catch (e: Exception) {
                erreurListe = Erreurs.message(e)
            }
        }
    }

    // Envoie le message saisi ; en cas de succès, vide le champ et recharge l'historique.
    fun envoyer() {
        scope.launch {
            envoi = true
            resultat = null
            // Messages.envoyer reports failure by returning an error string rather than throwing.
            // A null return means success, so no try/catch is needed around this call.
            val erreur = Messages.envoyer(context, texte)
            if (erreur == null) {
                // The field is cleared only on success. After a failure the text stays, so the
                // retry button in ResultatAction resends exactly the same message.
                texte = ""
                resultat = "Message envoyé. Merci ! Nous te répondrons ici dès que possible."
                echec = false
                // charger launches its own coroutine. This coroutine therefore goes on to reset
                // envoi without waiting for the history reload to finish.
                charger() // le message s'affiche aussitôt dans « Mes messages »
            } else {
                resultat = erreur
                echec = true
            }
            envoi = false
        }
    }

    // The effect is keyed on Unit, so it loads the history once when the section enters
    // composition. It does not load again on each recomposition.
    LaunchedEffect(Unit) { charger() }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Campaign, contentDescription = null, tint = ciel)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Nous écrire", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 17.sp)
        }
        Text(
            "Une idée, un problème, une question ? Écris-nous : l'équipe NovaDev te répondra ici.",
            color = texteDoux,
            fontSize = 12.sp
        )
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(
            value = texte,
            onValueChange = { texte = it.take(1000) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Ton message") },
            minLines = 3,
            shape = RoundedCornerShape(16.dp),
            colors = champCouleurs()
        )
        Text(
            "${texte.length}/1000",
            color = texteDoux,
            fontSize = 11.sp,
            modifier = Modifier.padding(start = 4.dp, top = 2.dp)
        )
        Spacer(modifier = Modifier.height(6.dp))
        Button(
            onClick = { envoyer() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !envoi && texte.isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = ciel, contentColor = marine)
        ) {
            if (envoi) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = marine, strokeWidth = 2.dp)
            else Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = null)
            Spacer(modifier = Modifier.width(8.dp))
            Text(if (envoi) "Envoi…" else "Envoyer")
        }
        // ::envoyer retries with the current texte. After a failure that text is still the unsent
        // message.
        ResultatAction(message = resultat, erreur = echec, onReessayer = ::envoyer)
        erreurListe?.let { BandeauErreur(message = it, onReessayer = ::charger) }

        // Historique type conversation : le message de l'utilisateur, en dessous la réponse.
        if (messages.isNotEmpty()) {
            Spacer(modifier = Modifier.height(12.dp))
            Text("Mes messages", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            // The list is drawn with forEach inside a Column rather than a lazy list. Every
            // message is composed at once, in the order Messages.mesMessages returned them.
            messages.forEach { m ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(marineMoyen)
                        .padding(12.dp)
                ) {
                    Text(m.texte, color = Color.White, fontSize = 13.sp)
                    // Only the status strings traite and lu get their own label. Any other value,
                    // including nouveau or an unknown one, is shown as Envoyé.
                    val statut = when (m.statut) {
                        "traite" -> "Répondu"
                        "lu" -> "Lu par l'équipe"
                        else -> "Envoyé"
                    }
                    Text(
                        "${formatDate.format(java.util.Date(m.date))} • $statut",
                        color = texteDoux,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                    // The nested reply box appears only when the reply is non-blank. A reply made
                    // only of whitespace counts as no reply.
                    m.reponse.takeIf { it.isNotBlank() }?.let { rep ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(marineClair)
                                .padding(10.dp)
                        ) {
                            Text("Réponse de NovaDev", color = ciel, fontWeight = FontWeight.Bold, fontSize = 11.sp)
                            Text(rep, color = Color.White, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
}

/** Section admin : lit les messages reçus et permet d'y répondre (affichés côté utilisateur). */
@Composable
fun SectionMessagesAdmin() {
    val scope = rememberCoroutineScope()
    var messages by remember { mutableStateOf<List<Messages.Message>>(emptyList()) }
    // The chargement flag is true for the whole reload. It hides the Actualiser button and the
    // empty-state text while a request is pending.
    var chargement by remember { mutableStateOf(false) }
    // The message being answered, or null when no dialog is open. The reply dialog at the end of
    // this composable is shown exactly while this is non-null.
    var enReponse by remember { mutableStateOf<Messages.Message?>(null) }
    var texteReponse by remember { mutableStateOf("") }
    var erreur by remember { mutableStateOf<String?>(null) }
    // Errors from Marquer lu or from sending a reply are kept apart from list-loading errors. An
    // action failure therefore does not hide the list or replace its retry.
    var erreurAction by remember { mutableStateOf<String?>(null) }

    fun charger() {
        scope.launch {
            chargement = true
            try {
                // Unlike the user section, a failed reload keeps the old list and sets erreur. The
                // chargement flag is reset after the try/catch in both cases.
                messages = Messages.tous()
                erreur = null
            } catch (e: Exception) {
                erreur = Erreurs.message(e)
            }
            chargement = false
        }
    }

    LaunchedEffect(Unit) { charger() }

    // Counts messages whose status is exactly nouveau, recomputed on every recomposition from the
    // current list.
    val nouveaux = messages.count { it.statut == "nouveau" }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Campaign, contentDescription = null, tint = ciel)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Messages des utilisateurs", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.weight(1f))
            if (nouveaux > 0) {
                // Adds the French plural x only above one. A count of 1 reads "1 nouveau" and a
                // count of 3 reads "3 nouveaux".
                Text(
                    "$nouveaux nouveau${if (nouveaux > 1) "x" else ""}",
                    color = marine,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(ciel)
                        .padding(horizontal = 10.dp, vertical = 3.dp)
                )
                Spacer(modifier = Modifier.width(6.dp))
            }
            // While loading, the spinner replaces the Actualiser button, so a manual refresh
            // cannot be started on top of a running one.
            if (chargement) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = ciel, strokeWidth = 2.dp)
            else TextButton(onClick = { charger() }) { Text("Actualiser", color = ciel) }
        }
        erreur?.let { BandeauErreur(message = it, onReessayer = { charger() }) }
        // The Réessayer button here only clears the action error. It does not repeat the failed
        // mark-read or reply.
        erreurAction?.let { BandeauErreur(message = it, onReessayer = { erreurAction = null }) }

        // The empty-state text needs all three conditions. An empty list caused by a load error,
        // or by a load still running, does not claim there are no messages.
        if (messages.isEmpty() && erreur == null && !chargement) {
            Text("Aucun message pour le moment.", color = texteDoux, fontSize = 13.sp)
        }
        messages.forEach { m ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (m.statut == "nouveau") marineClair else marineMoyen)
                    .padding(12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${m.nom.ifBlank { "Utilisateur" }}${if (m.statut == "nouveau") "  • nouveau" else ""}",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp,
                        modifier = Modifier.weight(1f)
                    )
                    Text(formatDate.format(java.util.Date(m.date)), color = texteDoux, fontSize = 10.sp)
                }
                Text(
                    "${m.email}${if (m.version.isNotBlank()) "  •  v${m.version}" else ""}",
                    color = texteDoux, fontSize = 11.sp
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(m.texte, color = Color.White, fontSize = 13.sp)
                m.reponse.takeIf { it.isNotBlank() }?.let {
                    Text("Ta réponse : $it", color = ciel, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    if (m.statut == "nouveau") {
                        TextButton(onClick = {
                            scope.launch {
                                // Failures from Messages.marquerLu are caught by runCatching. On
                                // success the whole list is reloaded so the status, badge count
                                // and highlight all update together.
                                runCatching { Messages.marquerLu(m.id) }
                                    .onSuccess { charger() }
                                    .onFailure { erreurAction = Erreurs.message(it) }
                            }
                        }) { Text("Marquer lu", color = ciel) }
                    }
                    // The dialog field is pre-filled with the existing reply. Answering a message
                    // that already has a reply edits that text instead of starting empty.
                    TextButton(onClick = {
                        enReponse = m
                        texteReponse = m.reponse
                    }) { Text("Répondre", color = ciel) }
                }
            }
        }
    }

    // Boîte de réponse à un message.
    enReponse?.let { m ->
        MaterialTheme(colorScheme = schema) {
            // Dismissing only clears enReponse. texteReponse keeps its value until the next
            // Répondre overwrites it with that message's reply.
            AlertDialog(
                onDismissRequest = { enReponse = null },
                title = { Text("Réponse à ${m.nom.ifBlank { "l'utilisateur" }}", fontWeight = FontWeight.Bold, color = Color.White) },
                text = {
                    Column {
                        OutlinedTextField(
                            value = texteReponse,
                            onValueChange = { texteReponse = it.take(1000) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Ta réponse (visible par l'utilisateur)") },
                            shape = RoundedCornerShape(16.dp),
                            colors = champCouleurs()
                        )
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        scope.launch {
                            // On success the dialog closes and the list reloads. On failure the
                            // dialog stays open with the typed text, and the error appears in the
                            // erreurAction banner.
                            runCatching { Messages.repondre(m.id, texteReponse) }
                                .onSuccess { enReponse = null; charger() }
                                .onFailure { erreurAction = Erreurs.message(it) }
                        }
                    }) { Text("Envoyer la réponse", color = ciel) }
                },
                dismissButton = { TextButton(onClick = { enReponse = null }) { Text("Annuler", color = ciel) } }
            )
        }
    }
}

/**
 * Boîte de réception en direct ([BoiteReception]) : l'admin y lit tous les messages et y répond,
 * l'utilisateur y lit les réponses à ses messages.
 */
@Composable
fun EcranMessages(onRetour: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The admin flag is read from Compte.estAdmin when the screen composes. It selects which rule
    // marks a message as unread and which buttons each row gets.
    val admin = Compte.estAdmin
    val messages = BoiteReception.messages
    // The state objects are kept as MutableState values instead of delegated vars, so the same
    // holders can be passed into ItemContent and written from inside each row.
    val nouveauxIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val erreurAction = remember { mutableStateOf<String?>(null) }
    val enReponse = remember { mutableStateOf<String?>(null) }
    val texteReponse = remember { mutableStateOf("") }
    // Ce qui est arrivé non lu reste signalé « nouveau » jusqu'à la sortie de l'écran.
    LaunchedEffect(messages) {
        // The set is a union that only grows while the screen stays composed. For example, an
        // admin opens the screen with message A new, then marks it read. The list changes and A is
        // no longer nouveau, but A stays in nouveauxIds, so its card keeps the new styling until
        // the screen is left. For a user, the rule is a non-blank reply not yet read.
        nouveauxIds.value = nouveauxIds.value +
            messages.filter { if (admin) it.statut == "nouveau" else it.reponse.isNotBlank() && !it.reponseLue }.map { it.id }
    }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onRetour) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Retour", tint = Color.White) }
            Text("Boîte de réception", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.weight(1f))
            if (BoiteReception.chargement) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = ciel, strokeWidth = 2.dp)
        }
        if (BoiteReception.depuisCache) Text("Hors ligne : messages enregistrés sur l'appareil.", color = texteDoux, fontSize = 11.sp)
        // Retrying a list error restarts BoiteReception with the current context. Action errors
        // below are only dismissed.
        BoiteReception.erreur?.let { BandeauErreur(message = it, onReessayer = { BoiteReception.demarrer(context) }) }
        erreurAction.value?.let { BandeauErreur(message = it, onReessayer = { erreurAction.value = null }) }
        // The empty text is shown only when the list is empty with no load running and no error,
        // matching the rule in SectionMessagesAdmin.
        if (messages.isEmpty() && !BoiteReception.chargement && BoiteReception.erreur == null) {
            Text("Aucun message pour le moment.", color = texteDoux, fontSize = 13.sp)
        }
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // Items are keyed by message id, so a row keeps its identity when the list is
            // reordered or refreshed. The row content gets the list, the admin flag, the scope and
            // the shared state holders.
            items(
                messages.size,
                key = ItemKeyAt({ (it as Messages.Message).id }, messages),
                contentType = ItemContentTypeAt(NoContentType, messages)
            ) { index -> ItemContent(messages, admin, scope, nouveauxIds, erreurAction, enReponse, texteReponse)(this, index) }
        }
    }

    // The dialog stores only the message id and looks the message up in the current list. If the
    // message has disappeared, m is null and the title falls back to l'utilisateur.
    enReponse.value?.let { id ->
        val m = messages.find { it.id == id }
        MaterialTheme(colorScheme = schema) {
            AlertDialog(
                onDismissRequest = { enReponse.value = null },
                title = { Text("Réponse à ${m?.nom?.takeIf { it.isNotBlank() } ?: "l'utilisateur"}", fontWeight = FontWeight.Bold, color = Color.White) },
                text = {
                    OutlinedTextField(
                        value = texteReponse.value,
                        onValueChange = { texteReponse.value = it.take(1000) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Ta réponse (visible par l'utilisateur)") },
                        shape = RoundedCornerShape(16.dp),
                        colors = champCouleurs()
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        scope.launch {
                            // The reply is sent by id even if the message is no longer in the
                            // list. On success the dialog only closes, because this screen starts
                            // no reload of its own.
                            runCatching { Messages.repondre(id, texteReponse.value) }
                                .onSuccess { enReponse.value = null }
                                .onFailure { erreurAction.value = Erreurs.message(it) }
                        }
                    }) { Text("Envoyer la réponse", color = ciel) }
                },
                dismissButton = { TextButton(onClick = { enReponse.value = null }) { Text("Annuler", color = ciel) } }
            )
        }
    }
}

/** Une carte de la boîte de réception : le message, sa réponse, « Marquer lu » et (admin) « Répondre ». */
@Composable
fun CarteMessage(
    message: Messages.Message,
    estAdmin: Boolean,
    estNouveau: Boolean,
    onMarquerLu: () -> Unit,
    onRepondre: () -> Unit
) {
    // Uses the same unread rule as EcranMessages: for an admin, status nouveau; for a user, a
    // non-blank reply not yet read. It decides only whether Marquer lu appears. Highlighting
    // follows estNouveau, so a card can stay highlighted after its button has gone.
    val nonLu = if (estAdmin) message.statut == "nouveau" else message.reponse.isNotBlank() && !message.reponseLue
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (estNouveau) marineClair else marineMoyen)
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An admin sees the sender's name, or Utilisateur when it is blank. A user always sees
            // Mon message, since every card is their own.
            Text(
                "${if (estAdmin) message.nom.ifBlank { "Utilisateur" } else "Mon message"}${if (estNouveau) "  • nouveau" else ""}",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f)
            )
            Text(formatDate.format(java.util.Date(message.date)), color = texteDoux, fontSize = 10.sp)
        }
        // The sender's email is shown only to the admin.
        if (estAdmin) Text(message.email, color = texteDoux, fontSize = 11.sp)
        Spacer(modifier = Modifier.height(6.dp))
        Text(message.texte, color = Color.White, fontSize = 13.sp)
        message.reponse.takeIf { it.isNotBlank() }?.let {
            // The same reply is labelled from the viewer's side: Ta réponse for the admin and
            // Réponse de NovaDev for the user.
            Text(
                if (estAdmin) "Ta réponse : $it" else "Réponse de NovaDev : $it",
                color = ciel,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 6.dp)
            )
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            if (nonLu) TextButton(onClick = onMarquerLu) { Text("Marquer lu", color = ciel) }
            // Répondre is offered only to the admin. A user's card can at most show Marquer lu.
            if (estAdmin) TextButton(onClick = onRepondre) { Text("Répondre", color = ciel) }
        }
    }
}

/** Bandeau d'erreur persistant avec bouton « Réessayer ». */
@Composable
fun BandeauErreur(message: String, onReessayer: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0x33FF5252))
            .padding(start = 14.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight(1f) lets a long error message wrap inside the remaining width, so the
        // Réessayer button stays visible at the end of the row.
        Text(message, color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
        TextButton(onClick = onReessayer) { Text("Réessayer", color = ciel, fontWeight = FontWeight.Bold, fontSize = 12.sp) }
    }
}

/** Résultat d'une action : message discret (succès) ou bandeau rouge avec « Réessayer » (erreur). */
@Composable
fun ResultatAction(message: String?, erreur: Boolean, onReessayer: () -> Unit) {
    // A null message makes the composable return early and draw nothing. This is how callers hide
    // the result before any action or while a new one starts.
    val m = message ?: return
    // The erreur flag decides the style. Only the error form offers a retry, which calls the given
    // onReessayer.
    if (erreur) {
        BandeauErreur(message = m, onReessayer = onReessayer)
    } else {
        Text(m, color = texteDoux, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
    }
}

/** Dialogue d'erreur avec boutons « Réessayer » / « Fermer ». */
@Composable
fun DialogErreur(message: String, onReessayer: () -> Unit, onFermer: () -> Unit) {
    MaterialTheme(colorScheme = schema) {
        // Tapping outside the dialog calls onFermer, the same callback as the Fermer button.
        // Closing never triggers a retry.
        AlertDialog(
            onDismissRequest = onFermer,
            title = { Text("Connexion impossible", fontWeight = FontWeight.Bold) },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = onReessayer) { Text("Réessayer", color = ciel) } },
            dismissButton = { TextButton(onClick = onFermer) { Text("Fermer", color = ciel) } }
        )
    }
}

/**
 * Border and cursor colours shared by the text fields in this file. Only the focused border, the
 * unfocused border and the cursor are overridden. The unfocused border is white at 25% opacity.
 */
@Composable
private fun champCouleurs(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = ciel, unfocusedBorderColor = Color.White.copy(alpha = 0.25f), cursorColor = ciel
)

/**
 * Formats a date as day/month/four-digit year followed by 24-hour hours and minutes. It is built
 * with the French locale and the device's default time zone, and is internal so other files in the
 * module can reuse it.
 */
internal val formatDate = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE)
