/*
 * Builds a PhoneStatus snapshot from Android system services, the build config, SimInfo and Store.
 * Each reading is a separate call that catches any Exception and returns a fallback value of -1,
 * false, "other" or 0. Because of this, one failing service never stops the whole snapshot.
 */
package com.soldazo.smsgateway

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.telephony.TelephonyManager

/**
 * Lee el estado del teléfono con APIs estándar.
 * Cada lectura atrapa Exception y devuelve un valor seguro.
 */
object PhoneStatusReader {

    fun read(ctx: Context): PhoneStatus = read(ctx, null)

    /** Con perfil: la cola de acks pendientes es por perfil. */
    fun read(ctx: Context, profile: String?): PhoneStatus {
        // SimInfo is read once, and its sim and oper values fill two fields.
        val sim = SimInfo.read(ctx)
        return PhoneStatus(
            vc = BuildConfig.GW_VERSION_CODE,
            vn = BuildConfig.GW_VERSION_NAME,
            bat = battery(ctx),
            chg = charging(ctx),
            net = network(ctx),
            sig = signal(ctx),
            bx = batteryExempt(ctx),
            pa = try { Store.pendingAckCount(ctx, profile) } catch (e: Exception) { 0 },
            sim = sim.sim, oper = sim.oper,
        )
    }

    fun battery(ctx: Context): Int = try {
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // A capacity outside 0..100 is reported as -1, the same value used when reading it fails.
        bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            .takeIf { it in 0..100 } ?: -1
    } catch (e: Exception) { -1 }

    fun charging(ctx: Context): Boolean = try {
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        bm.isCharging
    } catch (e: Exception) { false }

    fun network(ctx: Context): String = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val n = cm.activeNetwork
        val caps = n?.let { cm.getNetworkCapabilities(it) }
        when {
            // "none" means no active network or no capabilities; "other" also covers a failed
            // lookup.
            n == null || caps == null -> "none"
            // Wi-Fi is tested first, so a network with both transports is reported as "wifi".
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            else -> "other"
        }
    } catch (e: Exception) { "other" }

    fun signal(ctx: Context): Int {
        // TelephonyManager.getSignalStrength exists only from API 28, so older devices always get
        // -1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return -1
        return try {
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            (tm.signalStrength?.level ?: -1).takeIf { it in 0..4 } ?: -1
        } catch (e: Exception) { -1 }
    }

    fun batteryExempt(ctx: Context): Boolean = try {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Checks the exemption for this app's own package name.
        pm.isIgnoringBatteryOptimizations(ctx.packageName)
    } catch (e: Exception) { false }
}
