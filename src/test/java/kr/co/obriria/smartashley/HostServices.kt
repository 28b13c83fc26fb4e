package kr.co.obriria.smartashley

import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

/** The host's part in started services, as a device does it: runs the service and lists it in getRunningServices until it is stopped. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
class HostServices : ShadowContextImpl() {
    /**
     * Keyed by component, so a second start reuses the created service and only delivers another
     * onStartCommand.
     */
    companion object { val running = mutableMapOf<ComponentName, ServiceController<out Service>>() }

    @Implementation
    override fun startService(service: Intent): ComponentName? {
        running.getOrPut(service.component!!) {
            Robolectric.buildService(Class.forName(service.component!!.className).asSubclass(Service::class.java), service).create()
        }.startCommand(0, 1)
        return super.startService(service).also { report() }
    }

    /** A service started this way must call startForeground, or the device stops it and ends the app. */
    @Implementation
    override fun startForegroundService(service: Intent): ComponentName? {
        startService(service)
        // Checked right after onCreate and onStartCommand, so startForeground has to be called
        // from one of them.
        check(shadowOf(running[service.component]!!.get()).lastForegroundNotification != null) {
            "Context.startForegroundService() did not then call Service.startForeground()"
        }
        return service.component
    }

    @Implementation
    override fun stopService(name: Intent): Boolean {
        // Runs onDestroy. An unknown component gives null, and then nothing happens.
        running.remove(name.component)?.destroy()
        return super.stopService(name).also { report() }
    }

    /**
     * Rebuilt after every start and stop, so getRunningServices lists exactly the services that
     * are running.
     */
    private fun report() = shadowOf(TestSupport.app().getSystemService(ActivityManager::class.java))
        .setServices(running.keys.map { ActivityManager.RunningServiceInfo().apply { service = it } })
}
