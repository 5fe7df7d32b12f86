/*
 * Shows one status line per profile that has saved state, followed by the Prefs.events log, all in
 * a single TextView. reload rebuilds the text in onResume and on each Gw.ACTION_EVENT broadcast.
 * The receiver is registered in onResume and unregistered in onPause, so updates arrive only while
 * the screen is resumed.
 */
package com.soldazo.smsgateway.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.soldazo.smsgateway.Gw
import com.soldazo.smsgateway.Prefs
import com.soldazo.smsgateway.ProfileStore
import com.soldazo.smsgateway.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Actividad: estado de cada perfil y el registro de eventos de Gw, del más nuevo al más viejo. */
class ActividadFragment : Fragment() {

    private lateinit var tvLog: TextView
    /**
     * Formats only the time of day of lastPollMs, so a poll from an earlier day looks the same.
     */
    private val hhmm = SimpleDateFormat("HH:mm:ss", Locale.US)

    /**
     * The broadcast's contents are never read; any event triggers a full rebuild.
     */
    private val eventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { reload() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_actividad, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvLog = view.findViewById(R.id.tv_log)
    }

    override fun onResume() {
        super.onResume()
        ContextCompat.registerReceiver(requireContext(), eventReceiver,
            IntentFilter(Gw.ACTION_EVENT),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        reload()
    }

    override fun onPause() {
        super.onPause()
        // Unregistering a receiver that is not registered throws, so the exception is swallowed to
        // keep onPause from crashing.
        try { requireContext().unregisterReceiver(eventReceiver) } catch (_: Exception) {}
    }

    private fun reload() {
        // A broadcast can land after the view is gone, and without this guard tvLog or
        // requireContext would fail.
        if (!isAdded || view == null) return
        val ctx = requireContext()
        // Una línea por perfil con su último sondeo, contadores y aviso del servidor.
        val states = ProfileStore.list(ctx).mapNotNull { p ->
            Prefs.profileState(ctx, p.id)?.let { s ->
                "${p.name}: " + (if (s.ok) "✓" else "✗ ${s.error}") + " " + hhmm.format(Date(s.lastPollMs)) +
                    " · sondeos ${s.polls}, fallos ${s.failures}, sms ${s.sms}, acks ${s.acks}" +
                    (if (s.warn.isNotEmpty()) " · aviso: ${s.warn}" else "")
            }
        }
        // mapNotNull has already dropped profiles with no saved state. If there are no states and
        // no events, the joined text is empty and log_empty is shown.
        tvLog.text = (states + Prefs.events(ctx)).joinToString("\n").ifEmpty { getString(R.string.log_empty) }
    }
}
