/*
 * Exercises the info screens and the app-setting screen under Robolectric. HostServices is
 * installed as a shadow, and services the app starts are recorded in HostServices.running, which
 * setUp empties because the map outlives each test. Most tests check the intent a button starts
 * rather than following it into the next screen. The last test goes through the shake setting: the
 * battery-optimisation request, its result, the stored threshold, and the running service's
 * detector, reached by reflection.
 */
package kr.co.obriria.smartashley.info

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.webkit.WebView
import android.widget.Button
import android.widget.SeekBar
import android.widget.Switch
import kr.co.obriria.smartashley.HostServices
import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.TestSupport
import kr.co.obriria.smartashley.common.BaseApplication
import kr.co.obriria.smartashley.model.DataBaseModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostServices::class])
class InfoJobsTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        HostServices.running.clear()
    }

    @Test
    fun infoOpensGuideChooserPrivacyAndOpenSource() {
        val info = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        info.findViewById<Button>(R.id.btnUserManual).performClick()
        // Item 1 of the manual chooser opens the guide named "SmartAshley + F".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val guide = shadowOf(info).nextStartedActivity
        assertEquals(GuideActivity::class.java.name, guide.component!!.className)
        assertEquals("SmartAshley + F", guide.getStringExtra("GUIDE"))
        info.findViewById<Button>(R.id.btnPrivacy).performClick()
        assertEquals(PrivacyActivity::class.java.name, shadowOf(info).nextStartedActivity.component!!.className)
        info.findViewById<Button>(R.id.btnOpenSource).performClick()
        assertEquals(OpenSourceActivity::class.java.name, shadowOf(info).nextStartedActivity.component!!.className)
    }

    @Test
    fun guideLoadsThePdfAndSharesTheCachedCopy() {
        val intent = Intent(TestSupport.app(), GuideActivity::class.java).putExtra("GUIDE", "SmartAshley")
        val guide = Robolectric.buildActivity(GuideActivity::class.java, intent).setup().get()
        // PDFView reads the stream on a worker thread and hands the bytes to pdfium, whose native library the host lacks
        TestSupport.idleUntil { ShadowLog.getLogsForTag("PDFView").any { it.throwable is UnsatisfiedLinkError } }

        // Sharing sends a cached copy. Its bytes must equal the raw resource ydl100sf, which is
        // the PDF for the "SmartAshley" guide.
        guide.findViewById<Button>(R.id.btnShare).performClick()
        val chooser = shadowOf(guide).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val raw = guide.resources.openRawResource(R.raw.ydl100sf).readBytes()
        assertArrayEquals(raw, guide.contentResolver.openInputStream(uri)!!.readBytes())

        val unknown = Intent(TestSupport.app(), GuideActivity::class.java).putExtra("GUIDE", "other")
        // A guide name the screen does not know closes it at once.
        assertTrue(Robolectric.buildActivity(GuideActivity::class.java, unknown).setup().get().isFinishing)
    }

    @Test
    fun privacyLoadsItsPage() {
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        assertEquals("http://privacy.example/wp-content/plugins/wp-members/member_tos_app.php",
            shadowOf(privacy.findViewById<WebView>(R.id.wbPrivacy)).lastLoadedUrl)
    }

    @Test
    fun openSourceBackCloses() {
        val openSource = Robolectric.buildActivity(OpenSourceActivity::class.java).setup().get()
        openSource.findViewById<Button>(R.id.btnBack).performClick()
        assertTrue(openSource.isFinishing)
    }

    @Test
    fun appSettingsStoreTouchIdSensitivityAndRunTheShakeService() {
        val app = TestSupport.app()
        val db = DataBaseModel.getInstance(app)
        val screen = Robolectric.buildActivity(AppSettingActivity::class.java).setup().get()
        // A click on the switch stores the Touch ID setting straight away.
        screen.findViewById<Switch>(R.id.scTouchId).performClick()
        assertTrue(db.useTouchID())

        // shake on asks to skip battery optimisation; the user allows it and the service starts
        screen.findViewById<Switch>(R.id.scShake).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:${app.packageName}", request.dataString)
        // The exemption is granted in the PowerManager shadow before the result is delivered, so
        // the screen sees it when it handles the result.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null)
        assertTrue(db.useShake() && BaseApplication.isShakeServiceRunning())

        // releasing the bar stores the threshold and restarts the service, whose detector takes it
        val bar = screen.findViewById<SeekBar>(R.id.sbShakeThreshHold)
        bar.progress = 5
        // The stored value is written only when the drag ends, so the listener is called directly.
        // Progress 5 is stored as 20.
        screen.onStopTrackingTouch(bar)
        assertEquals(20f, db.getShake())
        val service = HostServices.running.values.single().get()
        // Both fields are private, so reflection reads the threshold the restarted service's
        // detector holds.
        val detector = service.javaClass.getDeclaredField("mShakeDetector").apply { isAccessible = true }.get(service)
        assertEquals(20, detector.javaClass.getDeclaredField("accelerationThreshold").apply { isAccessible = true }.get(detector))

        val again = Robolectric.buildActivity(AppSettingActivity::class.java).setup().get()
        // A new screen turns the stored 20 back into progress 5.
        assertEquals(5, again.findViewById<SeekBar>(R.id.sbShakeThreshHold).progress)
        again.findViewById<Switch>(R.id.scShake).performClick()
        // Switching shake off clears the setting and stops the service.
        assertFalse(db.useShake() || BaseApplication.isShakeServiceRunning())
    }
}
