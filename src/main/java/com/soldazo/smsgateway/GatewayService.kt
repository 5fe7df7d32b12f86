/*
 * Runs as a foreground service that starts one polling coroutine per active profile and acts as
 * their host. Each PollLoop calls back here to send the SMS the server asks for, store acks,
 * configuration and profile state, and retry pending inbound reports. send hands text to the
 * radio, and SmsResultReceiver records the outcome later. The companion start, stop and restart
 * toggle the enabled flag and the watchdog together with the service itself.
 */
package com.soldazo.smsgateway

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.telephony.SmsManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Servicio en primer plano: un [PollLoop] por perfil activo. Es el [PollHost] de los bucles:
 * envía los SMS del servidor, guarda acks, cfg y estado, y reporta los entrantes pendientes.
 */
class GatewayService : Service(), PollHost {

    /**
     * Non-null exactly while loops run; it is the guard that keeps repeated start commands from
     * launching a second set of loops.
     */
    private var scope: CoroutineScope? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every start command, not only the first, since a service launched through
        // startForegroundService must enter the foreground.
        startForeground(NOTIF_ID, notification())
        if (scope == null) {
            ProfileStore.ensureMigrated(this)
            // SupervisorJob keeps one failing loop or update check from cancelling the others; the
            // IO dispatcher suits the blocking network and database calls.
            val s = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            scope = s
            alive = true
            s.launch { AutoUpdate.maybeCheck(this@GatewayService, null, startup = true) }
            // Profiles are read once here: one added later gets no loop until the service
            // restarts, while a removed one ends its own loop when PollLoop no longer finds it
            // active.
            for (p in activeProfiles()) s.launch { PollLoop(this@GatewayService, Net, SystemEngineClock).run(p) }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope?.cancel()
        scope = null
        alive = false
        super.onDestroy()
    }

