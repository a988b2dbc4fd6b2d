/*
 * Stand-in for Google Play services' fused location and geofencing, which these machines lack (a
 * Robolectric shadow of LocationServices, named in robolectric.properties). Its clients keep what the
 * app registers (location requests and geofences, each with its PendingIntent) and deliver location
 * results and geofence transitions through those PendingIntents, with the extras Play services puts
 * on them, so the app's receivers get them as on a device.
 */
package playservices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(LocationServices.class)
public class ShadowLocationServices {
    /** The location requests registered, by the PendingIntent that receives their results. */
    public static final Map<PendingIntent, LocationRequest> locationRequests = new LinkedHashMap<>();
    /** The geofences registered, by the PendingIntent that receives their transitions. */
    public static final Map<PendingIntent, List<Geofence>> geofences = new LinkedHashMap<>();

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return client(FusedLocationProviderClient.class);
    }

    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) {
        return client(GeofencingClient.class);
    }

    @Resetter
    public static void reset() {
        locationRequests.clear();
        geofences.clear();
    }

    /** A client that keeps the registrations made with PendingIntents; every call succeeds. */
    private static <T> T client(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "requestLocationUpdates":
                    // A request with a LocationCallback is accepted but never gets a result,
                    // unlike the fused provider.
                    if (args[1] instanceof PendingIntent) locationRequests.put((PendingIntent) args[1], (LocationRequest) args[0]);
                    break;
                case "removeLocationUpdates":
                    locationRequests.remove(args[0]);
                    break;
                case "addGeofences":
                    // The new list replaces any earlier one for this PendingIntent; Play services
                    // keeps earlier geofences with other request ids.
                    geofences.put((PendingIntent) args[1], ((GeofencingRequest) args[0]).getGeofences());
                    break;
                case "removeGeofences":
                    // removeGeofences given a list of request ids removes nothing here, unlike
                    // Play services.
                    geofences.remove(args[0]);
                    break;
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return type.getSimpleName();
                default:
            }
            return Tasks.forResult(null);
        }));
    }

    /** Delivers a location fix to every registered location request. */
    public static void deliverLocation(Context context, Location location) throws PendingIntent.CanceledException {
        for (PendingIntent pendingIntent : new ArrayList<>(locationRequests.keySet())) {
            pendingIntent.send(context, 0, new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                    LocationResult.create(Collections.singletonList(location))));
        }
    }

    /** Delivers a transition (Geofence.GEOFENCE_TRANSITION_*) of the registered geofence with this request id. */
    public static void deliverTransition(Context context, String requestId, int transition, Location location)
            throws PendingIntent.CanceledException {
        for (Map.Entry<PendingIntent, List<Geofence>> entry : new ArrayList<>(geofences.entrySet())) {
            for (Geofence geofence : entry.getValue()) {
                if (!geofence.getRequestId().equals(requestId)) continue;
                Parcel parcel = Parcel.obtain();
                ((Parcelable) geofence).writeToParcel(parcel, 0);
                ArrayList<byte[]> list = new ArrayList<>();
                list.add(parcel.marshall());
                parcel.recycle();
                entry.getKey().send(context, 0, new Intent()
                        .putExtra("com.google.android.location.intent.extra.transition", transition)
                        .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                        .putExtra("com.google.android.location.intent.extra.triggering_location", location));
            }
        }
    }
}
