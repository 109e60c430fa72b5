/*
 * Sends a text message, then clears the draft and shows a notification on success, or stores the
 * error otherwise.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun CanalStaffSendAction(
    ctx: Context,
    staffId: String,
    monNom: String,
    t: String,
    staff: Staff,
    envoi: MutableState<Boolean>,
    texte: MutableState<String>,
    erreur: MutableState<String?>
) {
    // The flag is raised before the suspending send and lowered once it returns.
    envoi.value = true
    val e = Staffs.envoyerMessage(ctx, staffId, monNom, t)
    if (e == null) { texte.value = ""; Notifs.afficher(ctx, "Message envoyé", "Dans « ${staff.nom} »") } else erreur.value = e
    envoi.value = false
}
