package com.valrilin.munkoyo_mus

import androidx.compose.foundation.lazy.LazyListScope

// Panneau de lecture affiché comme élément de la liste.
internal fun LazyListScope.PanneauLectureItem(lecteur: LecteurControleur, onOuvrir: () -> Unit) {
    // Wrapped in a single list item, so the panel scrolls with the rows.
    item { PanneauLecture(lecteur, onOuvrir) }
}
