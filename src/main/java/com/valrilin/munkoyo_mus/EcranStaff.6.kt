package com.valrilin.munkoyo_mus

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Login
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lists the user's staffs: header row, action buttons, error banner,
// empty and loading states, then the scrollable list.
@Composable
private fun ListeStaffs(
    onCreerStaff: () -> Unit,
    onRejoindre: () -> Unit,
    onOuvrirStaff: (String) -> Unit
) {
    // Read once so the empty, loading and list checks below all see the same list.
    val liste = Staffs.mesStaffs

    Column(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Top bar : logo + titre + rafraîchir
        Row(
            Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The logo is decorative; the title next to it names the screen.
            Icon(
                painter = painterResource(id = R.drawable.ic_logo_mono),
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(34.dp)
            )
            Spacer(Modifier.width(10.dp))
            // The weight pushes the refresh button to the right edge.
            Text(
                text = "Staffs",
                color = Color.White,
                fontWeight = FontWeight.Black,
                fontSize = 24.sp,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = { Staffs.rafraichir() }) {
                Icon(Icons.Rounded.Refresh, contentDescription = "Rafraîchir", tint = Color.White)
            }
        }

        // Deux actions : Créer (primary) et Rejoindre (outline)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both buttons take weight 1, so each gets half the width minus the 10 dp gap.
            BoutonCiel(onCreerStaff, Modifier.weight(1f)) {
                Icon(Icons.Rounded.Add, contentDescription = null)
                Text("Créer")
            }
            BoutonContour(onRejoindre, Modifier.weight(1f)) {
                Icon(Icons.Rounded.Login, contentDescription = null)
                Text("Rejoindre")
            }
        }

        // Bandeau d'erreur
        Staffs.erreur?.let {
            Box(Modifier.padding(top = 8.dp), contentAlignment = Alignment.TopStart) {
                // Retry runs the same refresh as the top-bar button.
                BandeauErreur(it, { Staffs.rafraichir() })
            }
        }

        // État vide
        if (liste.isEmpty() && !Staffs.chargement && Staffs.erreur == null) {
            // Shown only when nothing is loading and no error is displayed, so it never appears
            // together with the spinner or the error banner.
            Column(
                Modifier.fillMaxWidth().padding(top = 56.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    Modifier
                        .size(96.dp)
                        .clip(CircleShape)
                        .background(marineMoyen),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Rounded.Groups,
                        contentDescription = null,
                        tint = texteDoux,
                        modifier = Modifier.size(52.dp)
                    )
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    "Tu n'es dans aucun staff pour le moment.",
                    color = texteDoux,
                    fontSize = 14.sp
                )
                Text(
                    "Crée le tien ou rejoins-en un avec un code.",
                    color = texteDoux,
                    fontSize = 12.sp
                )
            }
        }

        // Chargement initial
        if (Staffs.chargement && liste.isEmpty()) {
            // The spinner replaces the list only while it is empty; a refresh with staffs already
            // loaded keeps the list on screen.
            Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = ciel, strokeWidth = 3.dp)
            }
        }

        // Liste
        val contenuListe: LazyListScope.() -> Unit = remember(liste, onOuvrirStaff) {
            {
                // Keys by staff id so rows keep their state and position when the list changes;
                // two staffs with the same id would make LazyColumn throw. The builder lambda is
                // rebuilt only when the list or the callback changes.
                items(liste.size, key = { liste[it].staff.id }) { i ->
                    StaffItem(liste[i], onOuvrirStaff)
                }
            }
        }

        // Placed last in the Column, it fills only the height left below the header, actions and
        // states.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = 14.dp, bottom = 24.dp),
            content = contenuListe
        )
    }
}
