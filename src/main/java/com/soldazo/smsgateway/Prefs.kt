package com.soldazo.smsgateway

import android.content.Context

import org.json.JSONArray

/** Preferências simples + helpers de estatística/histórico do app. */
object Prefs {
    private const val FILE = "soldazo_gw"
    private const val K_BASE = "base_url"
    private const val K_IDN = "identifier"
    private const val K_POLL = "poll_seconds"
    private const val K_ZONE = "zone"
    private const val K_ENABLED = "enabled"

    // Estatísticas locais + histórico (exibidos na UI).
    private const val K_SENT = "cnt_sent"
    private const val K_RECV = "cnt_recv"
    private const val K_ERR = "cnt_err"
    private const val K_LAST_TS = "last_poll_ts"
    private const val K_LAST_OK = "last_poll_ok"
    private const val K_EVENTS = "events_json"
    private const val MAX_EVENTS = 60

    private fun sp(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun baseUrl(ctx: Context): String =
        (sp(ctx).getString(K_BASE, "") ?: "").substringBefore(";").trim().trimEnd(*charArrayOf())
    fun identifier(ctx: Context): String = sp(ctx).getString(K_IDN, "") ?: ""
    fun pollSeconds(ctx: Context): Int = sp(ctx).getInt(K_POLL, 15)
    fun zone(ctx: Context): String = sp(ctx).getString(K_ZONE, "") ?: ""
    fun enabled(ctx: Context): Boolean = sp(ctx).getBoolean(K_ENABLED, false) // começa DESLIGADO

    fun save(ctx: Context, base: String, identifier: String, poll: Int, zone: String) {
        // Aceita "url;id" colado num único campo.
        var b = base.trim(); var id = identifier.trim()
        if (b.contains(";")) {
            val p = b.split(";")
            b = p[0].trim()
            if (id.isEmpty() && p.size > 1) id = p[1].trim()
        }
        sp(ctx).edit()
            .putString(K_BASE, b.trimEnd(*charArrayOf()))
            .putString(K_IDN, id)
            .putInt(K_POLL, if (poll < 5) 5 else poll)
            .putString(K_ZONE, zone.filter { ch -> ch.isDigit() })
            .apply()
    }

    fun setEnabled(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean(K_ENABLED, on).apply()

    /** Config rápida (link do QR): "url;id". Retorna null se ruim. */
    fun parseConfigString(s: String): Pair<String, String>? {
        val parts = s.trim().split(";")
        if (parts.size < 2) return null
        val b = parts[0].trim().trimEnd(*charArrayOf()); val i = parts[1].trim()
        if (b.isEmpty() || i.isEmpty()) return null
        return b to i
    }

    fun isConfigured(ctx: Context): Boolean = baseUrl(ctx).isNotEmpty() && identifier(ctx).isNotEmpty()

    /** Contadores pra exibir na UI. */
    fun sentCount(ctx: Context): Int = sp(ctx).getInt(K_SENT, 0)
    fun receivedCount(ctx: Context): Int = sp(ctx).getInt(K_RECV, 0)
    fun errorCount(ctx: Context): Int = sp(ctx).getInt(K_ERR, 0)
    fun lastPollTs(ctx: Context): Long = sp(ctx).getLong(K_LAST_TS, 0L)
    fun lastPollOk(ctx: Context): Boolean = sp(ctx).getBoolean(K_LAST_OK, false)

    fun incSent(ctx: Context) {
        sp(ctx).edit().putInt(K_SENT, sentCount(ctx) + 1).apply()
    }
    fun incReceived(ctx: Context) {
        sp(ctx).edit().putInt(K_RECV, receivedCount(ctx) + 1).apply()
    }
    fun incError(ctx: Context) {
        sp(ctx).edit().putInt(K_ERR, errorCount(ctx) + 1).apply()
    }
    fun setLastPoll(ctx: Context, ok: Boolean) {
        sp(ctx).edit().putLong(K_LAST_TS, System.currentTimeMillis()).putBoolean(K_LAST_OK, ok).apply()
    }
    fun resetStats(ctx: Context) {
        sp(ctx).edit().putInt(K_SENT, 0).putInt(K_RECV, 0).putInt(K_ERR, 0)
            .remove(K_EVENTS).apply()
    }

    /** Histórico (mais recente primeiro), capado. */
    fun events(ctx: Context): List<String> {
        val raw = sp(ctx).getString(K_EVENTS, "[]") ?: "[]"
        return try {
            val a = JSONArray(raw); (0 until a.length()).map { a.getString(it) }
        } catch (e: Exception) { emptyList() }
    }
    fun addEvent(ctx: Context, line: String) {
        val list = events(ctx).toMutableList()
        list.add(0, line)
        while (list.size > MAX_EVENTS) list.removeAt(list.size - 1)
        sp(ctx).edit().putString(K_EVENTS, JSONArray(list).toString()).apply()
    }

    // id da linha de assinatura (SIM) escolhida; -1 = não configurado.
    private const val K_SUB_ID = "sub_id"
    fun subId(ctx: Context): Int = sp(ctx).getInt(K_SUB_ID, -1)
    fun setSubId(ctx: Context, id: Int) = sp(ctx).edit().putInt(K_SUB_ID, id).apply()
}
