package com.valrilin.munkoyo_mus

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ExitToApp
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Onglet 2 : le compte (photo, nom, e-mail) ou l'invitation à se connecter, la boîte de réception,
 * « Nous écrire » (utilisateur) ou le panneau admin, la déconnexion et « Quitter ».
 */
@Composable
fun EcranProfil(onOuvrirProfil: () -> Unit, onDeconnecter: () -> Unit, onQuitter: () -> Unit) {
    val u = Compte.utilisateur
    if (u != null && BoiteReception.ouvrirDemande) {
        EcranMessages(onRetour = { BoiteReception.ouvrirDemande = false })
        return
    }
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Mon compte", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 22.sp)
        Spacer(modifier = Modifier.height(12.dp))
        if (u == null) {
            Column(modifier = carte(), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Rounded.AccountCircle, contentDescription = null, tint = ciel, modifier = Modifier.size(56.dp))
                Text(
                    "Connecte-toi avec Google pour nous écrire et retrouver ton historique sur tous tes appareils.",
                    color = texteDoux, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp)
                )
                Button(
                    onClick = onOuvrirProfil,
                    enabled = !Compte.connexionEnCours,
                    colors = ButtonDefaults.buttonColors(containerColor = ciel, contentColor = marine)
                ) { Text(if (Compte.connexionEnCours) "Connexion…" else "Se connecter avec Google") }
            }
        } else {
            Row(modifier = carte(), verticalAlignment = Alignment.CenterVertically) {
                PhotoProfil(u.photoUrl?.toString() ?: "", Modifier.size(64.dp))
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(u.displayName ?: "", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                    Text(u.email ?: "", color = texteDoux, fontSize = 13.sp)
                    if (Compte.estAdmin) Text("Administrateur", color = ciel, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Boîte de réception, avec le nombre de messages (admin) ou de réponses (utilisateur) non lus.
            Row(
                modifier = carte().clickable { BoiteReception.ouvrirDemande = true },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Rounded.Inbox, contentDescription = null, tint = ciel)
                Spacer(modifier = Modifier.width(8.dp))
                Text("Boîte de réception", color = Color.White, fontSize = 15.sp, modifier = Modifier.weight(1f))
                val nonLus = BoiteReception.nonLus
                if (nonLus > 0) Pastille("$nonLus")
            }
            Spacer(modifier = Modifier.height(12.dp))
            if (Compte.estAdmin) PanneauAdmin() else SectionNousEcrire()
            Spacer(modifier = Modifier.height(16.dp))
            OutlinedButton(onClick = onDeconnecter, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.AutoMirrored.Rounded.Logout, contentDescription = null, tint = ciel)
                Spacer(modifier = Modifier.width(8.dp))
                Text("Se déconnecter", color = ciel)
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedButton(onClick = onQuitter, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.AutoMirrored.Rounded.ExitToApp, contentDescription = null, tint = texteDoux)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Quitter l'application", color = texteDoux)
        }
    }
}

/** Admin : tableau de bord, messages des utilisateurs, annonces récentes, avis de mise à jour. */
@Composable
private fun PanneauAdmin() {
    val scope = rememberCoroutineScope()
    var resume by remember { mutableStateOf<Admin.Resume?>(null) }
    var annonces by remember { mutableStateOf<List<Admin.Annonce>>(emptyList()) }
    var chargement by remember { mutableStateOf(false) }
    var erreur by remember { mutableStateOf<String?>(null) }

    fun charger() {
        scope.launch {
            chargement = true
            try {
                resume = Admin.charger()
                annonces = Admin.annonces()
                erreur = null
            } catch (e: Exception) {
                erreur = Erreurs.message(e)
            }
            chargement = false
        }
    }

    LaunchedEffect(Unit) { charger() }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Dashboard, contentDescription = null, tint = ciel)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Tableau de bord", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.weight(1f))
            if (chargement) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = ciel, strokeWidth = 2.dp)
            else TextButton(onClick = { charger() }) { Text("Actualiser", color = ciel) }
        }
        erreur?.let { BandeauErreur(message = it, onReessayer = { charger() }) }
        resume?.let { r ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chiffre("Installations", r.installations)
                Chiffre("Comptes", r.comptes)
                Chiffre("Recherches en cache", r.recherchesEnCache)
            }
            Column(modifier = carte().padding(top = 0.dp)) {
                LigneJour("Jour", "Actifs", "Recherches", "Téléch.", texteDoux)
                r.jours.forEach { j ->
                    LigneJour(j.date, "${j.actifs}", "${j.recherches}", "${j.telechargements}", Color.White)
                }
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        SectionMessagesAdmin()
        Spacer(modifier = Modifier.height(12.dp))
        Text("Annonces récentes", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 17.sp)
        if (annonces.isEmpty() && erreur == null && !chargement) {
            Text("Aucune annonce pour le moment.", color = texteDoux, fontSize = 13.sp)
        }
        annonces.forEach { a ->
            Column(modifier = carte().padding(top = 0.dp)) {
                Text(a.titre, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Text(a.message, color = Color.White, fontSize = 13.sp)
                Text(formatDate.format(java.util.Date(a.date)), color = texteDoux, fontSize = 11.sp)
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        SectionMiseAJourAdmin()
    }
}

@Composable
private fun RowScope.Chiffre(libelle: String, valeur: Long) {
    Column(modifier = carte().weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$valeur", color = ciel, fontWeight = FontWeight.Bold, fontSize = 20.sp)
        Text(libelle, color = texteDoux, fontSize = 11.sp)
    }
}

@Composable
private fun LigneJour(date: String, actifs: String, recherches: String, telechargements: String, couleur: Color) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(date, color = couleur, fontSize = 12.sp, modifier = Modifier.weight(1.6f))
        for (v in listOf(actifs, recherches, telechargements)) Text(v, color = couleur, fontSize = 12.sp, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun Pastille(texte: String) {
    Text(
        texte, color = marine, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(ciel).padding(horizontal = 10.dp, vertical = 3.dp)
    )
}

private fun carte(): Modifier = Modifier
    .fillMaxWidth()
    .padding(vertical = 4.dp)
    .clip(RoundedCornerShape(16.dp))
    .background(marineMoyen)
    .padding(12.dp)
