/*
 * Admin form that publishes an update notice for the version installed on this device.
 * SectionMiseAJourAdmin keeps all form state in remembered MutableStates: the change text, the
 * mandatory switch, the dialog flag, the result text, the failure flag and the retry action. The
 * publish button only opens a confirmation dialog, whose confirm button is PanneauAdminBouton.
 * Confirming closes the dialog and calls panneauAdminEnvoyerMiseAJour, which builds a JSON body,
 * sends it through Admin.envoyer in the composable's coroutine scope, and writes progress, then an
 * error or success text, into resultatMaj and majEchec. Each send also stores a resend lambda in
 * relancerMaj, which ResultatAction uses as its retry action.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Admin : publie l'avis de mise à jour (munkoyo_config/mise_a_jour, lu par [MiseAJour]) pour la
 * version installée sur cet appareil ; les appareils plus anciens reçoivent alors l'alerte.
 */
@Composable
fun SectionMiseAJourAdmin() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Version code and name are read once when the section enters composition and stay fixed while
    // it is shown.
    val codeInstalle = remember { MiseAJour.versionCode(ctx) }
    val nomInstalle = remember { MiseAJour.versionNom(ctx) }
    val confirmerMaj = remember { mutableStateOf(false) }
    val messageMaj = remember { mutableStateOf("") }
    val obligatoire = remember { mutableStateOf(false) }
    // Switches ResultatAction into its error display; it is reset to false at the start of each
    // send.
    val majEchec = remember { mutableStateOf(false) }
    // Remplacé à chaque envoi par le renvoi du même avis ; d'ici là, rouvre la confirmation.
    val relancerMaj = remember { mutableStateOf<() -> Unit>({ confirmerMaj.value = true }) }
    // An empty string means no result yet, and it reaches ResultatAction as null.
    val resultatMaj = remember { mutableStateOf("") }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.SystemUpdate, contentDescription = null, tint = ciel)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Avis de mise à jour", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 17.sp)
        }
        Text(
            "Version installée ici : $nomInstalle ($codeInstalle). La publier avertit les appareils plus anciens.",
            color = texteDoux,
            fontSize = 12.sp
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Each edit is cut to 500 characters; the body later sends this text trimmed.
        OutlinedTextField(
            value = messageMaj.value,
            onValueChange = { messageMaj.value = it.take(500) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Ce qui change") },
            minLines = 2,
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = ciel, cursorColor = ciel)
        )
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 4.dp)) {
            // Only changes the dialog wording and the obligatoire field of the next send; it sends
            // nothing by itself.
            Switch(
                checked = obligatoire.value,
                onCheckedChange = { obligatoire.value = it },
                colors = SwitchDefaults.colors(checkedTrackColor = ciel, checkedThumbColor = marine)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text("Mise à jour obligatoire", color = Color.White, fontSize = 13.sp)
        }
        // Opens the confirmation only; nothing is sent until Publier is pressed in the dialog.
        Button(
            onClick = { confirmerMaj.value = true },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = ciel, contentColor = marine)
        ) { Text("Publier la mise à jour") }
        // relancerMaj.value is read at composition, so after a first send the retry resends
        // directly, without reopening the confirmation.
        ResultatAction(message = resultatMaj.value.ifBlank { null }, erreur = majEchec.value, onReessayer = relancerMaj.value)
    }
    // The dialog exists only while confirmerMaj is true; dismissing it or pressing Annuler sets it
    // to false.
    if (confirmerMaj.value) {
        // The dialog takes its colours from schema rather than from the surrounding theme.
        MaterialTheme(colorScheme = schema) {
            AlertDialog(
                onDismissRequest = { confirmerMaj.value = false },
                title = { Text("Publier la version $nomInstalle ?", fontWeight = FontWeight.Bold, color = Color.White) },
                text = {
                    Text(
                        if (obligatoire.value) "Les appareils plus anciens devront se mettre à jour."
                        else "Les appareils plus anciens verront l'alerte « Mise à jour disponible »."
                    )
                },
                confirmButton = {
                    PanneauAdminBouton(
                        scope, codeInstalle, nomInstalle, confirmerMaj, messageMaj,
                        obligatoire, majEchec, relancerMaj, resultatMaj
                    )
                },
                dismissButton = { TextButton(onClick = { confirmerMaj.value = false }) { Text("Annuler", color = ciel) } }
            )
        }
    }
}

