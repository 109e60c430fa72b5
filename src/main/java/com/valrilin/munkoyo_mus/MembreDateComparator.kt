package com.valrilin.munkoyo_mus

/**
 * Ordre croissant par date d'ajout (plus ancien en premier).
 */
class MembreDateComparator : Comparator<Membre> {
    /**
     * Equal dates compare as 0, with no further tie-break.
     */
    override fun compare(a: Membre, b: Membre): Int =
        a.date.compareTo(b.date)
}
