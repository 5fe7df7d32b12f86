package com.soldazo.smsgateway

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.telephony.SmsManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.soldazo.smsgateway.Kit.app
import com.soldazo.smsgateway.Kit.until
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import panel.PanelStub

/**
 * Comando de arranque (README): el stand-in del panel y la app en Robolectric, su anfitrión aquí,
 * como la abre el usuario: Onboarding con la URL del panel, Main, Iniciar, y el gateway sondeando.
 * Imprime lo que muestra cada pantalla y lo que recibió el panel.
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    private fun show(what: String, a: Activity, vararg ids: Int) =
        println("[$what] " + ids.joinToString(" | ") { a.findViewById<TextView>(it).text })

    @Test fun run() {
        val stub = PanelStub(Integer.getInteger("panel.port", 0))
        println("[panel] ${stub.baseUrl()}")
        stub.queueSms("demo", 1, "+34600000001", "Hola desde el panel", "otp", "")

        val onb = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        onb.findViewById<EditText>(R.id.et_server_onb).setText(stub.baseUrl())
        onb.findViewById<EditText>(R.id.et_identifier_onb).setText("demo")
        onb.findViewById<View>(R.id.btn_connect_onb).performClick()
        until { shadowOf(onb).peekNextStartedActivity() != null }
        println("[onboarding] abre ${shadowOf(onb).nextStartedActivity.component!!.shortClassName}; " +
            "perfil ${ProfileStore.get(app, Profile.PRINCIPAL_ID)}")

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show("estado", main, R.id.tv_status, R.id.tv_sim, R.id.tv_stats)
        Kit.grantSms()   // el usuario concede los permisos SMS en Config
        main.findViewById<View>(R.id.btn_startstop).performClick()
        val svc = Kit.runStartedService()!!
        show("estado", main, R.id.tv_status, R.id.btn_startstop)

        @Suppress("DEPRECATION") val sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1))   // la SIM del teléfono de prueba
        until { sms.lastSentTextMessageParams != null }
        val sent = sms.lastSentTextMessageParams
        println("[radio] SMS a ${sent.destinationAddress}: ${sent.text}")
        sent.sentIntent.send(app, Activity.RESULT_OK, Intent())
        until { stub.acks().isNotEmpty() }
        println("[panel] acks ${stub.acks()}")
        println("[panel] sondeos ${stub.polls().size}, el primero ${stub.polls()[0]}")
        show("estado", main, R.id.tv_status, R.id.tv_stats)
        println("[mensajes] " + Store.recent(app, "ALL").joinToString { "${it.dir} ${it.number} ${it.status}" })
        println("[actividad]\n" + Prefs.events(app).joinToString("\n"))
        svc.onDestroy()
        stub.stop()
    }
}
