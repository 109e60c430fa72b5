package com.valrilin.munkoyo_mus

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
fun EcranStaff(onConnexion: () -> Unit, modifier: Modifier = Modifier) {
    var vue by remember { mutableStateOf<VueStaff>(VueStaff.Liste) }
    var staffPropose by remember { mutableStateOf<Staff?>(null) }
    val codeDemande = Staffs.codeDemande
    // Both requests are read before the sign-in check, so they are consumed even when signed out
    // and the chosen view is kept for after sign-in.
    LaunchedEffect(codeDemande) {
        val code = Staffs.codeDemande
        if (code != null) {
            vue = VueStaff.Rejoindre(code)
            // Clearing the request lets the same code trigger again later, since the key goes back
            // through null.
            Staffs.codeDemande = null
        }
    }
    val ouvrir = Staffs.ouvrirStaffDemande
    LaunchedEffect(ouvrir) {
        val id = Staffs.ouvrirStaffDemande
        if (id != null) {
            // A blank id clears the request without leaving the current view.
            if (id.isNotBlank()) vue = VueStaff.Canal(id)
            Staffs.ouvrirStaffDemande = null
        }
    }

    if (!Compte.estConnecte) {
        PorteConnexion(onConnexion = onConnexion, modifier = modifier)
        return
    }

    // Back goes up one level: comments and settings return to their channel, the rest to the list.
    BackHandler(enabled = vue !is VueStaff.Liste) {
        vue = when (val v = vue) {
            is VueStaff.Commentaires -> VueStaff.Canal(v.staffId)
            is VueStaff.Reglages -> VueStaff.Canal(v.id)
            else -> VueStaff.Liste
        }
    }

    Box(modifier.fillMaxSize()) {
        when (val v = vue) {
            is VueStaff.Liste -> ListeStaffs(
                onCreer = { vue = VueStaff.Creer },
                onRejoindre = { vue = VueStaff.Rejoindre("") },
                onCanal = { vue = VueStaff.Canal(it) }
            )
            is VueStaff.Creer -> CreerStaff(
                onRetour = { vue = VueStaff.Liste },
                onStaffCree = { staff ->
                    staffPropose = staff
                    vue = VueStaff.Liste
                }
            )
            is VueStaff.Rejoindre -> RejoindreStaff(
                code = v.code,
                onRetour = { vue = VueStaff.Liste },
                onStaffChoisi = { staff ->
                    vue = VueStaff.Canal(staff.id)
                }
            )
            is VueStaff.Canal -> CanalStaff(
                v.id,
                onRetour = { vue = VueStaff.Liste },
                onReglages = { vue = VueStaff.Reglages(v.id) },
                onCommentaire = { message ->
                    vue = VueStaff.Commentaires(
                        staffId = v.id,
                        postId = message.id,
                        postTexte = message.texte.ifBlank { message.chanson?.titre.orEmpty() },
                        postAuteur = message.auteurNom
                    )
                }
            )
            is VueStaff.Reglages -> ReglagesStaff(
                id = v.id,
                onRetour = { vue = VueStaff.Canal(v.id) },
                onQuitter = { vue = VueStaff.Liste }
            )
            is VueStaff.Commentaires -> CommentairesStaff(
                commentaires = v,
                onRetour = { vue = VueStaff.Canal(v.staffId) }
            )
        }
    }
    // After creating a staff the list shows with this dialog on top; accepting opens the new
    // channel, dismissing stays on the list.
    staffPropose?.let { staff ->
        DialogInvitation(
            staff = staff,
            onDismiss = { staffPropose = null },
            onInvitation = {
                staffPropose = null
                vue = VueStaff.Canal(staff.id)
            }
        )
    }
}
