package ir.lanterio.app.fcm

import android.content.Context

/** Tests only: the push setup's entry point, as AcademyApplication looks it up; notes the start. */
object FcmSetup {
    var started: Context? = null

    @JvmStatic
    fun start(context: Context) {
        started = context
    }
}
