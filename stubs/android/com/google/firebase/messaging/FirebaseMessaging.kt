/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging: FirebaseMessaging,
 * FirebaseMessagingService, RemoteMessage), Google's push service. The served SDK needs the
 * project's Firebase configuration, which is not ours, and Google's servers, so it cannot start
 * here. This plain stand-in gives the members the app calls: a registration token made once per
 * process, and the service whose callbacks a delivered message runs through.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    /** This install's registration token. */
    val token: Task<String> = Tasks.forResult(UUID.randomUUID().toString())

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** A message as delivered: its data payload and its optional notification payload. */
class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)
}

abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onDeletedMessages() {}

    open fun onMessageSent(msgId: String) {}

    open fun onSendError(msgId: String, exception: Exception) {}
}
