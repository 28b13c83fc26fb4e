/*
 * Listens for device shakes while running as a started Android service and, when the presenter
 * reports the app is in the background, asks the presenter to open it. onCreate builds the shake
 * detector with a sensitivity taken from the stored shake setting, then creates the presenter and
 * the notification manager. onStartCommand makes the service a foreground service on Android O and
 * later, then starts sensor listening, and onDestroy stops it. Errors reported by the presenter
 * come back through showErrorMessage and appear as a notification on the "SmartAshley" channel.
 */
package kr.co.obriria.smartashley.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.squareup.seismic.ShakeDetector
import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.Trace
import kr.co.obriria.smartashley.model.DataBaseModel
import kr.co.obriria.smartashley.reference.Utils

class ShakeBackgroundService : Service(), ShakeBackgroundPresenter.BackgroundService, ShakeDetector.Listener {


    /**
     * Incremented before each error notification and passed to setNumber, so the first one shows
     * 1; it is never reset while the service lives.
     */
    private var badgeCount = 0
    private lateinit var notificationManager: NotificationManagerCompat

    private lateinit var mSensorManager : SensorManager
    private lateinit var mShakeDetector : ShakeDetector

    internal lateinit var presenter: ShakeBackgroundPresenter

    private var isRunning = true

    override fun onCreate() {
        super.onCreate()
        mSensorManager =  getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mShakeDetector = ShakeDetector(this)
        // The sensitivity is read only here, so a changed shake setting takes effect only when the
        // service is created again.
        mShakeDetector.setSensitivity(DataBaseModel.getInstance(applicationContext).getShake().toInt())
        presenter = ShakeBackgroundPresenter(applicationContext, this)
        notificationManager = NotificationManagerCompat.from(applicationContext)
        isRunning = true
    }

    override fun onDestroy() {
        isRunning = false
        // Unregisters the sensor listener that onStartCommand registered.
        mShakeDetector.stop()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Started by startForegroundService after boot, the service has to run in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel("SmartAshley", "SmartAshley", NotificationManager.IMPORTANCE_DEFAULT))
            // Uses the same channel id as the error notifications, so both kinds of notification
            // share one channel.
            startForeground(1, NotificationCompat.Builder(applicationContext, "SmartAshley").setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.shakeToOpen)).build())
        }
        // Detection starts only once the service is started; the detector then calls hearShake on
        // each shake it detects.
        mShakeDetector.start(mSensorManager)
        // If the system kills the service, it restarts it and hands back the last intent instead
        // of null, which suits the non-null intent parameter.
        return Service.START_REDELIVER_INTENT
    }

    /**
     * Returning null means clients cannot bind to the service; it only runs when started.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun showErrorMessage(error: String) {
        showNoti(Utils.getErrorMsg(applicationContext, error))
    }

    private fun showNoti(message: String) {


        Trace.d("showNotification : $message")

        val builder = NotificationCompat.Builder(applicationContext, "SmartAshley")

        builder.setDefaults(NotificationCompat.DEFAULT_ALL)
        builder.setSmallIcon(R.drawable.icon)
        builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.icon))
        builder.setContentTitle(getString(R.string.app_name))
        builder.setContentText(message)
        builder.setAutoCancel(false)
        builder.setWhen(System.currentTimeMillis())
        builder.priority = Notification.PRIORITY_MAX
        builder.setNumber(++badgeCount)
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel("SmartAshley", "SmartAshley", NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = getString(R.string.app_name)
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            notificationManager.createNotificationChannel(channel)
        }
        // Id 0 is always used, so each call replaces the previous notification instead of
        // stacking; only the badge count grows.
        notificationManager.notify(0, builder.build())
    }


    override fun hearShake() {
        // Shakes are ignored unless the presenter reports the background state; the result of open
        // only decides whether a trace line is written.
        if(presenter.isBackground()) {
            if(presenter.open()) {
                Trace.d("Try open")
            }
        } else {
            Trace.d("Shaked but not my turn")
        }
    }
}
