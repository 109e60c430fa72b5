/*
 * Wraps the karaoke sheet in a rounded, bordered surface that fills the width and 94 % of the
 * available height and moves up with the on-screen keyboard, then hands every value it received,
 * unchanged, to KaraokeSheetContent. The class only holds what its constructor captures: plain
 * values, MutableState holders, launchers and the coroutine scope. invoke() must run inside
 * composition to emit anything. The MutableState objects are passed by reference, so writes made
 * deeper in the sheet reach the holders the caller created. Plain values such as indexEtape, total
 * or indexParole are fixed per instance, so showing new ones needs a new instance.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The parameter list matches KaraokeThemeContent and the arguments given to KaraokeSheetContent
 * one for one, and invoke() forwards each by name, so adding or renaming a parameter means
 * changing all three together.
 */
internal class KaraokeSurfaceContent(
    private val indexEtape: Int,
    private val scrollState: ScrollState,
    private val fermetureActive: Boolean,
    private val onClose: () -> Unit,
    private val titreSource: String,
    private val sessionState: MutableState<Karaoke.Session?>,
    private val mention: String,
    private val etapeState: MutableState<EtapeKaraoke>,
    private val fileChooser: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val importUriState: MutableState<Uri?>,
    private val importNomState: MutableState<String>,
    private val parolesState: MutableState<String>,
    private val progressionState: MutableState<Int>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val instruState: MutableState<Karaoke.Instrumental?>,
    private val gainVoixState: MutableState<Float>,
    private val resultatState: MutableState<File?>,
    private val titreFinalState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val volumeState: MutableState<Float>,
    private val dureeMsState: MutableState<Long>,
    private val total: Long,
    private val lignesParoles: List<String>,
    private val linesState: LazyListState,
    private val indexParole: Int,
    private val artisteSource: String,
    private val occupeState: MutableState<Boolean>,
    private val erreurFinState: MutableState<String?>,
    private val emplacementState: MutableState<String?>,
    private val voirPartageState: MutableState<Boolean>,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val piste: Piste?,
    private val player: LecteurControleur?
) {
    // Being an operator lets a caller write KaraokeSurfaceContent(...)() inside composition, which
    // is how KaraokeThemeContent uses it.
    @Composable
    operator fun invoke() {
        // fillMaxHeight(0.94f) leaves a strip above the sheet, e.g. 800 dp available gives 752 dp.
        // imePadding comes before the 10 dp side padding, so the keyboard inset is taken off
        // first. With both elevations at zero there is no shadow or tonal tint, and the faint
        // white border is the only edge.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.94f)
                .imePadding()
                .padding(horizontal = 10.dp, vertical = 0.dp),
            shape = RoundedCornerShape(32.dp),
            color = marine,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.07f))
        ) {
            // The sheet is built and called inside the surface's content lambda, so it draws
            // within the surface's 32 dp rounded shape and inherits its content colour.
            KaraokeSheetContent(
                indexEtape = indexEtape,
                scrollState = scrollState,
                fermetureActive = fermetureActive,
                onClose = onClose,
                titreSource = titreSource,
                sessionState = sessionState,
                mention = mention,
                etapeState = etapeState,
                fileChooser = fileChooser,
                importUriState = importUriState,
                importNomState = importNomState,
                parolesState = parolesState,
                progressionState = progressionState,
                context = context,
                scope = scope,
                instruState = instruState,
                gainVoixState = gainVoixState,
                resultatState = resultatState,
                titreFinalState = titreFinalState,
                messageState = messageState,
                volumeState = volumeState,
                dureeMsState = dureeMsState,
                total = total,
                lignesParoles = lignesParoles,
                linesState = linesState,
                indexParole = indexParole,
                artisteSource = artisteSource,
                occupeState = occupeState,
                erreurFinState = erreurFinState,
                emplacementState = emplacementState,
                voirPartageState = voirPartageState,
                permission = permission,
                piste = piste,
                player = player
            )()
        }
    }
}
