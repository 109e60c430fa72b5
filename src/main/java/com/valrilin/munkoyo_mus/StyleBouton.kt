package com.valrilin.munkoyo_mus

/** Quatre styles de bouton : PRINCIPAL, SECONDAIRE, ROUGE, DESACTIVE. */
enum class StyleBouton { PRINCIPAL, SECONDAIRE, ROUGE, DESACTIVE }
