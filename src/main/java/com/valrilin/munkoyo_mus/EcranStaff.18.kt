package com.valrilin.munkoyo_mus

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Écoute le staff et ses membres. Le formulaire des réglages n'est rempli qu'une fois,
// à la première réception du staff, pour ne pas écraser la saisie en cours.
private fun DisposableEffectScope.ecouterReglages(
    staffId: String,
    staff: MutableState<Staff?>,
    initialise: MutableState<Boolean>,
    nom: MutableState<String>,
    description: MutableState<String>,
    ecritureLibre: MutableState<Boolean>,
    image: MutableState<String>,
    membres: MutableState<List<Membre>>
): DisposableEffectResult {
    val registration = Staffs.ecouterStaff(staffId) { s ->
        staff.value = s
        if (!initialise.value) {
            nom.value = s.nom
            description.value = s.description
            ecritureLibre.value = s.ecritureLibre
            image.value = s.image
            // Set only after copying, so later snapshots still update staff but leave the user's
            // edits in the form untouched.
            initialise.value = true
        }
    }
    val registration1 = Staffs.ecouterMembres(staffId) {
        membres.value = it
    }
    return onDispose {
        // Both listeners are removed when the effect leaves composition; otherwise they would keep
        // writing into these states.
        registration.remove()
        registration1.remove()
    }
}

// Enregistre les réglages du staff ; modifierStaff renvoie un message d'erreur, ou null en cas de succès.
private fun enregistrer(
    scope: CoroutineScope,
    staffId: String,
    envoi: MutableState<Boolean>,
    nom: MutableState<String>,
    description: MutableState<String>,
    image: MutableState<String>,
    ecritureLibre: MutableState<Boolean>,
    echec: MutableState<Boolean>,
    resultat: MutableState<String>
) {
    scope.launch {
        // envoi stays true for the whole call and is cleared only after echec and resultat are
        // set.
        envoi.value = true
        val erreur = Staffs.modifierStaff(staffId, nom.value, description.value, image.value, ecritureLibre.value)
        // A null error means success, so the fixed confirmation text is shown instead.
        echec.value = erreur != null
        resultat.value = erreur ?: "Paramètres enregistrés."
        envoi.value = false
    }
}
