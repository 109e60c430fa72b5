package com.valrilin.munkoyo_mus

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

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
    // The lambda is rebuilt only when scope, codeInstalle or nomInstalle change; the state holders
    // it uses are the ones passed at that build.
    val action = remember(scope, codeInstalle, nomInstalle) {
        {
            // The confirmation closes before the update request starts.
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
                vers = true
            )
        }
    }
    TextButton(
        onClick = action
    ) { ecranProfilLambda16() }
}
