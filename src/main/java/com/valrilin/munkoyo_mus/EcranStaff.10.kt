package com.valrilin.munkoyo_mus

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun getCode(state: MutableState<String>): String = state.value

private fun getMonNom(state: MutableState<String>): String = state.value

private fun getEnvoi(state: MutableState<Boolean>): Boolean = state.value

private fun setEnvoi(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun getErreur(state: MutableState<String?>): String? = state.value

// Joins the staff for the entered code; on failure the error message is shown instead.
private fun rejoindreStaff(
    scope: CoroutineScope, context: Context, onPret: (Staff) -> Unit,
    envoi: MutableState<Boolean>, erreur: MutableState<String?>,
    code: MutableState<String>, monNom: MutableState<String>
) {
    scope.launch {
        // Clears the earlier error as the new attempt starts, so an old message is not shown while
        // this request is running.
        setEnvoi(envoi, true); setErreur(erreur, null)
        val (staff, err) = Staffs.rejoindre(context, code.value, monNom.value)
        if (staff != null) { Notifs.afficher(context, "Staff rejoint", staff.nom); onPret(staff) }
        else setErreur(erreur, err)
        // Reached after both outcomes, so the sending flag drops whether the join succeeded or
        // returned an error.
        setEnvoi(envoi, false)
    }
}
