package com.valrilin.munkoyo_mus

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val RougeDroits     = Color(0xFFFF5252)
private val BleuMoi         = Color(0xFF0369A1)
/**
 * Formats 24-hour time with leading zeros, for example 14:05 or 09:30.
 */
private val formatHeureStaff = SimpleDateFormat("HH:mm", Locale.FRANCE)

// Replaces characters not allowed in file names, collapses whitespace and caps the length at 100.
fun nettoyerTitre(t: String): String =
    t.replace(Regex("[\\\\/:*?\"<>|]"), " ").replace(Regex("\\s+"), " ").trim().take(100)

/**
 * Runs the library listing on the IO dispatcher, so it can be called from the main thread. The
 * title must match exactly and case matters. With duplicate titles the first one listed wins, and
 * it returns null when nothing matches.
 */
suspend fun trouverPiste(ctx: Context, titre: String): Piste? =
    withContext(Dispatchers.IO) { Bibliotheque.lister(ctx).firstOrNull { it.titre == titre } }

/* ===============================================================
   BOUTONS STAFF
   =============================================================== */
@Composable private fun couleursChamp(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    cursorColor = ciel,
    focusedBorderColor = ciel, unfocusedBorderColor = Color.White.copy(alpha = 0.18f),
    focusedLabelColor = ciel,
)

@Composable private fun ChampStaff(
    valeur: String, onChange: (String) -> Unit, label: String, lignes: Int = 1
) {
    // Only lignes == 1 gives a single-line field. A larger value lets the text wrap and starts the
    // field that many lines tall.
    OutlinedTextField(
        value = valeur, onValueChange = onChange, label = { Text(label) },
        singleLine = lignes == 1, minLines = lignes,
        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp),
        colors = couleursChamp()
    )
}

@Composable private fun BoutonCiel(
    onClick: () -> Unit, modifier: Modifier = Modifier, actif: Boolean = true,
    contenu: @Composable RowScope.() -> Unit
) {
    // When actif is false the button ignores clicks and shows dimmed white instead of ciel.
    Button(
        onClick = onClick, enabled = actif, shape = RoundedCornerShape(20.dp),
        modifier = modifier.height(52.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = ciel, contentColor = marine,
            disabledContainerColor = Color.White.copy(alpha = 0.10f),
            disabledContentColor = Color.White.copy(alpha = 0.40f)
        ),
        content = contenu
    )
}

@Composable private fun BoutonContour(
    onClick: () -> Unit, modifier: Modifier = Modifier,
    bordure: Color = Color.White.copy(alpha = 0.22f),
    contenu: @Composable RowScope.() -> Unit
) {
    // Uses the same 52dp height and 20dp corners as BoutonCiel, so the two line up in a row.
    OutlinedButton(
        onClick = onClick, modifier = modifier.height(52.dp),
        shape = RoundedCornerShape(20.dp),
        border = BorderStroke(1.dp, bordure),
        content = contenu
    )
}
