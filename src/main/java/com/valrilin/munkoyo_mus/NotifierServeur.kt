package com.valrilin.munkoyo_mus

import org.json.JSONObject

/**
 * Envoie une notification au serveur.
 */
suspend fun notifierServeur(corps: JSONObject) {
    // Nothing is caught here, so any exception from Admin.envoyer reaches the caller.
    Admin.envoyer("/api/staff/notifier", corps)
}
