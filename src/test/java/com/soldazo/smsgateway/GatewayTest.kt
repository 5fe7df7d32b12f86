/*
 * Robolectric end-to-end tests that run the gateway against a local PanelStub HTTP server. They
 * cover starting from the Estado screen, sending queued SMS and acking results, routing incoming
 * SMS to profiles, resets by SMS and by server command, the watchdog alarm and job, boot restarts
 * and the self-update path. Each test configures Prefs with Kit.configure and drives the app
 * through activities, broadcasts or one PollLoop round. It then waits with Kit.until for effects
 * seen by the stub or in Store and Prefs. tearDown destroys any service a test created and stops
 * the stub.
 */
package com.soldazo.smsgateway

import android.app.Activity
import android.app.AlarmManager
import android.app.job.JobScheduler
import android.app.PendingIntent
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.soldazo.smsgateway.Kit.app
import com.soldazo.smsgateway.Kit.until
import android.provider.Telephony
import java.io.ByteArrayOutputStream
import java.io.File
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf
import panel.PanelStub

@RunWith(RobolectricTestRunner::class)
class GatewayTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own stub with empty
     * queues.
     */
    private val stub = PanelStub(0)
    /**
     * Set by whichever path starts or creates the service, so that tearDown can destroy it.
     */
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
        // recent lists newest first, so the first row is message 102 and the second is 101.
        val (m2, m1) = Store.recent(app, "OUT")
        assertEquals(m1.error, "SENDING", m1.status)
        sentIntent(m1.id).send(app, Activity.RESULT_OK, null)
        // A generic failure code must come back from the panel as r=failed with class c=generic,
        // as checked below.
        sentIntent(m2.id).send(app, SendClass.CODE_GENERIC_FAILURE, null)
        until { stub.acks().size == 2 }
        val acks = stub.acks().associateBy { it["id"] }
        assertEquals("sent", acks["101"]!!["r"])
        assertEquals("failed", acks["102"]!!["r"])
        assertEquals("generic", acks["102"]!!["c"])
        val poll = stub.polls()[0]
        // The first poll's query carries the app versionCode and a device id that passes
        // DeviceId.isValid.
        assertEquals("12", poll["vc"]); assertTrue(DeviceId.isValid(poll["device"]))

        // Estado, Mensajes y Actividad muestran el resultado.
        val stats = app.getString(R.string.stats_line, 1, 0, 1, "")
        until { act.findViewById<TextView>(R.id.tv_stats).text.startsWith(stats) }
        val nav = act.findViewById<BottomNavigationView>(R.id.bottom_nav)
        nav.selectedItemId = R.id.nav_mensajes
        // Switching tabs adds the fragment asynchronously, so the lookup stays null-safe until the
        // list exists.
        until { act.findViewById<RecyclerView>(R.id.rv_messages)?.adapter?.itemCount == 2 }
        assertEquals(listOf("FAILED", "SENT"), Store.recent(app, "ALL").map { it.status })
        nav.selectedItemId = R.id.nav_actividad
        until { act.findViewById<TextView>(R.id.tv_log)?.text?.contains(app.getString(R.string.ev_sent_ok, "+34600000101")) == true }

        // Servidor caído: el sondeo falla y se ve.
        stub.stop()
        until { act.findViewById<TextView>(R.id.tv_log).text.contains("Fallo de sondeo") }
        assertTrue(Prefs.profileState(app, Profile.PRINCIPAL_ID)!!.failures > 0)
    }

    /** PDU SMS-DELIVER en GSM de 7 bits (texto ASCII simple), como la entrega la radio. */
    private fun pdu(from: String, text: String): ByteArray {
        // The address goes in without its '+', and its digit count is the byte written next.
        val d = from.removePrefix("+")
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0, 4, d.length.toByte(), 0x91.toByte()))
        (d + "F".repeat(d.length % 2)).chunked(2).forEach { out.write(("" + it[1] + it[0]).toInt(16)) }
        out.write(ByteArray(9) { if (it < 2) 0 else 0x21 })
        // The length byte counts characters, not packed bytes.
        out.write(text.length)
        var acc = 0; var bits = 0
        for (c in text) {
            // Each character adds 7 bits, low bits first, so only codes below 128 pack correctly.
            // For "Hi", H=0x48 then i=0x69 give acc 0x34C8: 0xC8 is written in the loop and the
            // six leftover bits, 0x34, are flushed afterwards.
            acc = acc or (c.code shl bits); bits += 7
            while (bits >= 8) { out.write(acc and 0xFF); acc = acc ushr 8; bits -= 8 }
        }
        if (bits > 0) out.write(acc)
        return out.toByteArray()
    }

    /**
     * Each part becomes its own PDU in the pdus extra, as a multipart SMS arrives. The app must
     * join them, which the "Hola en dos partes" check confirms.
     */
    private fun receive(from: String, vararg parts: String) = app.sendBroadcast(
        Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
            .putExtra("pdus", parts.map { pdu(from, it) }.toTypedArray<Any>()))

    /** Un servicio creado (sin bucles) como PollHost, y una vuelta de sondeo del perfil. */
    private fun poll(p: Profile) {
        // Reuses the test's service if there is one. Otherwise it creates one without
        // onStartCommand, so no loops run, and keeps it for tearDown.
        val host = svc ?: Robolectric.buildService(GatewayService::class.java).create().get().also { svc = it }
        // A fresh ProfileState per call, so each round starts from zeroed counters.
        PollLoop(host, Net, SystemEngineClock).once(p, ProfileState(p.id))
    }

    @Test fun incomingSmsIsReportedToTheProfileThatLastSentToItOrLater() {
        Kit.configure(stub); Kit.grantSms()
        // The principal profile is p1, so this second profile gets id p2.
        assertEquals(ProfileStore.Res.OK, ProfileStore.add(app, Profile("", "B", stub.baseUrl(), "gw2", "", true, 5)))
        // This OUT row tagged p2 makes profile B the last one that sent to this number, so replies
        // from it belong to B.
        Store.insert(app, Dir.OUT, "+34611111111", "antes", "SENT", "otp", "p2")
        receive("+34611111111", "Hola ", "en dos partes")
        until { stub.inbox().size == 1 }
        assertEquals(mapOf("identifier" to "gw2", "from" to "+34611111111", "message" to "Hola en dos partes"), stub.inbox()[0])
        until { Store.recent(app, "IN")[0].status == "REPORTED" }

        // While p2 is inactive, the incoming SMS cannot be reported and stays PENDING_REPORT.
        // After reactivation, a single p2 poll round delivers it.
        ProfileStore.setActive(app, "p2", false)
        receive("+34611111111", "otra vez")
        until { Store.recent(app, "IN").let { it.size == 2 && it[0].status == "PENDING_REPORT" } }
        ProfileStore.setActive(app, "p2", true)
        poll(ProfileStore.get(app, "p2")!!)
        assertEquals("otra vez", stub.inbox()[1]["message"])
        assertEquals("REPORTED", Store.recent(app, "IN")[0].status)
    }

    @Test fun resetSmsNeedsTheServerKeyAndRespectsTheCooldown() {
        // The server config carrying key 0042 is learned on the first poll and kept per profile in
        // Prefs.cfg.
        stub.setCfg("gw1", "0042", 12, "2.2.0", "")
        Kit.configure(stub); Kit.grantSms(); Prefs.setEnabled(app, true)
        poll(ProfileStore.get(app, Profile.PRINCIPAL_ID)!!)
        assertEquals("0042", Prefs.cfg(app, Profile.PRINCIPAL_ID)!!.key)
        receive("+34622222222", "GWRESET 1234")
        until { Prefs.events(app)[0].endsWith("rechazado: wrong_key") }
        // The command word is matched without regard to case. Only the correct key gets past the
        // rejection seen above.
        receive("+34622222222", "gwreset 0042")
        until { Prefs.events(app)[0].endsWith("Reinicio del gateway (sms)") }
        // An accepted reset asks the system to start GatewayService.
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // A second valid reset right after the first falls inside ResetSms.MIN_GAP_MS and is
        // refused.
        receive("+34622222222", "GWRESET 0042")
        until { Prefs.events(app)[0].endsWith("rechazado: too_soon") }
        // Reset commands are handled locally and never forwarded to the panel inbox.
        assertTrue(stub.inbox().isEmpty())

        // A RESTART command in the poll reply triggers the same restart, this time logged with the
        // server as origin.
        stub.setCmd("gw1", ResetSms.RESTART)
        poll(ProfileStore.get(app, Profile.PRINCIPAL_ID)!!)
        assertTrue(Prefs.events(app).any { it.endsWith("Reinicio del gateway (servidor)") })
    }

    @Test fun watchdogIsArmedWithTheGatewayAndRestartsOnlyADeadOrStuckOne() {
        Kit.configure(stub)
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val jobs = app.getSystemService(JobScheduler::class.java)
        GatewayService.start(app)
        // start arms a periodic JobScheduler job as well as the alarm fired below.
        assertTrue(jobs.getPendingJob(WatchdogJobService.JOB_ID)!!.isPeriodic)
        /** Dispara la alarma; true si el vigilante pidió arrancar el servicio. */
        fun fire(): Boolean {
            // Cleared so that the peek below sees only start requests from this firing.
            shadowOf(app).clearStartedServices()
            am.nextScheduledAlarm!!.operation!!.send()
            // tick re-arms the alarm before deciding, so waiting for a scheduled alarm means the
            // tick is under way.
            until { am.scheduledAlarms.isNotEmpty() }   // tick re-arma antes de decidir
            // until signals a timeout by throwing IllegalStateException from check. 1.5 s with no
            // start request is taken to mean the watchdog chose not to restart.
            return try { until(1500) { shadowOf(app).peekNextStartedService() != null }; true } catch (e: IllegalStateException) { false }
        }
        // A dead service is restarted; a live one with a fresh loop beat and a fresh lastOkMs is
        // not.
        GatewayService.alive = false
        assertTrue(fire())
        val now = System.currentTimeMillis()
        GatewayService.alive = true; Prefs.setLoopBeat(app, now)
        Prefs.setProfileState(app, ProfileState(Profile.PRINCIPAL_ID, lastOkMs = now))
        assertFalse(fire())
        // A loop heartbeat exactly MIN_THRESHOLD_MS old counts as stuck, so it is restarted even
        // though the profile looks healthy.
        Prefs.setLoopBeat(app, now - Watchdog.MIN_THRESHOLD_MS)
        assertTrue(fire())

        // stop cancels both the alarm and the job. A tick afterwards returns false and re-arms
        // nothing.
        GatewayService.stop(app); GatewayService.alive = false
        assertTrue(am.scheduledAlarms.isEmpty())
        assertNull(jobs.getPendingJob(WatchdogJobService.JOB_ID))
        assertFalse(WatchdogCheck.tick(app))
        assertTrue(am.scheduledAlarms.isEmpty())
    }

    @Test fun bootStartsOnlyAnEnabledConfiguredGateway() {
        Kit.configure(stub)
        // until { true } only runs the main looper once so the receiver handles the broadcast.
        // With the gateway not enabled, nothing starts.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); Kit.until { true }
        assertNull(shadowOf(app).nextStartedService)
        Prefs.setEnabled(app, true)
        // Once the gateway is enabled, a package replace starts the service just as boot would.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED)); Kit.until { true }
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    /** TLS del JDK (el stand-in firma con el del JDK; Conscrypt de Robolectric no lee sus curvas). */
    @ConscryptMode(ConscryptMode.Mode.OFF)
    @Test fun announcedNewerVersionIsDownloadedVerifiedAndHandedToTheInstaller() {
        // Makes HttpsURLConnection trust the stub's TLS certificate for the manifest and APK
        // requests.
        HttpsURLConnection.setDefaultSSLSocketFactory(stub.trustFactory())
        val apk = "APK 2.3.0".toByteArray()
        // Version 13 is newer than the app's versionCode 12 seen in the polls, and the cfg
        // announces it along with the manifest URL.
        stub.publishUpdate(13, "2.3.0", apk, null, null)
        stub.setCfg("gw1", "0042", 13, "2.3.0", stub.manifestUrl())
        Kit.configure(stub)
        // One poll round sees the newer app_vc, checks the manifest, downloads and verifies the
        // APK, and opens one installer session.
        poll(ProfileStore.get(app, Profile.PRINCIPAL_ID)!!)
        val installer = app.packageManager.packageInstaller
        assertEquals(1, installer.allSessions.size)
        assertTrue(Prefs.events(app).any { it.endsWith("Actualización: instalando 2.3.0") })

        // Un hash que no coincide, una URL http y una versión vieja no instalan nada.
        stub.publishUpdate(13, "2.3.0", apk, "0".repeat(64), null)
        assertFalse(AutoUpdate.check(app, stub.manifestUrl()))
        assertTrue(Prefs.events(app)[0].endsWith("SHA-256 no coincide"))
        assertFalse(File(app.cacheDir, "update.apk").exists())
        // An http APK URL fails manifest parsing, so the check stops before downloading.
        stub.publishUpdate(13, "2.3.0", apk, null, stub.baseUrl() + "/update/app.apk")
        assertFalse(AutoUpdate.check(app, stub.manifestUrl()))
        assertTrue(Prefs.events(app)[0].endsWith("sin manifiesto válido"))
        // An older published version is reported as up to date, and the installer session count is
        // still 1.
        stub.publishUpdate(11, "2.1.0", apk, null, null)
        assertFalse(AutoUpdate.check(app, stub.manifestUrl()))
        assertTrue(Prefs.events(app)[0].endsWith("al día (2.1.0)"))
        assertEquals(1, installer.allSessions.size)
    }
}
