package com.valrilin.munkoyo_mus

// Type de contenu par défaut des éléments du fil : aucun.
internal val canalStaffContentType: (Any?) -> Any? = { null }
