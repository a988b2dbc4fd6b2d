/*
 * STAND-IN for Firebase Cloud Messaging's registration service, which these machines can't reach:
 * a Robolectric shadow (named in robolectric.properties; in FirebaseMessaging's package because the
 * constructor it replaces takes that package's types) of FirebaseMessaging.getInstance() and
 * getToken(). It issues the app one registration token and keeps it until the process (the test)
 * ends; messages themselves are delivered as FCM delivers them, through the app's
 * FirebaseMessagingService.
 */
package com.google.firebase.messaging;

import com.google.android.datatransport.TransportFactory;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.inject.Provider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.util.UUID;
import java.util.concurrent.Executor;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    private static FirebaseMessaging instance;
    private static String token;

    @Implementation
    protected static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = Shadow.newInstance(FirebaseMessaging.class, new Class<?>[] {FirebaseApp.class,
                    FirebaseInstanceIdInternal.class, Provider.class, Subscriber.class, Metadata.class, GmsRpc.class,
                    Executor.class, Executor.class, Executor.class}, new Object[9]);
        }
        return instance;
    }

    /** No Firebase app, installation or transport behind this one. */
    @Implementation
    protected void __constructor__(FirebaseApp app, FirebaseInstanceIdInternal iid, Provider<TransportFactory> transport,
                                   Subscriber subscriber, Metadata metadata, GmsRpc rpc, Executor taskExecutor,
                                   Executor initExecutor, Executor fileExecutor) {
    }

    @Implementation
    protected Task<String> getToken() {
        // Completes at once with a token made locally (32 hex digits), while FirebaseMessaging
        // fetches one from FCM.
        return Tasks.forResult(currentToken());
    }

    /** The token this app has been issued. */
    public static synchronized String currentToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }

    @Resetter
    public static synchronized void reset() {
        instance = null;
        token = null;
    }
}
