package com.valrilin.munkoyo_mus

import androidx.compose.runtime.MutableState

/** Envoie un commentaire sous le nom de l'auteur (« Membre » si inconnu ou vide).
 *  En cas d'échec, le message d'erreur est affiché et le texte est conservé. */
suspend fun envoyerCommentaire(
    initial: StaffAvecRole?,
    v: VueStaff.Commentaires,
    t: String,
    envoi: MutableState<Boolean>,
    texte: MutableState<String>,
    erreur: MutableState<String?>,
) {
    // Set before the suspending call so the flag spans the whole send.
    envoi.value = true

    val nom = initial?.monNom?.takeIf { it.isNotBlank() } ?: "Membre"
    val err = Staffs.commenter(v.staffId, v.msgId, nom, t)
    // The text is cleared only on success; on failure it stays so it can be resent.
    if (err == null) texte.value = "" else erreur.value = err
    envoi.value = false
}
