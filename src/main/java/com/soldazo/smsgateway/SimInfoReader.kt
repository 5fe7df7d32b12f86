package com.soldazo.smsgateway

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

/** Lectura real SIM/operador de la suscripción guardada en Prefs. */
fun SimInfo.read(ctx: Context): SimSnapshot = read(ctx, Prefs.subId(ctx))

/** Lectura por-SIM con el TelephonyManager de la suscripción indicada.
    Sin permiso o error → "unknown"/"". */
fun SimInfo.read(ctx: Context, subId: Int): SimSnapshot = try {
    // Without READ_PHONE_STATE the result matches the exception case: unknown state, empty
    // operator.
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE)
        != PackageManager.PERMISSION_GRANTED
    ) {
        SimSnapshot(sim = SimInfo.UNKNOWN, oper = "")
    } else {
        val base = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // A negative subId means no chosen subscription, so the default TelephonyManager is read.
        val tm = if (subId >= 0) base.createForSubscriptionId(subId) else base
        // A blank SIM operator name falls back to the network operator name.
        val raw = tm.simOperatorName.takeIf { !it.isNullOrBlank() } ?: tm.networkOperatorName
        SimSnapshot(sim = SimInfo.map(tm.simState), oper = SimInfo.cleanOperator(raw))
    }
} catch (e: Exception) {
    SimSnapshot(sim = SimInfo.UNKNOWN, oper = "")
}

/** SIMs activas del teléfono para elegir; sin permiso o error → lista vacía. */
fun SimInfo.choices(ctx: Context): List<SimChoice> = try {
    val sm = ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
    val def = SubscriptionManager.getDefaultSmsSubscriptionId()
    sm.activeSubscriptionInfoList.orEmpty().map {
        SimChoice(it.subscriptionId, it.simSlotIndex, it.carrierName?.toString().orEmpty(),
            read(ctx, it.subscriptionId).sim == READY, it.subscriptionId == def)
    }
} catch (e: Exception) {
    emptyList()
}
