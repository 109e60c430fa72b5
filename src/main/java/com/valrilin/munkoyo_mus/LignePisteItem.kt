package com.valrilin.munkoyo_mus

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

// Une ligne par piste : tap = lecture, appui long = choix de la piste cible.
internal fun LazyListScope.LignePisteItem(
    items: List<Piste>,
    lecteur: LecteurControleur,
    filtrees: List<Piste>,
    cible: MutableState<Piste?>
) {
    // Keys are piste.id, so ids must be unique within items, because Compose throws on duplicate
    // keys.
    items(
        items.size,
        key = ClePiste(cle = { _, piste -> piste.id }, items = items),
        itemContent = { index ->
            PisteItem(items, lecteur, filtrees, cible, index)
        },
        contentType = TypePiste(items)
    )
}
