package ir.lanterio.app

import android.app.Application
import android.content.Context

class AcademyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Notifier.ensureChannels(this)
        startFcm()

        // Re-schedules polling for an already registered device.
        Thread {
            // Runs on its own thread to keep the store read off the main thread. It passes replace
            // = false, where setDevice passes true.
            DeviceStore(this).read()?.let { SyncScheduler.schedule(this, it.pollMinutes, replace = false) }
        }.start()
    }

    private fun startFcm() {
        try {
            Class.forName("ir.lanterio.app.fcm.FcmSetup")
                .getMethod("start", Context::class.java)
                .invoke(null, this)
        } catch (e: ReflectiveOperationException) {
            // FcmSetup is looked up by reflection so builds without it still start.
        } catch (e: RuntimeException) {
            // Push setup failing must not stop the app from starting.
        }
    }
}