/** Libellé du bouton qui confirme la publication. */
@Composable
private fun LibellePublier() {
    Text("Publier", color = ciel, fontWeight = FontWeight.Bold)
}

/**
 * Envoie l'avis au serveur d'administration (route /api/admin/mise-a-jour), qui écrit
 * munkoyo_config/mise_a_jour ; [actif] dit si l'avis est actif. Le résultat s'affiche dans
 * resultatMaj (majEchec en cas d'échec) et relancerMaj renvoie le même avis.
 */
private fun panneauAdminEnvoyerMiseAJour(
    scope: CoroutineScope,
    codeInstalle: Long,
    nomInstalle: String,
    messageMaj: MutableState<String>,
    obligatoire: MutableState<Boolean>,
    majEchec: MutableState<Boolean>,
    relancerMaj: MutableState<() -> Unit>,
    resultatMaj: MutableState<String>,
    actif: Boolean,
) {
    // The body always carries the installed version and actif. The message is trimmed, so text
    // made only of spaces is sent as "" and "  Correctifs " is sent as "Correctifs".
    val corps = JSONObject()
        .put("actif", actif)
        .put("versionCode", codeInstalle)
        .put("versionName", nomInstalle)
        .put("message", messageMaj.value.trim())
        .put("obligatoire", obligatoire.value)
    // The retry lambda calls this function again, so it rebuilds the body from the text and switch
    // as they are when retry is pressed, not as they were for this send.
    relancerMaj.value = {
        panneauAdminEnvoyerMiseAJour(
            scope, codeInstalle, nomInstalle, messageMaj, obligatoire, majEchec, relancerMaj, resultatMaj, actif
        )
    }
    // Clears the error and shows a pending text right away, before the request starts.
    majEchec.value = false
    resultatMaj.value = "Publication en cours…"
    // rememberCoroutineScope is cancelled when the section leaves composition, and a pending send
    // and its result update are cancelled with it.
    scope.launch {
        val erreur = Admin.envoyer("/api/admin/mise-a-jour", corps)
        // Admin.envoyer returns null on success; otherwise its returned text is shown as the
        // failure message.
        majEchec.value = erreur != null
        resultatMaj.value = erreur ?: "Version $nomInstalle publiée : les appareils plus anciens verront l'alerte."
    }
}

/**
 * Confirm button of the dialog; it always sends with actif = true.
 */
@Composable
private fun PanneauAdminBouton(
    scope: CoroutineScope,
    codeInstalle: Long,
    nomInstalle: String,
    confirmerMaj: MutableState<Boolean>,
    messageMaj: MutableState<String>,
    obligatoire: MutableState<Boolean>,
    majEchec: MutableState<Boolean>,
    relancerMaj: MutableState<() -> Unit>,
    resultatMaj: MutableState<String>,
) {
    // The lambda is remembered only by scope and version; the MutableState holders it captures are
    // themselves remembered, so their .value is read fresh at click time.
    val action = remember(scope, codeInstalle, nomInstalle) {
        {
            // Closes the dialog before sending; progress and result then show under the form
            // through resultatMaj.
            confirmerMaj.value = false
            panneauAdminEnvoyerMiseAJour(
                scope,
                codeInstalle,
                nomInstalle,
                messageMaj,
                obligatoire,
                majEchec,
                relancerMaj,
                resultatMaj,
                actif = true
            )
        }
    }
    TextButton(
        onClick = action
    ) { LibellePublier() }
}
