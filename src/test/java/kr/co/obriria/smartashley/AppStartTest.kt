/*
 * Starts the app under Robolectric. One test drives IntroActivity through its Bluetooth permission
 * request until it opens MainActivity, and the other checks Encryption against the JDK's SHA-1 and
 * AES.
 */
package kr.co.obriria.smartashley

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import kr.co.obriria.smartashley.common.BaseApplication
import kr.co.obriria.smartashley.intro.IntroActivity
import kr.co.obriria.smartashley.main.MainActivity
import kr.co.obriria.smartashley.reference.Encryption
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest
import java.time.Duration
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun introAsksForPermissionsThenOpensTheDoorList() {
        val app: Application = RuntimeEnvironment.getApplication()
        assertTrue(app is BaseApplication)
        // The adapter is enabled before setup so IntroActivity sees Bluetooth on from its first
        // lifecycle step.
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)

        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        val request = shadowOf(intro).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions.toList())

        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // The grants are recorded on the shadow application and also delivered to the activity; 0
        // is PackageManager.PERMISSION_GRANTED for both permissions.
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
        // Idling the main looper for a second lets delayed posts from the intro run before the
        // started activity is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun encryptionUsesTheNativeSha1AndAes() {
        val enc = Encryption()
        // makeSHA1 must equal the plain SHA-1 digest of the two bytes, which is 20 bytes long.
        val key = enc.makeSHA1(0x12, 0x34)
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(byteArrayOf(0x12, 0x34)), key)

        val plain = "door key".toByteArray()
        val sealed = enc.makeAES256(key, plain)
        assertTrue(sealed.isNotEmpty())
        val cipher = Cipher.getInstance("AES")
        // copyOf pads the 20-byte digest with zeros to 32 bytes, an AES-256 key; decrypting with
        // the provider's default AES mode must give back the plain text.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.copyOf(32), "AES"))
        assertArrayEquals(plain, cipher.doFinal(sealed))
    }
}
