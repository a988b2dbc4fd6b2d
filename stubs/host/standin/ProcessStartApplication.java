/*
 * STAND-IN for what Android gives a new process before Application.onCreate, for the tests and the
 * start (robolectric.properties names it as the application): the SDK's singletons start empty, as
 * in a new process, and WorkManager is initialized, as the initializer in a device's merged
 * manifest would do it, here with WorkManager's test driver on a synchronous executor. Then the
 * app's own AnalyticsApplication.onCreate runs.
 */
package standin;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.lang.reflect.Field;

import app.beacon.db.BbSettingsDao;
import app.beacon.db.BeaconDao;
import app.beacon.db.BeaconStore;
import app.beacon.db.GeoDao;
import app.beacon.db.HolidayDao;
import app.beacon.db.SdkConfigDao;
import app.beacon.db.UserStatusDao;
import app.db.DatabaseHelper;
import app.valnerio.geofence.BbGeofenceManager;
import beacon.scan.BeaconScanManager;
import jp.co.midelor.plusm.utils.AnalyticsApplication;
import jp.valnerio.manager.BbManager;
import jp.valnerio.manager.notification.BbNotificationManager;
import location.BbLocationManager;

public class ProcessStartApplication extends AnalyticsApplication {
    @Override
    public void onCreate() {
        newProcess(this);
        super.onCreate();
    }

    /** What a new process starts with: the SDK's singletons empty, WorkManager initialized. */
    public static void newProcess(Context context) {
        for (Class<?> singleton : new Class<?>[] {DatabaseHelper.class, BbSettingsDao.class, SdkConfigDao.class,
                UserStatusDao.class, GeoDao.class, HolidayDao.class, BeaconStore.class, BeaconDao.class, BbManager.class,
                BbNotificationManager.class, BeaconScanManager.class, BbGeofenceManager.class, BbLocationManager.class}) {
            try {
                // Only the field named instance is cleared here; other static state in these
                // classes stays, unlike in a fresh process.
                Field instance = singleton.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }
}
