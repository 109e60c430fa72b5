// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): topic subscriptions, and pushes handed over by a stand-in server.
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.firebase.surPrincipal
import com.google.firebase.tache
import java.util.concurrent.ConcurrentHashMap

class RemoteMessage internal constructor(val data: Map<String, String>, val notification: Notification?) {
    class Notification internal constructor(val title: String?, val body: String?)
}

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    internal fun rattacher(ctx: Context) = attachBaseContext(ctx)
}

class FirebaseMessaging private constructor() {
    private val sujets = ConcurrentHashMap.newKeySet<String>()

    /** The app's messaging service; when null, the manifest's service for MESSAGING_EVENT is used. */
    @Volatile var service: Class<out FirebaseMessagingService>? = null

    /**
     * Only records the topic in an in-memory set, whereas the real Firebase call registers the
     * subscription with the FCM servers.
     */
    fun subscribeToTopic(topic: String): Task<Void> = tache { sujets.add(valide(topic)); null }

    fun unsubscribeFromTopic(topic: String): Task<Void> = tache { sujets.remove(valide(topic)); null }

    /**
     * Hands a push sent to [topic] to the app's service, on the main thread, when the app is subscribed.
     * Returns whether it was handed over.
     */
    fun livrer(topic: String, data: Map<String, String>, titre: String?, corps: String?): Boolean {
        if (topic !in sujets) return false
        val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as? Context
            ?: return false
        val classe = service ?: chercherService(app) ?: return false
        val message = RemoteMessage(data.toMap(), if (titre == null && corps == null) null else RemoteMessage.Notification(titre, corps))
        surPrincipal {
            // Builds a new service instance and runs its lifecycle directly on the main thread,
            // whereas real Firebase calls onMessageReceived on a background thread.
            val s = classe.getDeclaredConstructor().newInstance()
            s.rattacher(app)
            s.onCreate()
            try { s.onMessageReceived(message) } finally { s.onDestroy() }
        }
        return true
    }

    private fun chercherService(app: Context): Class<out FirebaseMessagingService>? {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        val nom = app.packageManager.queryIntentServices(intent, 0).firstOrNull()?.serviceInfo?.name ?: return null
        return Class.forName(nom, true, app.classLoader).asSubclass(FirebaseMessagingService::class.java)
    }

    private fun valide(topic: String) =
        topic.removePrefix("/topics/").also { require(Regex("[a-zA-Z0-9-_.~%]{1,900}").matches(it)) { "Invalid topic name: $topic" } }

    companion object {
        private val unique by lazy { FirebaseMessaging() }
        @JvmStatic fun getInstance() = unique
    }
}
