/*
 * Checks at launch whether this Android version's Bluetooth-related runtime permissions are held,
 * and asks for them if not. Once they are held, it opens MainActivity after a one-second delay.
 * onCreate must fill the permission list first, because both the first check and the check after
 * the system dialog read it. MainActivity is started for a result, so this screen stays underneath
 * and closes itself when MainActivity returns. If any permission is refused, a toast is shown and
 * the screen closes.
 */
package kr.co.obriria.smartashley.intro

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kr.co.obriria.smartashley.common.BaseActivity
import kr.co.obriria.smartashley.main.MainActivity

@Suppress("DEPRECATION")
class IntroActivity : BaseActivity() {

    lateinit var REQUIRED_PERMISSIONS: Array<String>
    val REQUEST_CODE_PERMISSIONS = 9999

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(kr.co.obriria.smartashley.R.layout.activity_intro)

        // Android 12 (API 31) and later get BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older versions
        // get the two location permissions instead.
        REQUIRED_PERMISSIONS =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                arrayOf<String>(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
                )
            } else {
                arrayOf<String>(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            }

        if (allPermissionGranted()) {
            // 권한이 있는 경우
            goNext()
        } else {
            // 권한이 없는 경우 권한을 요청 해야 한다.
            requestPermission()
        }
    }

    private fun goNext() {
        // The runnable goes to the main looper after 1000 ms; this activity is not finished here,
        // only later in onActivityResult.
        Handler().postDelayed(Runnable {
            val intent = Intent(this@IntroActivity, MainActivity::class.java);
            startActivityForResult(intent, 0)
        }, 1000)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any return from MainActivity ends this screen, whatever its request or result code.
        finish()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The outcome is read back through allPermissionGranted rather than from grantResults, so
        // a single denied permission is enough to close the screen.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionGranted()) {
                goNext()
            } else {
                Toast.makeText(this, "Permissions not granted by the user.", Toast.LENGTH_SHORT)
                    .show()
                finish()
            }

        }
    }

    private fun allPermissionGranted(): Boolean {
        // If the list is empty the loop never runs and the method returns true.
        for (permission in REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(baseContext, permission)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }

        return true
    }

    private fun requestPermission() {

        ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS)
    }
}
