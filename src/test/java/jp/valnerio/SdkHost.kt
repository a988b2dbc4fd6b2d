package jp.valnerio

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.beacon.db.BbSettingsDao
import app.beacon.db.BeaconStore
import app.config.AppSettings
import app.usergroup.BeaconCampaign
import app.usergroup.BeaconContent
import app.usergroup.UserGroupInfo
import beacon.ResultStatusCode
import jp.valnerio.manager.BbManager
import jp.valnerio.manager.BeaconEventListener
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import playservices.ShadowLocationServices
import sdkserver.SdkServer
import standin.ProcessStartApplication

/**
 * The SDK as an app runs it in a test: a new process (the SDK's singletons gone), WorkManager, a
 * device with BLE and location permission, the stand-in SDK server, and this as the app's listener.
 */
class SdkHost : BeaconEventListener {
    val app: Application = RuntimeEnvironment.getApplication()
    val events = mutableListOf<String>()
    val server: SdkServer = SdkServer.start()
    val manager: BbManager
    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    init {
        // the process starts in the background
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // A process state left over from an earlier test is moved to stopped, so this process
        // starts in the background.
        if (process.currentState.isAtLeast(Lifecycle.State.STARTED)) process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        ProcessStartApplication.newProcess(app)
        ShadowLocationServices.reset()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        AppSettings.serverUrl = server.url()
        manager = BbManager.getOrCreate(app)
        // Every callback is then recorded in events as a line of text.
        manager.listener = this
    }

    /** What the Application does at start-up, then the API-key check run (the network is up). */
    fun initialize(apiKey: String = KEY): BbManager {
        manager.createNotificationChannel("ValneRio")
        manager.setNotificationSmallIconResId(android.R.drawable.ic_dialog_info)
        manager.initialize(apiKey)
        // The key check is enqueued work, and only this run makes the key count as checked.
        runWork(app, "jp.valnerio.worker.api.apikey.ApiKeyWorker")
        return manager
    }

    /** Start-up, the beacon list fetched, and the terms agreed as BbTermsActivity records it: monitoring runs. */
    fun monitoring(): BbManager {
        initialize()
        runWork(app, "jp.valnerio.worker.api.beacon.BeaconWorker")
        // The agreement is written and the SDK told, as BbTermsActivity does, so monitoring starts
        // without the terms screen.
        BbSettingsDao.getInstance().updateSettings(agreementTimestamp = System.currentTimeMillis())
        manager.sendNotificationToApp(ResultStatusCode.BB_TERMS_AGREED, "")
        idle()
        return manager
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The beacon and geofence logs written, as "id event notified groups" (a listed beacon or geofence) or
     * "major/minor event": those sent to the server first, then those still stored.
     */
    fun beaconLogs(): List<String> {
        // Each report holds a "beacons" array. Entries with beacon_id are listed beacons or
        // geofences; the others are rendered as major/minor.
        val sent = server.logs.flatMap { report -> report.getJSONArray("beacons").let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
            .map { if (it.has("beacon_id")) "${it.getLong("beacon_id")} ${it.getInt("event")} ${it.getInt("notified")} ${it.getString("group_ids")}"
                   else "${it.getInt("major")}/${it.getInt("minor")} ${it.getInt("event")}" }
        // logKind 1 uses the same form as a sent entry with beacon_id, so both halves read alike.
        val stored = BeaconStore.getInstance().queryBeaconLogs(Long.MAX_VALUE, 100).reversed()
            .map { if (it.logKind == 1) "${it.beaconId} ${it.eventKind} ${it.noticed} ${it.groupIds}" else "${it.major}/${it.minor} ${it.eventKind}" }
        return sent + stored
    }

    /** What the BLE stack reports for an iBeacon advertisement. */
    fun scanResult(uuid: String, major: Int, minor: Int, rssi: Int, address: String = "AA:BB:CC:DD:EE:01"): ScanResult {
        // Thirty bytes: the fixed 9-byte prefix, then the UUID at offsets 9 to 24, then major and
        // minor at 25 to 28, then one more byte at 29.
        val data = ByteArray(30)
        byteArrayOf(0x02, 0x01, 0x06, 0x1A, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15).copyInto(data)
        // Expects 32 hex digits once the dashes are removed, giving 16 bytes.
        uuid.replace("-", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray().copyInto(data, 9)
        // Big-endian, and only the low 16 bits are kept. For example, major 258 becomes 0x01,
        // 0x02.
        byteArrayOf((major shr 8).toByte(), major.toByte(), (minor shr 8).toByte(), minor.toByte(), -59).copyInto(data, 25)
        val device: BluetoothDevice = adapter.getRemoteDevice(address)
        return ScanResult(device, ScanRecord.parseFromBytes(data), rssi, 0L)
    }

    fun location(lat: Double, lon: Double) = Location("fused").apply {
        latitude = lat; longitude = lon; accuracy = 10f; time = System.currentTimeMillis()
    }

    fun close() = server.stop()

    override fun onBeaconsUpdated(eventMessageTime: Long, eventType: Int, campaigns: List<BeaconCampaign>,
                                  userGroups: List<UserGroupInfo>, contents: List<BeaconContent>, changedExtra: Map<String, String>) {
        events += "updated $eventMessageTime ${campaigns.map { it.id }} ${contents.map { it.id }}"
    }

    override fun onBeaconsChanged(eventMessageTime: Long, campaigns: List<BeaconCampaign>, userGroups: List<UserGroupInfo>,
                                  contents: List<BeaconContent>) {
        events += "changed $eventMessageTime ${campaigns.map { it.id }} ${contents.map { it.id }}"
    }

    override fun onBeaconError(eventType: ResultStatusCode, message: String) {
        // Trimmed, so an empty message leaves no trailing space.
        events += "$eventType $message".trim()
    }

    override fun onLocationUpdated(location: Location) {
        events += "location ${location.latitude},${location.longitude}"
    }

    companion object {
        const val KEY = "YOUR_VALNERIO_API_KEY"
        const val UUID = "4A5F0C1E-7B2D-4E8A-9C3F-1D6B8E2A7F40"
    }
}

/** Runs the SDK's unique work of this name as if its delay had passed and the network were up. */
fun runWork(app: Application, name: String) {
    // Idles first, so work enqueued by posted main-thread tasks exists before it is looked up.
    ShadowLooper.idleMainLooper()
    val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
    // Only unfinished work is driven. Runs of the same name that have already finished are
    // skipped.
    for (info in WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().filter { !it.state.isFinished }) {
        driver.setInitialDelayMet(info.id)
        driver.setAllConstraintsMet(info.id)
    }
    // Idles again, so results the work posts to the main thread reach their listeners before
    // returning.
    ShadowLooper.idleMainLooper()
}
