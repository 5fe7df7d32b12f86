package com.soldazo.smsgateway

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

/**
 * Despertador del vigilante. setAndAllowWhileIdle no necesita el permiso SCHEDULE_EXACT_ALARM.
 * Un único PendingIntent por request 7001: armar de nuevo reemplaza el siguiente despertar.
 */
object WatchdogAlarm {
    /**
     * A fixed code with the same Intent yields the same PendingIntent, so rescheduling replaces
     * the alarm and cancel() matches it.
     */
    private const val REQUEST_CODE = 7001

    private fun pi(ctx: Context): PendingIntent {
        val i = Intent(ctx, WatchdogReceiver::class.java)
        // Apps targeting Android 12+ must declare mutability; UPDATE_CURRENT reuses the existing
        // PendingIntent.
        return PendingIntent.getBroadcast(ctx, REQUEST_CODE, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /** Sondeo normal, cada INTERVAL (5 min). */
    fun schedule(ctx: Context) = scheduleIn(ctx, Watchdog.INTERVAL_MS)

    fun scheduleIn(ctx: Context, delayMs: Long) {
        try {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes,
            // matching ELAPSED_REALTIME_WAKEUP.
            val trigger = SystemClock.elapsedRealtime() + delayMs
            // Without exact-alarm permission on Android 12+, only the inexact alarm is used, and
            // the system may defer it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                try {
                    am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pi(ctx))
                    return
                } catch (e: SecurityException) {
                    // se reintenta abajo con la alarma inexacta
                }
            } else {
                try {
                    am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pi(ctx))
                    return
                } catch (e: SecurityException) {
                    // se reintenta abajo con la alarma inexacta
                }
            }
            // Reached only after a SecurityException; if this also throws, no alarm is armed.
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pi(ctx))
        } catch (e: Exception) {
            // best-effort
        }
    }

    fun cancel(ctx: Context) {
        try {
            (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pi(ctx))
        } catch (_: Exception) {
        }
    }
}
