package com.valrilin.munkoyo_mus

import java.util.Locale

/**
 * Ordre a-z par nom du staff (insensible a la casse).
 */
class StaffAvecRoleNomComparator : Comparator<StaffAvecRole> {
    override fun compare(a: StaffAvecRole, b: StaffAvecRole): Int {
        // Locale.ROOT keeps the lowercasing the same whatever language the device uses.
        val na = a.staff.nom.lowercase(Locale.ROOT)
        val nb = b.staff.nom.lowercase(Locale.ROOT)
        return na.compareTo(nb)
    }
}
