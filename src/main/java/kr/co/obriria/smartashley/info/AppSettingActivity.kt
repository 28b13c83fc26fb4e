/*
 * Shows and edits the app's settings: a Touch ID switch, a shake switch that starts or stops
 * ShakeBackgroundService, and a seek bar that sets the shake threshold stored through
 * DataBaseModel. initData loads the stored values into the widgets before it attaches the
 * listeners, so opening the screen writes nothing and starts no service. Turning shake on must
 * pass a Bluetooth check and, on Android M and later, a battery-optimization exemption, whose
 * answer comes back in onActivityResult. Ending a drag on the seek bar restarts the service.
 */
package kr.co.obriria.smartashley.info

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Switch

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseApplication
import kr.co.obriria.smartashley.model.DataBaseModel
import kr.co.obriria.smartashley.service.ShakeBackgroundService

class AppSettingActivity : Activity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener,
    SeekBar.OnSeekBarChangeListener {

    companion object {
        val TAG = AppSettingActivity::class.java.simpleName
        /**
         * Request code for the battery-optimization screen; onActivityResult matches it to decide
         * whether to start the service or turn the shake switch back off.
         */
        var REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = 10
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_setting)
        initView()
        initData()
    }

    internal fun initView() {
        // Positions run from 0 to 15, so with the offset of 15 the stored threshold spans 15 to
        // 30.
        findViewById<SeekBar>(R.id.sbShakeThreshHold).max = 15
    }

    internal fun initData() {

        findViewById<Switch>(R.id.scTouchId).isChecked = DataBaseModel.getInstance(this).useTouchID()



        findViewById<Switch>(R.id.scShake).isChecked = DataBaseModel.getInstance(this).useShake()
        // the stored shake threshold is the seek bar position plus 15
        findViewById<SeekBar>(R.id.sbShakeThreshHold).progress =
            DataBaseModel.getInstance(this).getShake().toInt() - 15

        // The switch follows whether the service is running now, overriding the stored useShake
        // value read above, and the options panel is shown only with it.
        if (BaseApplication.isShakeServiceRunning()) {
            findViewById<Switch>(R.id.scShake).isChecked = true
            findViewById<RelativeLayout>(R.id.rlShakeOption).visibility = View.VISIBLE
        } else {
            findViewById<Switch>(R.id.scShake).isChecked = false
            findViewById<RelativeLayout>(R.id.rlShakeOption).visibility = View.GONE
        }



        findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        findViewById<Switch>(R.id.scTouchId).setOnCheckedChangeListener(this)
        findViewById<Switch>(R.id.scShake).setOnCheckedChangeListener(this)
        findViewById<SeekBar>(R.id.sbShakeThreshHold).setOnSeekBarChangeListener(this)


    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnBack -> finish()
        }
    }


    fun startShakeService() {
        // Stopping first means a call made while the service runs ends that instance before a new
        // one is started.
        stopShakeService()
        startService(Intent(applicationContext, ShakeBackgroundService::class.java))
        Log.e(TAG, "startShakeService()")
    }

    fun stopShakeService() {
        // Repeats stopService until BaseApplication no longer reports the service as running.
        while (BaseApplication.isShakeServiceRunning()) {
            val shakeService = BaseApplication.getShakeService()
            Log.e(TAG, "stopShakeService()")
            stopService(shakeService)
        }
    }


    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        when (compoundButton.id) {
            R.id.scTouchId -> DataBaseModel.getInstance(this).setTouchID(isChecked)
            R.id.scShake -> {
                // The choice is stored before any check, so a failed check below stores false
                // again through the nested callback.
                DataBaseModel.getInstance(this).setShake(isChecked)
                if (isChecked) {
                    if (BaseApplication.checkBluetooth()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            val pm: PowerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
                            val packageName: String = applicationContext.packageName
                            val isIgnoringBatteryOptimizations: Boolean = pm.isIgnoringBatteryOptimizations(packageName)
                            if (isIgnoringBatteryOptimizations) {
                                startShakeService()
                            } else {
                                // Opens the system dialog asking to exempt this package; the
                                // service starts only once onActivityResult sees RESULT_OK.
                                val intent = Intent()
                                intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                                intent.data = Uri.parse("package:$packageName")
                                startActivityForResult(intent, REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            }
                        } else {
                            startShakeService()
                        }


                    } else {
                        // Unchecking here re-enters this method with false, which stores false,
                        // runs stopShakeService and hides the options.
                        findViewById<Switch>(R.id.scShake).isChecked = false
                    }
                } else {
                    stopShakeService()
                }

                // Follows the switch as it is now, which the nested call above may have turned off;
                // the options show even when the service did not start.
                if (compoundButton.isChecked) {
                    findViewById<RelativeLayout>(R.id.rlShakeOption).visibility = View.VISIBLE
                } else {
                    findViewById<RelativeLayout>(R.id.rlShakeOption).visibility = View.GONE
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) {
            if (resultCode == RESULT_OK) {
                startShakeService()
            }else{
                // Any answer other than RESULT_OK unchecks the switch, which through
                // onCheckedChanged stores false and hides the options.
                findViewById<Switch>(R.id.scShake).isChecked = false
            }
        }
    }


    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Stores on every change, whether it came from the user or not; for example, position 5
        // stores 20f.
        DataBaseModel.getInstance(this).setShake((progress + 15).toFloat())
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // Restarts the service when a drag ends, whatever the shake switch shows.
        startShakeService()
    }

}
