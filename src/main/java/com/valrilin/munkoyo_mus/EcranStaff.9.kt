package com.valrilin.munkoyo_mus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Rejoindre un staff via un code d'invitation de 8 caractères. */
@Composable
private fun RejoindreStaff(codeInitial: String, onRetour: () -> Unit, onRejoint: (Staff) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A prefilled code gets the same uppercase and 8-character cap as typed input, so both paths
    // send the same form.
    var code by remember { mutableStateOf(codeInitial.uppercase().take(8)) }
    var nom by remember { mutableStateOf("") }
    var envoi by remember { mutableStateOf(false) }
    var erreur by remember { mutableStateOf<String?>(null) }

    fun rejoindre() {
        // Setting envoi disables the join button until the request fails, so repeated taps cannot
        // start a second join while one is running.
        envoi = true
        erreur = null
        scope.launch {
            // The name is trimmed before sending, but the code is sent exactly as held in state.
            StaffRepository.rejoindreStaff(
                code,
                nom.trim(),
                ProfileRepo.userId(),
                context,
            ).onSuccess { onRejoint(it) }
                .onFailure {
                    // Only failure re-enables the button. On success envoi stays true and
                    // onRejoint takes over.
                    erreur = it.message ?: "Impossible de rejoindre ce staff."
                    envoi = false
                }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        EnteteStaff("Rejoindre un staff", onRetour)
        Spacer(Modifier.height(10.dp))

        CarteDouce {
            Text(
                "Entre le code d'invitation que le créateur t'a donné.",
                color = texteDoux, fontSize = 13.sp,
            )
            Spacer(Modifier.height(10.dp))
            ChampStaff(
                code,
                { code = it.uppercase().take(8) },
                "Code d'invitation (8 caractères)",
            )
        }
        Spacer(Modifier.height(12.dp))
        CarteDouce {
            Text("Choisis ton nom d'affichage", color = ciel, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                "Les membres verront ce nom, jamais ton e-mail.",
                color = texteDoux, fontSize = 12.sp,
            )
            Spacer(Modifier.height(10.dp))
            // The display name is cut to 30 characters as it is typed, so longer pasted text is
            // truncated.
            ChampStaff(nom, { nom = it.take(30) }, "Ton nom d'affichage")
        }

        // Le bandeau d'erreur propose de relancer la tentative
        erreur?.let {
            // Retrying resends whatever code and name are in the fields now, not the values from
            // the failed attempt.
            Box(Modifier.padding(top = 8.dp)) { BandeauErreur(it, { rejoindre() }) }
        }
        Spacer(Modifier.height(18.dp))
        BoutonCiel(
            onClick = { rejoindre() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !envoi,
        ) {
            if (envoi) {
                CircularProgressIndicator(
                    Modifier.size(18.dp), color = ciel, strokeWidth = 2.dp,
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(if (envoi) "Connexion…" else "Rejoindre", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
