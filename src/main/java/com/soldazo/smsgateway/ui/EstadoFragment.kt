/*
 * Shows the gateway's state screen: a coloured status label, a SIM line, counters with the last
 * poll time and one start/stop button, all redrawn by renderState from values read from Prefs.
 * While the fragment is resumed it listens for the gateway's event broadcast and redraws on each
 * one. Starting goes through startGateway, which first needs configuration and the three SMS
 * permissions; stopping checks nothing. The diagnostics button hands off to DiagUi.
 */
package com.soldazo.smsgateway.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.soldazo.smsgateway.GatewayService
import com.soldazo.smsgateway.Gw
import com.soldazo.smsgateway.Prefs
import com.soldazo.smsgateway.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EstadoFragment : Fragment() {

    private lateinit var tvStatus: TextView
    private lateinit var tvSim: TextView
    private lateinit var tvStats: TextView
    private lateinit var btnStartStop: MaterialButton

    /**
     * Formats the last poll time in the stats line; Locale.US keeps the digits the same whatever
     * the device language.
     */
    private val hhmm = SimpleDateFormat("HH:mm:ss", Locale.US)

    // Recibe los eventos del servicio para actualizar la UI.
    private val eventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { renderState() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_estado, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvStatus     = view.findViewById(R.id.tv_status)
        tvSim        = view.findViewById(R.id.tv_sim)
        tvStats      = view.findViewById(R.id.tv_stats)
        btnStartStop = view.findViewById(R.id.btn_startstop)

        // Un único botón: ON arranca el servicio, OFF lo para.
        btnStartStop.setOnClickListener {
            // The enabled flag in Prefs, not the button text, picks the action; renderState runs
            // right after stop so the screen updates without waiting for an event broadcast.
            if (Prefs.enabled(requireContext())) {
                GatewayService.stop(requireContext())
                renderState()
            } else {
                startGateway()
            }
        }

        // Test guiado de diagnóstico.
        view.findViewById<MaterialButton>(R.id.btn_diag).setOnClickListener {
            DiagUi.show(requireActivity())
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed and paired with onPause; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out, and the following renderState catches up on anything
        // missed while paused.
        ContextCompat.registerReceiver(requireContext(), eventReceiver,
            IntentFilter(Gw.ACTION_EVENT),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        renderState()
    }

    override fun onPause() {
        super.onPause()
        // Any exception from unregistering is ignored, so a pause without a matching registration
        // does not crash.
        try { requireContext().unregisterReceiver(eventReceiver) } catch (_: Exception) {}
    }

    /**
     * All three permissions must be granted; missing any one of them counts as no permission, both
     * for starting and for the status label.
     */
    private fun hasSmsPerms(): Boolean = listOf(
        Manifest.permission.SEND_SMS,
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_SMS
    ).all {
        ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
    }

    private fun startGateway() {
        // Configuration is checked before permissions, so an app lacking both shows only the
        // configuration toast.
        if (!Prefs.isConfigured(requireContext())) {
            Toast.makeText(requireContext(), R.string.status_need_config, Toast.LENGTH_LONG).show()
            return
        }
        if (!hasSmsPerms()) {
            Toast.makeText(requireContext(), R.string.status_need_perms, Toast.LENGTH_LONG).show()
            return
        }
        GatewayService.start(requireContext())
        renderState()
    }

    private fun renderState() {
        // Broadcasts can arrive after the fragment is detached or its view destroyed, and the
        // TextViews belong to that view, so rendering is skipped then.
        if (!isAdded || view == null) return
        val ctx = requireContext()
        val on = Prefs.enabled(ctx)

        // Branch order sets priority: an enabled gateway that lacks READ_SMS shows the permissions
        // message, not running.
        val label = when {
            !Prefs.isConfigured(ctx) -> getString(R.string.status_need_config)
            !hasSmsPerms()           -> getString(R.string.status_need_perms)
            on                       -> getString(R.string.status_running)
            else                     -> getString(R.string.status_stopped)
        }
        tvStatus.text = label

        // Color semántico: verde si corre, gris si está listo pero apagado,
        // ámbar si falta configurar o permisos.
        val color = when {
            // Green also needs the config and the SMS permissions, so an enabled gateway without
            // them is shown in amber.
            on && Prefs.isConfigured(ctx) && hasSmsPerms() -> 0xFF1E8E3E.toInt() // verde
            Prefs.isConfigured(ctx) && hasSmsPerms() -> 0xFF5F6368.toInt() // gris
            else                                -> 0xFFF9A825.toInt() // ámbar
        }
        tvStatus.setBackgroundColor(color)
        tvStatus.setTextColor(0xFFFFFFFF.toInt())

        tvSim.text = simInfo()

        // A stored timestamp of 0 means no poll yet and shows a dash; otherwise the time gets the
        // last poll's result, e.g. 14:05:09 ✓.
        val pollTs = Prefs.lastPollTs(ctx)
        val pollStr = if (pollTs == 0L) "—"
            else hhmm.format(Date(pollTs)) + if (Prefs.lastPollOk(ctx)) " ✓" else " ✗"
        tvStats.text = getString(R.string.stats_line,
            Prefs.sentCount(ctx), Prefs.receivedCount(ctx),
            Prefs.errorCount(ctx), pollStr)

        // The button follows only the enabled flag, so it offers Stop even while the status is
        // amber.
        btnStartStop.setText(if (on) R.string.btn_stop else R.string.btn_start)
    }

    /**
     * Joins the operator name and phone number with " · ", leaving out empty ones; with only an
     * operator, just that name fills sim_line, with neither, sim_unknown is shown, and any
     * exception also falls back to sim_unknown.
     */
    private fun simInfo(): String {
        return try {
            val tm = requireContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val op = tm.networkOperatorName.orEmpty()
            var number = ""
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED
            ) {
                // line1Number is read only with READ_PHONE_STATE granted, and a failure there just
                // leaves the number out.
                try { number = tm.line1Number.orEmpty() } catch (_: Exception) {}
            }
            val parts = listOf(op.ifEmpty { null }, number.ifEmpty { null }).filterNotNull()
            if (parts.isEmpty()) getString(R.string.sim_unknown)
            else getString(R.string.sim_line, parts.joinToString(" · "))
        } catch (e: Exception) { getString(R.string.sim_unknown) }
    }
}
