/*
 * Wraps the lyrics dialog content in a rounded Surface that fills the full width and 92% of the
 * height. imePadding lifts it above the on-screen keyboard, and it is inset 14 dp on each side.
 * Every constructor argument is passed unchanged, in the same order, to DialogParolesContent,
 * which is invoked inside the Surface. The MutableState fields are the form and status holders
 * that DialogParoles remembers, so writes made by the content survive recomposition.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class DialogParolesSurface(
    private val trouvee: Parole?,
    private val lecteur: LecteurControleur,
    private val titre: String,
    private val artiste: String,
    private val scope: CoroutineScope,
    private val onFermer: () -> Unit,
    private val edition: MutableState<Boolean>,
    private val onConnexion: () -> Unit,
    private val context: Context,
    private val fTitre: MutableState<String>,
    private val fArtiste: MutableState<String>,
    private val fTexte: MutableState<String>,
    private val erreur: MutableState<String?>,
    private val envoi: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .imePadding()
                .padding(horizontal = 14.dp),
            shape = RoundedCornerShape(30.dp),
            color = marine,
            tonalElevation = 0.dp
        ) {
            // The content object is rebuilt on every recomposition of the Surface; lasting state
            // sits only in the MutableState holders it is given, not in the object itself.
            DialogParolesContent(
                trouvee,
                lecteur,
                titre,
                artiste,
                scope,
                onFermer,
                edition,
                onConnexion,
                context,
                fTitre,
                fArtiste,
                fTexte,
                erreur,
                envoi
            )()
        }
    }
}
