package com.valrilin.munkoyo_mus

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

// Affiche les messages push reçus : notification d'abord, sinon champs de données.
class MunkoyoMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Title falls back from the notification, to data "titre", to the app name. Body falls
        // back to data "message", then empty.
        val titre = message.notification?.title ?: message.data["titre"] ?: "MUNKOYO MUSIQUE"
        val corps = message.notification?.body ?: message.data["message"] ?: ""
        // A push of a staff carries its staffId, so a tap opens that staff.
        val staffId = message.data["staffId"]
        if (staffId != null) Annonces.afficherStaff(this, titre, corps, staffId, message.data["type"] ?: "staff")
        else Annonces.afficher(this, titre, corps, message.data["type"])
    }
}