    private fun notification() = run {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notif_running))
            .setOngoing(true)
            .build()
    }

    // ── PollHost ─────────────────────────────────────────────────────────────

    override fun activeProfiles(): List<Profile> = ProfileStore.active(this)

    override fun onSupervise() = Prefs.setLoopBeat(this, System.currentTimeMillis())

    override fun device(): String = DeviceId.get(this)

    override fun phoneStatus(p: Profile): PhoneStatus = PhoneStatusReader.read(this, p.id)

    /** Legacy: sin srv_id ni acks; se envía cada fila. */
    override fun onLegacy(p: Profile, list: List<LegacySms>) {
        // Legacy rows carry no srv_id, so setResult never attaches an ack to them; the legacy id
        // is kept only as ref.
        for (s in list) {
            val id = Store.insert(this, Dir.OUT, s.number, s.message, "SENDING", s.service, p.id, ref = s.id)
            send(id, s.number, s.message, null)
        }
    }

    override fun onV3(p: Profile, r: PollResult.V3) {
        for (s in r.sms) {
            val local = Store.find(this, p.id, s.id)
            // Dedup chooses from the local row for that srv_id (null when unseen) and the current
            // time.
            when (Dedup.decide(local, System.currentTimeMillis())) {
                DedupAction.SEND -> send(Store.insert(this, Dir.OUT, s.number, s.message, "SENDING", s.kind,
                    p.id, s.id, s.ref), s.number, s.message, s.destOper)
                DedupAction.RESEND -> { Store.resend(this, local!!.id); send(local.id, s.number, s.message, s.destOper) }
                // Keeps the stored status and error and only queues a "sent" ack again.
                DedupAction.REACK_SENT -> Store.setResult(this, local!!.id, local.status, local.error, "sent", null)
                DedupAction.FAIL_STALE -> SmsResultReceiver.failed(this, local!!.id, local.number,
                    Dedup.REASON_NO_RESULT, SendClass.OTHER)
                DedupAction.WAIT -> {}
            }
        }
        // An announced cfg is saved for this profile and may trigger an update check against its
        // version.
        r.cfg?.let {
            Prefs.setCfg(this, p.id, it)
            AutoUpdate.maybeCheck(this, it, startup = false)
        }
    }

    override fun pendingAcks(p: Profile, max: Int): List<Ack> = Store.pendingAcks(this, p.id, max)

    override fun ackDone(p: Profile, ids: List<Long>) = Store.ackDone(this, p.id, ids)

    override fun onCmd(p: Profile, cmd: String) {
        // Only the restart command is known, and it still goes through the watchdog's restart rule
        // with server origin.
        if (cmd == ResetSms.RESTART) restart(this, Watchdog.ORIGIN_SERVER)
        else Gw.event(this, Gw.INFO, "${p.name}: comando desconocido \"$cmd\"")
    }

    override fun afterPoll(p: Profile) = Inbox.retryPending(this, Net, p)

    override fun onState(p: Profile, st: ProfileState) {
        Prefs.setProfileState(this, st)
        if (st.ok) Gw.event(this, Gw.POLL_OK, p.name)
        else Gw.event(this, Gw.POLL_ERR, getString(R.string.ev_poll_fail, p.name, st.error))
    }

    /** Entrega el SMS a la radio por la SIM que elige [SimRouter]; el resultado llega a [SmsResultReceiver]. */
    private fun send(id: Long, number: String, body: String, destOper: String?) {
        try {
            val pref = Prefs.subId(this)
            // The preferred subscription is used twice: to choose among the SIM choices for the
            // destination operator, and in sendSubId for the final id; a negative result falls
            // back to the default SmsManager.
            val sub = SimRouter.sendSubId(SimRouter.choose(destOper, SimInfo.choices(this), pref), pref)
            @Suppress("DEPRECATION")
            val sm = if (sub >= 0) SmsManager.getSmsManagerForSubscriptionId(sub) else SmsManager.getDefault()
            val sent = SmsResultReceiver.pending(this, SmsResultReceiver.SENT, id, number)
            val delivered = SmsResultReceiver.pending(this, SmsResultReceiver.DELIVERED, id, number)
            val parts = sm.divideMessage(body)
            // Only the last part carries the sent and delivered intents, so a multipart message
            // yields one result per row.
            if (parts.size <= 1) sm.sendTextMessage(number, null, body, sent, delivered)
            else sm.sendMultipartTextMessage(number, null, parts,
                ArrayList(parts.indices.map { if (it == parts.size - 1) sent else null }),
                ArrayList(parts.indices.map { if (it == parts.size - 1) delivered else null }))
        } catch (e: Exception) {
            // Any exception while dispatching marks the row failed, with the exception message or
            // its class name as the reason.
            SmsResultReceiver.failed(this, id, number, e.message ?: e.javaClass.simpleName,
                SendClass.fromResult(SendClass.CODE_DISPATCH_ERROR, SimInfo.read(this).sim))
        }
    }

    companion object {
        private const val NOTIF_ID = 1
        private const val CHANNEL = "gateway"

        /** true mientras los bucles del servicio corren. */
        @Volatile var alive = false

        fun start(ctx: Context) {
            // The enabled flag is set before starting, because restart and the boot decision both
            // read it.
            Prefs.setEnabled(ctx, true)
            ContextCompat.startForegroundService(ctx, Intent(ctx, GatewayService::class.java))
            WatchdogCheck.rearm(ctx)
            WatchdogJobService.schedule(ctx)
        }

        fun stop(ctx: Context) {
            Prefs.setEnabled(ctx, false)
            WatchdogAlarm.cancel(ctx)
            WatchdogJobService.cancel(ctx)
            ctx.stopService(Intent(ctx, GatewayService::class.java))
        }

        /** Reinicia el servicio si [Watchdog.mayRestart] lo permite para [origin]. */
        fun restart(ctx: Context, origin: String): Boolean {
            // Returns false without touching the service when the rule refuses; otherwise stops
            // and starts it, so a fresh instance launches new loops.
            if (!Watchdog.mayRestart(origin, Prefs.enabled(ctx), Prefs.isConfigured(ctx))) return false
            Gw.event(ctx, Gw.INFO, "Reinicio del gateway ($origin)")
            ctx.stopService(Intent(ctx, GatewayService::class.java))
            start(ctx)
            return true
        }
    }
}
