package com.valrilin.munkoyo_mus

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

private val RougeDroits = Color(0xFFFF5252)

// =====================================================================================================================
// PARAMÈTRES DU STAFF
// =====================================================================================================================
@Composable
private fun ReglagesStaff(staffId: String, onRetour: () -> Unit, onQuitte: () -> Unit) {
    val contexte = LocalContext.current
    val scope = rememberCoroutineScope()
    // With no signed-in user this is empty, so no member matches below and the role falls back to
    // "membre".
    val uid = Compte.utilisateur?.uid.orEmpty()

    val staff = remember { mutableStateOf<Staff?>(null) }
    val membres = remember { mutableStateOf<List<Membre>>(emptyList()) }
    var nom by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var ouvert by remember { mutableStateOf(true) }
    var photo by remember { mutableStateOf("") }
    var initialise by remember { mutableStateOf(false) }
    var resultat by remember { mutableStateOf<String?>(null) }
    var echec by remember { mutableStateOf(false) }
    var envoiPhoto by remember { mutableStateOf(false) }
    var confirmerQuitter by remember { mutableStateOf(false) }
    var confirmerSupprimer by remember { mutableStateOf(false) }

    // Both listeners are tied to staffId and removed when it changes or the screen leaves, so no
    // callback writes state after disposal.
    DisposableEffect(staffId) {
        val ecouteStaff = Staffs.ecouter(staffId) { st ->
            staff.value = st
            // The form fields are filled only once, so edits in progress are not overwritten.
            if (st != null && !initialise) {
                nom = st.nom
                description = st.description
                ouvert = st.ouvert
                photo = st.photo
                initialise = true
            }
        }
        val ecouteMembres = Staffs.ecouterMembres(staffId) { list -> membres.value = list }
        onDispose { ecouteStaff.remove(); ecouteMembres.remove() }
    }

    // The uploaded value only replaces the form's photo. It reaches the staff record when
    // "Enregistrer" passes it to Staffs.modifier.
    val lanceur = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) {
            scope.launch {
                // This flag disables both the photo button and the save button, so a save cannot
                // send the old photo while an upload is running.
                envoiPhoto = true
                try {
                    photo = Staffs.envoyerPhoto(contexte, uri)
                    resultat = "Photo mise à jour."
                    echec = false
                } catch (ex: Exception) {
                    resultat = ex.message ?: "Échec."
                    echec = true
                } finally {
                    envoiPhoto = false
                }
            }
        }
    }

    // Until the first non-null staff arrives, only the spinner is shown. The early return also
    // keeps the dialogs below from being composed.
    val s = staff.value
    if (s == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = ciel) }
        return
    }
    // The role comes from the members list, not the staff. Until that list arrives, or if the user
    // is not in it, the role is "membre".
    val moi = membres.value.firstOrNull { it.uid == uid }
    val monRole = moi?.role ?: "membre"
    val peutAdministrer = Roles.peutAdministrer(monRole)

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        EnteteStaff("Paramètres du staff", onRetour)
        Spacer(Modifier.height(8.dp))

        CarteDouce {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This shows the form's photo rather than s.photo, so a fresh upload is previewed
                // before it is saved.
                AvatarStaff(photo, s.nom, 56.dp)
                Spacer(Modifier.width(12.dp))
                if (peutAdministrer) {
                    TextButton(
                        onClick = { lanceur.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        enabled = !envoiPhoto
                    ) { Text(if (envoiPhoto) "Envoi…" else "Changer la photo", color = ciel) }
                }
            }
            OutlinedTextField(nom, { nom = it }, label = { Text("Nom") }, enabled = peutAdministrer,
                singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(description, { description = it }, label = { Text("Description") },
                enabled = peutAdministrer, modifier = Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Invitations ouvertes", color = Color.White, modifier = Modifier.weight(1f))
                Switch(ouvert, { ouvert = it }, enabled = peutAdministrer)
            }
            if (peutAdministrer) {
                Button(
                    onClick = {
                        scope.launch {
                            try {
                                // Name and description are trimmed here. An empty result is not
                                // rejected on this screen.
                                Staffs.modifier(staffId, nom.trim(), description.trim(), ouvert, photo)
                                resultat = "Enregistré."
                                echec = false
                            } catch (ex: Exception) {
                                resultat = ex.message ?: "Échec."
                                echec = true
                            }
                        }
                    },
                    enabled = !envoiPhoto,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Enregistrer") }
            }
            // One message line is shared by every action on the screen. The echec flag of the last
            // action picks its colour.
            resultat?.let { Text(it, color = if (echec) RougeDroits else ciel, fontSize = 12.sp) }
        }

        Spacer(Modifier.height(18.dp))
        Text("Invitation", Modifier.padding(start = 4.dp), color = ciel, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        CarteDouce(Modifier.padding(top = 6.dp)) {
            Text(s.code, color = ciel, fontSize = 26.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, letterSpacing = 4.sp)
            // The link is derived from s.code each time, so it follows any code change the
            // listener delivers.
            Text(Staffs.lienInvitation(s.code), color = texteDoux, fontSize = 11.sp)
            Row {
                TextButton(onClick = { copierTexte(contexte, Staffs.lienInvitation(s.code)) }) { Text("Copier le lien", color = ciel) }
                TextButton(onClick = { partagerInvitation(contexte, s) }) { Text("Partager", color = ciel) }
            }
        }

        Spacer(Modifier.height(18.dp))
        Text("Membres (${membres.value.size})", Modifier.padding(start = 4.dp), color = ciel, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        membres.value.forEach { m ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(marineMoyen)
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Member rows always pass an empty photo, so the avatar gets only the member's
                // name.
                AvatarStaff("", m.nom, 38.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(m.nom + if (m.uid == uid) " (toi)" else "", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(
                        when (m.role) {
                            "createur" -> "Créateur"
                            "admin" -> "Admin"
                            else -> "Membre"
                        },
                        color = texteDoux, fontSize = 11.sp
                    )
                }
                // Only the creator sees this toggle, and never on a creator's own row. It flips
                // "admin" to "membre", and any other role to "admin".
                if (monRole == "createur" && m.role != "createur") {
                    TextButton(onClick = {
                        scope.launch {
                            // No success message is set. The new role appears through the members
                            // listener.
                            try { Staffs.definirRole(staffId, m.uid, if (m.role == "admin") "membre" else "admin") }
                            catch (ex: Exception) { resultat = ex.message ?: "Échec."; echec = true }
                        }
                    }) {
                        Text(if (m.role == "admin") "Retirer admin" else "Nommer admin", color = ciel, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        if (peutAdministrer) {
            Spacer(Modifier.height(18.dp))
            Button(
                onClick = { confirmerSupprimer = true },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = RougeDroits, contentColor = Color.White)
            ) { Text("Supprimer le staff", fontWeight = FontWeight.Bold) }
        }
        // The creator is never offered "Quitter". The only way out for the creator is deleting the
        // staff.
        if (monRole != "createur") {
            Spacer(Modifier.height(14.dp))
            BoutonContour(
                { confirmerQuitter = true },
                Modifier.fillMaxWidth(),
                RougeDroits.copy(alpha = 0.5f)
            ) { Text("Quitter le staff", color = RougeDroits, fontWeight = FontWeight.Bold) }
        }

        Spacer(Modifier.height(24.dp))
    }

    if (confirmerSupprimer) {
        DialogueArrondie("Supprimer « ${s.nom} » ?", { confirmerSupprimer = false }, {
            Text("Tous les événements du staff seront supprimés.", color = texteDoux, modifier = Modifier.padding(horizontal = 16.dp))
        }) {
            TextButton(onClick = { confirmerSupprimer = false }) { Text("Annuler") }
            // The dialog is hidden before the call starts, so it cannot be confirmed again while
            // the deletion runs.
            TextButton(onClick = {
                confirmerSupprimer = false
                scope.launch {
                    // onQuitte runs only after a successful deletion. On failure the screen stays
                    // and the error shows in the shared message line.
                    try { Staffs.supprimer(staffId); onQuitte() }
                    catch (ex: Exception) { resultat = ex.message ?: "Échec."; echec = true }
                }
            }) { Text("Supprimer", color = RougeDroits, fontWeight = FontWeight.Bold) }
        }
    }
    if (confirmerQuitter) {
        DialogueArrondie("Quitter « ${s.nom} » ?", { confirmerQuitter = false }, {
            Text("Tu ne verras plus ses soirées.", color = texteDoux, modifier = Modifier.padding(horizontal = 16.dp))
        }) {
            TextButton(onClick = { confirmerQuitter = false }) { Text("Annuler") }
            TextButton(onClick = {
                confirmerQuitter = false
                scope.launch {
                    // As with deletion, leaving the screen waits for Staffs.quitter to succeed.
                    try { Staffs.quitter(staffId); onQuitte() }
                    catch (ex: Exception) { resultat = ex.message ?: "Échec."; echec = true }
                }
            }) { Text("Quitter", color = RougeDroits, fontWeight = FontWeight.Bold) }
        }
    }
}
