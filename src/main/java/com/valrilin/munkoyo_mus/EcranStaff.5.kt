package com.valrilin.munkoyo_mus

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Sign-in gate shown before the staff screens are reachable.
@Composable
private fun PorteConnexion(onClick: () -> Unit, modifier: Modifier) {
    Column(
        modifier = modifier.fillMaxSize().padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The 64 dp icon sits inside a 96 dp circle, leaving a 16 dp ring on each side: (96 - 64)
        // / 2 = 16.
        Box(
            Modifier.size(96.dp).clip(CircleShape).background(marineMoyen),
            contentAlignment = Alignment.Center
        ) {
            // A null contentDescription marks the logo as decorative, so screen readers skip it.
            Icon(
                painter = painterResource(R.drawable.ic_logo_mono),
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = Color.White
            )
        }
        Spacer(Modifier.height(18.dp))
        Text(
            "Les staffs, c'est mieux à plusieurs",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Crée une communauté ou rejoins celle de tes amis. Connecte-toi avec Google : " +
                "ton e-mail n'est jamais visible par les autres membres.",
            color = texteDoux,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(22.dp))
        // This composable keeps no state; the sign-in itself is left entirely to onClick.
        BoutonCiel(onClick) { Text("Me connecter avec Google") }
    }
}

// Closes the open staff and switches the view to its channel.
private fun selectCanal(staff: Staff, staffOuvert: MutableState<Staff?>, vue: MutableState<VueStaff>) {
    // The open staff is cleared and only the staff's id is stored in the channel view, so the
    // Staff object itself is not held by either state afterwards.
    staffOuvert.value = null
    vue.value = VueStaff.Canal(staff.id)
}
