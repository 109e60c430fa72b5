package com.valrilin.munkoyo_mus

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun getStaff(state: androidx.compose.runtime.MutableState<Staff?>) = state.value

private fun getMembres(state: androidx.compose.runtime.MutableState<List<Membre>>) = state.value

private fun getMessages(state: androidx.compose.runtime.MutableState<List<MessageStaff>>) = state.value

private fun getErreur(state: androidx.compose.runtime.MutableState<String?>) = state.value

private fun getText(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun getFlag(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

fun setFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getMessage(state: androidx.compose.runtime.MutableState<MessageStaff?>) = state.value

// ============ ÉCOUTE TEMPS RÉEL ============
private fun DisposableEffectScope.listenerEffect(
    clubCode: String,
    staffState: androidx.compose.runtime.MutableState<Staff?>,
    membresState: androidx.compose.runtime.MutableState<List<Membre>>,
    messagesState: androidx.compose.runtime.MutableState<List<MessageStaff>>,
    erreurState: androidx.compose.runtime.MutableState<String?>,
): DisposableEffectResult {
    // Each listener pushes its latest result straight into the state, so the screen recomposes on
    // every Firestore update.
    val registrationStaff = Staffs.ecouterStaff(clubCode) { staffState.value = it }
    val registrationMembres = Staffs.ecouterMembres(clubCode) { membresState.value = it }
    val registrationMessages = Staffs.ecouterMessages(
        clubCode,
        { messagesState.value = it; erreurState.value = null },
        { erreurState.value = it },
    )
    // Les trois écoutes Firestore sont retirées quand l'écran quitte la composition
    return onDispose {
        registrationStaff.remove()
        registrationMembres.remove()
        registrationMessages.remove()
    }
}

private fun getEnabled(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun setEnabled(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun LazyListScope.buildMessagesList(
    groupes: Map<*, List<MessageStaff>>,
    messagesState: MutableState<List<MessageStaff>>,
    editup: Boolean,
    clubCode: String,
    monUid: String,
    scope: CoroutineScope,
    monNom: String,
    onOuvrirMembre: (String) -> Unit,
    messageAEditer: MutableState<MessageStaff?>,
    texteState: MutableState<String>,
) {
    // The placeholder is added as an extra item; the group loop below still runs and adds nothing
    // only if groupes is empty too.
    if (getMessages(messagesState).isEmpty()) {
        item {
            Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
                Text("Aucun message dans l'espace staff.", color = GrisTexte, fontSize = 14.sp)
            }
        }
    }
    for ((_, messagesDuJour) in groupes) {
        // The "j-" prefix keeps the separator key apart from the message keys, which are bare ids;
        // lazy list keys must be unique. first() throws on an empty group, so every group must
        // hold at least one message.
        item(key = "j-${messagesDuJour.first().id}") { DateSeparatorRow(messagesDuJour) }
        items(
            messagesDuJour,
            key = { it.id },
        ) { messageStaff ->
            MessageStaffBubble(
                message = messageStaff,
                clubCode = clubCode,
                monUid = monUid,
                scope = scope,
                monNom = monNom,
                onOuvrirMembre = onOuvrirMembre,
                messageAEditer = messageAEditer,
                texteState = texteState,
            )
        }
    }
}

private fun sendMessageClick(
    scope: CoroutineScope,
    texteState: MutableState<String>,
    context: Context,
    clubCode: String,
    auteurId: String,
    staout: Staff?,
    envoiState: MutableState<Boolean>,
    messageAEditer: MutableState<MessageStaff?>,
) {
    // The text is read before launching, so the coroutine sends what was typed at click time even
    // if the field changes while the send is pending.
    val texte = getText(texteState)
    scope.launch {
        messageSendAction(
            context,
            clubCode,
            auteurId,
            texte,
            staout,
            envoiState,
            texteState,
            messageAEditer,
        )
    }
}
