package com.valrilin.munkoyo_mus

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
private fun CanalStaff(
    staffId: String,
    onRetour: () -> Unit,
    onOuvrir: () -> Unit,
    onSupprimer: (MessageStaff) -> Unit
) {
    val context = LocalContext.current
    val r = rememberCoroutineScope()
    val uid = Compte.utilisateur?.uid.orEmpty()
    val role0 = Staffs.mesStaffs.firstOrNull { it.staff.id == staffId }

    var staff by remember { mutableStateOf(role0?.staff) }
    var membres by remember { mutableStateOf(emptyList<Membre>()) }
    var messages by remember { mutableStateOf(emptyList<MessageStaff>()) }
    var erreur by remember { mutableStateOf<String?>(null) }
    var brouillon by remember { mutableStateOf("") }
    var envoi by remember { mutableStateOf(false) }
    var supprCible by remember { mutableStateOf<MessageStaff?>(null) }
    val liste = rememberLazyListState()

    // Keyed on staffId, so switching channels stops the three listeners and starts new ones; staff
    // falls back to the cached entry until the live one arrives. Any successful members or
    // messages update clears the shown error.
    DisposableEffect(staffId) {
        staff = role0?.staff
        val arretStaff = Staffs.ecouter(staffId) { staff = it }
        val arretMembres = MesStaffs.ecouterMembres(staffId) { membres = it; erreur = null }
        val arretMessages = MessagesStaff.ecouter(staffId,
            { messages = it; erreur = null },
            { erreur = it.rootCause() })
        onDispose { arretStaff(); arretMembres(); arretMessages() }
    }

    val groupes = messages.groupBy { cleJour(it.date) }
    // one header per day plus one row per message
    val totalItems = groupes.size + messages.size
    // Keyed on the message count, so the list scrolls only when messages are added or removed, not
    // when one is edited. For example, 5 messages over 2 days give 7 items, and the list scrolls
    // to index 6.
    LaunchedEffect(messages.size) {
        if (totalItems > 0) liste.animateScrollToItem(totalItems - 1)
    }
    var partage by remember { mutableStateOf(false) }

    // Copied to a local so the null check smart-casts. Until a staff value exists, only a spinner
    // is drawn.
    val st = staff
    if (st == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = ciel)
        }
        return
    }
    // The live member entry wins, then the cached role, then the plain default, so the role is
    // known before the members list loads.
    val monRole = membres.firstOrNull { it.uid == uid }?.role ?: role0?.role ?: "membre"
    val monNom = membres.firstOrNull { it.uid == uid }?.nom ?: role0?.monNom ?: "Membre"
    // Writing is allowed when the channel is open to all or the user's role can administer it.
    val peutEcrire = st.ecritureLibre || Roles.peutAdministrer(monRole)

    Column(Modifier.fillMaxSize().imePadding(), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        // HEADER
        Row(Modifier.fillMaxWidth().background(Color.Transparent).padding(horizontal = 6.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onRetour) { Text("←") }
            AvatarStaff(st.image, st.nom, 42.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f).clickable { onOuvrir() }, verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Text(st.nom, color = Color.White, fontWeight = FontWeight.Black, fontSize = 16.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Only counts above 1 get the plural, so 0 and 1 both read "membre".
                Text("${membres.size} membre${if (membres.size > 1) "s" else ""}",
                    color = texteDoux, fontSize = 12.sp)
            }
            IconButton(onClick = onOuvrir) { Text("⋮") }
        }
        erreur?.let {
            Box(Modifier.padding(horizontal = 12.dp), contentAlignment = Alignment.TopStart) {
                BandeauErreur(it) { erreur = null }
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = liste,
            contentPadding = PaddingValues(10.dp, 8.dp)) {
            // groupBy keeps days in the order they first appear in messages, and each day's
            // messages in their original order, so the flat indices match totalItems.
            groupes.forEach { (jour, msgs) ->
                item { SeparateurJour(jour) }
                items(msgs) { m ->
                    BulleMessage(m, peutEcrire, uid, monRole, staffId, r, onSupprimer,
                        { erreur = it }, { supprCible = m })
                }
            }
        }
        // zone d'écriture / avis si non membre écrivable
        if (peutEcrire) {
            Row(Modifier.fillMaxWidth().background(marine).padding(10.dp, 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { partage = true },
                    modifier = Modifier.size(46.dp).clip(CircleShape).background(marineMoyen)) {
                    Text("+")
                }
                Spacer(Modifier.width(8.dp))
                Box(Modifier.weight(1f).clip(RoundedCornerShape(26.dp)).background(marineMoyen)
                    .padding(horizontal = 18.dp, vertical = 13.dp)) {
                    if (brouillon.isEmpty()) {
                        Text("Écris un message…", color = texteDoux, fontSize = 15.sp)
                    }
                    // Input is cut to 2000 characters, so a longer paste is truncated silently.
                    BasicTextField(value = brouillon, onValueChange = { brouillon = it.take(2000) },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                        maxLines = 4,
                        cursorBrush = SolidColor(ciel))
                }
                Spacer(Modifier.width(8.dp))
                // A blank draft or a send still running disables the button, which blocks
                // whitespace-only posts and double sends.
                val actif = brouillon.isNotBlank() && !envoi
                FilledIconButton(
                    onClick = { r.launch { CanalStaffEnvoi(context, staffId, st, monNom, { brouillon }, { brouillon = it }, { envoi = it }, { erreur = it }) } },
                    modifier = Modifier.size(46.dp),
                    enabled = actif,
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = if (actif) ciel else marineMoyen,
                        contentColor = if (actif) marine else texteDoux,
                        disabledContainerColor = marineMoyen,
                        disabledContentColor = texteDoux
                    )
                ) {
                    Text("➤")
                }
            }
        } else {
            Text("Seuls les admins peuvent écrire dans ce staff. Tu peux aimer et commenter les messages.",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)
                    .clip(RoundedCornerShape(20.dp)).background(marineMoyen).padding(12.dp),
                color = texteDoux, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }
    if (partage) {
        val lec = LecteurPartage.lecteur
        // Without a share reader nothing is shown, and partage stays true.
        if (lec != null) DialogPartageStaff(null, lec) { partage = false }
    }
    // Copied so the confirm action keeps this message after supprCible is cleared.
    val sc = supprCible
    if (sc != null) {
        DialogueArrondie("Supprimer ce message ?", { supprCible = null },
            { Text("Cette action est définitive.", color = texteDoux) }) {
            TextButton(onClick = { supprCible = null }) { Text("Annuler") }
            // The dialog closes first; the deletion then runs in the screen's scope and reports
            // failures through erreur.
            TextButton(onClick = {
                supprCible = null
                r.launch { CanalStaffSuppression(staffId, sc, { erreur = it }) }
            }) { Text("Supprimer") }
        }
    }
}
