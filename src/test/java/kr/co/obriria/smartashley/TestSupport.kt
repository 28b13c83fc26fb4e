package kr.co.obriria.smartashley

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import androidx.core.content.FileProvider
import kr.co.obriria.smartashley.model.BLEModel
import kr.co.obriria.smartashley.model.DataBaseModel
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BackendServer

/** Shared set-up for the tests: the app as Robolectric started it, and a clean slate for its singletons. */
object TestSupport {

    fun app(): Application = RuntimeEnvironment.getApplication()

    /** Clears the statics the app keeps between tests (Robolectric reuses one class loader). */
    fun reset() {
        DataBaseModel.instance = null
        for ((owner, name) in listOf(DataBaseModel::class.java to "mDBHelper", BLEModel::class.java to "instance")) {
            owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        shadowOf((app().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        // FileProvider keeps the roots it read, which lie in the data folder of the test before.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Starts the backend replacement on a free local port and points the app's server setting at it. */
    fun startServer(): BackendServer {
        val server = BackendServer()
        server.start(0)
        DataBaseModel.getInstance(app()).setServerUrl(server.baseUrl())
        return server
    }

    /** Runs the main looper until [done] holds; the app answers on worker threads and posts back. */
    fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
