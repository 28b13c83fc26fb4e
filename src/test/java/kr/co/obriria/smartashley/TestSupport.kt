package kr.co.obriria.smartashley

import android.app.AlertDialog
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import kr.co.obriria.smartashley.model.BLEModel
import kr.co.obriria.smartashley.model.DataBaseModel
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.BackendServer

/** Shared set-up for the tests: the app as Robolectric started it, and a clean slate for its singletons. */
object TestSupport {

    fun app(): Application = RuntimeEnvironment.getApplication()

    /**
     * Clears the statics the app keeps between tests (Robolectric reuses one class loader), and sets
     * up the phone: Bluetooth LE on, and a phone id, which the app's D-key must not be made from.
     */
    fun reset() {
        // The public instance field can be cleared directly, but mDBHelper and BLEModel's instance
        // are private, so the loop below clears them by reflection.
        DataBaseModel.instance = null
        for ((owner, name) in listOf(DataBaseModel::class.java to "mDBHelper", BLEModel::class.java to "instance")) {
            owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        shadowOf((app().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        shadowOf(app().packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // A fixed id, so every test runs on the same phone.
        Settings.Secure.putString(app().contentResolver, Settings.Secure.ANDROID_ID, "8af3c2d19e047b65")
        // FileProvider keeps the roots it read, which lie in the data folder of the test before.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Starts the backend replacement on a free local port and points the app's server setting at it. */
    fun startServer(): BackendServer {
        val server = BackendServer()
        // Port 0 makes the system pick a free port, so baseUrl() is read only after start.
        server.start(0)
        DataBaseModel.getInstance(app()).setServerUrl(server.baseUrl())
        return server
    }

    /** Whether the app's BLE model holds an open link to a lock. */
    fun linked() = (BLEModel::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null) as BLEModel?)?.isConnectedDevice == true

    /** The next dialog the app shows; it no longer counts as the latest once taken. */
    fun dialog(): AlertDialog {
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // Resetting means the next dialog() call waits for a new dialog instead of returning this
        // one again.
        return ShadowAlertDialog.getLatestAlertDialog().also { ShadowAlertDialog.reset() }
    }

    fun message() = shadowOf(dialog()).message.toString()

    /** Presses the next dialog's positive button and gives its message. */
    fun confirm(): String {
        val d = dialog()
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // With a condition that already holds, this only drains the main looper once, running what
        // the click posted.
        idleUntil { true }
        // The message is read from the dialog taken before the click, since the latest-dialog slot
        // was already reset.
        return shadowOf(d).message.toString()
    }

    /**
     * Waits until the app has sent its stored event logs and emptied the table. The app's worker closes the
     * database right after it empties it, so a read from the test thread that falls in between fails and is retried.
     */
    fun idleUntilLogsSent() = idleUntil { runCatching { DataBaseModel.getDBInstance(app()).allLogs.isEmpty() }.getOrDefault(false) }

    /** Runs the main looper until [done] holds; the app answers on worker threads and posts back. */
    fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // Checked before each idle, so a wait that never ends fails after timeoutMs instead of
            // hanging.
            assertTrue("timed out waiting", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            // Gives the app's worker threads time to answer before the looper runs again.
            Thread.sleep(10)
        }
        // One more idle runs whatever was posted after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
