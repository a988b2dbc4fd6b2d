package jp.co.midelor.plusm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import jp.valnerio.manager.BbManager

class AppFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val bbManager = BbManager.B.a(applicationContext)

        // Only messages that the manager accepts through Z are passed on to g0; any other push is
        // ignored here.
        if (bbManager.Z(message.data)) {
            bbManager.g0(message.data)
        }
    }

    /**
     * Each new messaging token is handed straight to the manager so it never keeps using a stale
     * one.
     */
    override fun onNewToken(token: String) {
        val bbManager = BbManager.B.a(applicationContext)
        bbManager.i0(token)
    }
}
