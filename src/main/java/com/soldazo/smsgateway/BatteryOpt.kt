package com.soldazo.smsgateway

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Exemption from battery optimization. We ask ONCE (see [requestOnce]).
 */
object BatteryOpt {
    /** The system already does not restrict us -> we do not ask again. */
    fun isExempt(ctx: Context): Boolean = PhoneStatusReader.batteryExempt(ctx)

    /** The one-shot system dialog. Does not loop: the caller guards it with [requestOnce]. */
    fun request(activity: Activity) {
        // Both attempts swallow their failures, so request never throws.
        try {
            activity.startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.packageName),
                )
            )
        } catch (e: Exception) {
            // Devices without this Intent -> the general settings screen.
            try {
                activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (e1: Exception) { }
        }
    }

    /** Ask once: only if we have not asked and we are not exempted, and do not insist. */
    fun requestOnce(activity: Activity) {
        // The flag is never cleared here, so a user who declines is not asked again; an exempt app
        // is never asked.
        if (Prefs.batteryAsked(activity) || isExempt(activity)) return
        Prefs.setBatteryAsked(activity, true)   // mark before asking: at most one prompt
        request(activity)
    }
}
