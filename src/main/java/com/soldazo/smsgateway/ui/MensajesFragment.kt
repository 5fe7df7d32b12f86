/*
 * Lists recent gateway messages from Store filtered by a chip group (all, outgoing, incoming or
 * errors) and opens a detail dialog when a row is tapped. reload feeds the adapter and runs on
 * resume, on each chip change and on each event broadcast received while the fragment is resumed.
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
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.ChipGroup
import com.soldazo.smsgateway.Gw
import com.soldazo.smsgateway.Msg
import com.soldazo.smsgateway.R
import com.soldazo.smsgateway.Store
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MensajesFragment : Fragment() {

    private lateinit var chipGroup: ChipGroup
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: MessageAdapter
    /**
     * Filter key passed to Store.recent; it is kept across reloads, so broadcast refreshes keep
     * the chosen chip.
     */
    private var currentFilter = "ALL"

    private val detailFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    private val eventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { reload() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_mensajes, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        chipGroup    = view.findViewById(R.id.chip_group_filter)
        recyclerView = view.findViewById(R.id.rv_messages)

        // Starts empty; rows arrive with the first reload in onResume.
        adapter = MessageAdapter(emptyList()) { showDetail(it) }
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter       = adapter

        chipGroup.setOnCheckedStateChangeListener { _, checkedIds ->
            currentFilter = when (checkedIds.firstOrNull()) {
                R.id.chip_out -> "OUT"
                R.id.chip_in  -> "IN"
                R.id.chip_err -> "ERR"
                else          -> "ALL"
            }
            reload()
        }
    }

    override fun onResume() {
        super.onResume()
        // Same lifecycle pairing as onPause: the receiver lives only while the fragment is
        // resumed, and reload catches up on changes missed meanwhile.
        ContextCompat.registerReceiver(requireContext(), eventReceiver,
            IntentFilter(Gw.ACTION_EVENT),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        reload()
    }

    override fun onPause() {
        super.onPause()
        try { requireContext().unregisterReceiver(eventReceiver) } catch (_: Exception) {}
    }

    private fun reload() {
        // Skips reloading when the view is gone, since the adapter and RecyclerView belong to it.
        if (!isAdded || view == null) return
        adapter.submit(Store.recent(requireContext(), currentFilter))
    }

    private fun showDetail(m: Msg) {
        if (!isAdded || view == null) return
        val msg = buildString {
            appendLine("Número: ${m.number}")
            appendLine()
            appendLine("Texto: ${m.body}")
            appendLine()
            appendLine("Estado: ${m.status}")
            // A null error is shown as a dash.
            appendLine("Motivo: ${m.error ?: "—"}")
            appendLine("Tipo: ${m.kind}")
            appendLine("Hora: ${detailFmt.format(Date(m.ts))}")
        }
        // trim drops the newline left by the last appendLine.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.msg_detail_title)
            .setMessage(msg.trim())
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
