package jp.co.midelor.plusm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import jp.valnerio.manager.BbManager

class AppFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val bbManager = BbManager.getOrCreate(applicationContext)

        // Only messages that the manager accepts through isValneRioMessage are passed on to
        // onReceiveRemoteMessageData; any other push is
        // ignored here.
        if (bbManager.isValneRioMessage(message.data)) {
            bbManager.onReceiveRemoteMessageData(message.data)
        }
    }

    /**
     * Each new messaging token is handed straight to the manager so it never keeps using a stale
     * one.
     */
    override fun onNewToken(token: String) {
        val bbManager = BbManager.getOrCreate(applicationContext)
        bbManager.registerFcmToken(token)
    }
}
