/*
 * Starts ShakeBackgroundService after the device finishes booting, but only when the stored shake
 * setting is on; otherwise it just logs that it is off. From API level 26 (O) the service is
 * started as a foreground service, and below that as a plain service.
 */
package kr.co.obriria.smartashley.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import kr.co.obriria.smartashley.model.DataBaseModel

class BootReceiver : BroadcastReceiver(){

    companion object {
        const val TAG = "BootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent){
        if (intent.action == "android.intent.action.BOOT_COMPLETED") {
            if (DataBaseModel.getInstance(context).useShake()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(Intent(context, ShakeBackgroundService::class.java))
                } else {
                    context.startService(Intent(context, ShakeBackgroundService::class.java))
                }
            } else {
                Log.e(TAG, "Shake & Open OFF")
            }
        }
    }

}
