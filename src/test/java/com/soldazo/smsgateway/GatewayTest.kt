package com.soldazo.smsgateway

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.soldazo.smsgateway.Kit.app
import com.soldazo.smsgateway.Kit.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.PanelStub

@RunWith(RobolectricTestRunner::class)
class GatewayTest {
    private val stub = PanelStub(0)
    private var svc: GatewayService? = null

    @After fun tearDown() { svc?.onDestroy(); stub.stop() }

    /** El PendingIntent de resultado que la app creó para el mensaje [id]. */
    private fun sentIntent(id: Long): PendingIntent = PendingIntent.getBroadcast(app, id.toInt(),
        Intent(app, SmsResultReceiver::class.java).setAction(SmsResultReceiver.SENT),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)!!

    @Test fun startFromEstadoSendsQueuedSmsAndAcksResults() {
        stub.queueSms("gw1", 101, "+34600000101", "Hola uno", "otp", "")
        stub.queueSms("gw1", 102, "+34600000102", "Hola dos", "otp", "")
        Kit.configure(stub); Kit.grantSms()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        act.findViewById<TextView>(R.id.btn_startstop).performClick()
        svc = Kit.runStartedService()
        until { Store.recent(app, "OUT").size == 2 }
        val (m2, m1) = Store.recent(app, "OUT")
        assertEquals(m1.error, "SENDING", m1.status)
        sentIntent(m1.id).send(app, Activity.RESULT_OK, null)
        sentIntent(m2.id).send(app, SendClass.CODE_GENERIC_FAILURE, null)
        until { stub.acks().size == 2 }
        val acks = stub.acks().associateBy { it["id"] }
        assertEquals("sent", acks["101"]!!["r"])
        assertEquals("failed", acks["102"]!!["r"])
        assertEquals("generic", acks["102"]!!["c"])
        val poll = stub.polls()[0]
        assertEquals("12", poll["vc"]); assertTrue(DeviceId.isValid(poll["device"]))

        // Estado, Mensajes y Actividad muestran el resultado.
        val stats = app.getString(R.string.stats_line, 1, 0, 1, "")
        until { act.findViewById<TextView>(R.id.tv_stats).text.startsWith(stats) }
        val nav = act.findViewById<BottomNavigationView>(R.id.bottom_nav)
        nav.selectedItemId = R.id.nav_mensajes; until { act.findViewById<RecyclerView>(R.id.rv_messages) != null }
        assertEquals(listOf("FAILED", "SENT"), Store.recent(app, "ALL").map { it.status })
        nav.selectedItemId = R.id.nav_actividad
        until { act.findViewById<TextView>(R.id.tv_log)?.text?.contains(app.getString(R.string.ev_sent_ok, "+34600000101")) == true }

        // Servidor caído: el sondeo falla y se ve.
        stub.stop()
        until { act.findViewById<TextView>(R.id.tv_log).text.contains("Fallo de sondeo") }
        assertTrue(Prefs.profileState(app, Profile.PRINCIPAL_ID)!!.failures > 0)
    }
}
