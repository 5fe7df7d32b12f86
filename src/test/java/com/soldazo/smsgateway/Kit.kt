package com.soldazo.smsgateway

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.telephony.SubscriptionManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import panel.PanelStub
import java.time.Duration

/** Ayudas de los tests: app, permisos, config contra el stand-in, arranque del servicio y espera. */
object Kit {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** El teléfono del test: una SIM (la de SMS por defecto), mensajería y los permisos SMS concedidos. */
    fun grantSms() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Movistar").buildSubscriptionInfo())
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE)
    }

    /** Config como la guarda la pantalla Config: Prefs + perfil principal. */
    fun configure(stub: PanelStub, idn: String = "gw1") {
        Prefs.save(app, stub.baseUrl(), idn, 5, "")
        ProfileStore.syncPrincipal(app)
    }

    /** El servicio que la app pidió arrancar, creado como lo haría el sistema. */
    fun runStartedService(): GatewayService? {
        var i: Intent? = null
        while (true) i = shadowOf(app).nextStartedService?.takeIf { it.component?.className == GatewayService::class.java.name } ?: break
        return i?.let { Robolectric.buildService(GatewayService::class.java, it).create().startCommand(0, 1).get() }
    }

    /**
     * Espera [cond] (hasta [ms] reales) dejando correr el hilo principal. El reloj de Robolectric
     * (el que ven la app y sus delay) avanza al doble del real, así los sondeos siguen su curso.
     */
    fun until(ms: Long = 20000, cond: () -> Boolean) {
        val end = System.nanoTime() / 1_000_000 + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (cond()) return
            check(System.nanoTime() / 1_000_000 < end) { "timeout" }
            Thread.sleep(50)
        }
    }
}
