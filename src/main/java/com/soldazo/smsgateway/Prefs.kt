/*
 * Wraps one SharedPreferences file holding the gateway's server config, local counters and a
 * bounded event history. The same file also keeps per-profile state and server config objects as
 * JSON strings, plus several timestamps. Per-profile entries use a key prefix followed by the
 * profile id, so forgetProfile can drop both of a profile's entries. Every write uses apply(), so
 * it is queued asynchronously. Each accessor looks the file up again through sp().
 */
package com.soldazo.smsgateway

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/** Preferências simples + helpers de estatística/histórico do app. */
object Prefs {
    /**
     * OnboardingActivity uses this same file name directly for its shortcut flag.
     */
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
        (sp(ctx).getString(K_BASE, "") ?: "").substringBefore(";").trim().trimEnd('/')
    fun identifier(ctx: Context): String = sp(ctx).getString(K_IDN, "") ?: ""
    fun pollSeconds(ctx: Context): Int = sp(ctx).getInt(K_POLL, Profile.DEFAULT_POLL)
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
            .putString(K_BASE, b.trimEnd('/'))
            .putString(K_IDN, id)
            .putInt(K_POLL, if (poll < Profile.MIN_POLL) Profile.MIN_POLL else poll)
            .putString(K_ZONE, zone.filter { ch -> ch.isDigit() })
            .apply()
    }

    fun setEnabled(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean(K_ENABLED, on).apply()

    /** Config rápida (link do QR): "url;id". Retorna null se ruim. */
    fun parseConfigString(s: String): Pair<String, String>? {
        // Parts beyond the second are ignored, so "a;b;c" gives ("a", "b"). Text with no ";", or
        // with an empty half, gives null. No scheme is added here.
        val parts = s.trim().split(";")
        if (parts.size < 2) return null
        val b = parts[0].trim().trimEnd('/'); val i = parts[1].trim()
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
    /**
     * Clears only the counters and the history. The last poll time and result, sub id and
     * per-profile entries are kept.
     */
    fun resetStats(ctx: Context) {
        sp(ctx).edit().putInt(K_SENT, 0).putInt(K_RECV, 0).putInt(K_ERR, 0)
            .remove(K_EVENTS).apply()
    }

    /** Histórico (mais recente primeiro), capado. */
    fun events(ctx: Context): List<String> {
        // A missing key reads as "[]", and unparsable JSON gives an empty list, so callers never
        // see an exception.
        val raw = sp(ctx).getString(K_EVENTS, "[]") ?: "[]"
        return try {
            val a = JSONArray(raw); (0 until a.length()).map { a.getString(it) }
        } catch (e: Exception) { emptyList() }
    }
    fun addEvent(ctx: Context, line: String) {
        val list = events(ctx).toMutableList()
        // The newest entry goes at index 0 and the oldest are dropped from the end. With 60
        // stored, adding one makes 61, and the last is removed to get back to MAX_EVENTS.
        list.add(0, line)
        while (list.size > MAX_EVENTS) list.removeAt(list.size - 1)
        sp(ctx).edit().putString(K_EVENTS, JSONArray(list).toString()).apply()
    }

    // id da linha de assinatura (SIM) escolhida; -1 = não configurado.
    private const val K_SUB_ID = "sub_id"
    fun subId(ctx: Context): Int = sp(ctx).getInt(K_SUB_ID, -1)
    fun setSubId(ctx: Context, id: Int) = sp(ctx).edit().putInt(K_SUB_ID, id).apply()

    // Estado por perfil, cfg do servidor, batimento do laço e marcas de tempo.
    private const val K_STATE = "state_"
    private const val K_CFG = "cfg_"
    private const val K_BEAT = "loop_beat"
    private const val K_BATTERY = "battery_asked"
    private const val K_RESET = "last_reset"
    private const val K_UPDATE = "last_update_check"

    /**
     * Missing fields decode to the opt defaults (0, false, ""), but "known" stays null when
     * absent, which keeps its three states. Any parse error returns null, the same as a missing
     * entry.
     */
    fun profileState(ctx: Context, id: String): ProfileState? = try {
        sp(ctx).getString(K_STATE + id, null)?.let { JSONObject(it) }?.let { o ->
            ProfileState(id, o.optLong("lastPollMs"), o.optLong("lastOkMs"), o.optBoolean("ok"),
                o.optString("error"), o.optString("warn"),
                if (o.has("known")) o.getBoolean("known") else null,
                o.optInt("errors"), o.optInt("polls"), o.optInt("failures"), o.optInt("sms"), o.optInt("acks"))
        }
    } catch (e: Exception) { null }
    fun setProfileState(ctx: Context, st: ProfileState) {
        val o = JSONObject().put("lastPollMs", st.lastPollMs).put("lastOkMs", st.lastOkMs).put("ok", st.ok)
            .put("error", st.error).put("warn", st.warn).put("errors", st.errors).put("polls", st.polls)
            .put("failures", st.failures).put("sms", st.sms).put("acks", st.acks)
        // known is written only when non-null, so profileState reads its absence back as null.
        st.known?.let { o.put("known", it) }
        sp(ctx).edit().putString(K_STATE + st.id, o.toString()).apply()
    }

    /** Cfg anunciada pelo servidor do perfil (chave de reinício, versão, URL do manifesto). */
    fun cfg(ctx: Context, id: String): SrvCfg? = try {
        // Unlike profileState, this uses strict getters, so a stored object missing any of the
        // four fields is treated as absent and returns null.
        sp(ctx).getString(K_CFG + id, null)?.let { JSONObject(it) }?.let { o ->
            SrvCfg(o.getString("key"), o.getInt("app_vc"), o.getString("app_vn"), o.getString("url"))
        }
    } catch (e: Exception) { null }
    fun setCfg(ctx: Context, id: String, c: SrvCfg) {
        val o = JSONObject().put("key", c.key).put("app_vc", c.appVc).put("app_vn", c.appVn).put("url", c.url)
        sp(ctx).edit().putString(K_CFG + id, o.toString()).apply()
    }

    /** Apaga os rastros de um perfil que já não existe. */
    fun forgetProfile(ctx: Context, id: String) =
        sp(ctx).edit().remove(K_STATE + id).remove(K_CFG + id).apply()

    /**
     * Each of these timestamps reads as 0 until it is first set.
     */
    fun loopBeat(ctx: Context): Long = sp(ctx).getLong(K_BEAT, 0L)
    fun setLoopBeat(ctx: Context, ms: Long) = sp(ctx).edit().putLong(K_BEAT, ms).apply()
    fun batteryAsked(ctx: Context): Boolean = sp(ctx).getBoolean(K_BATTERY, false)
    fun setBatteryAsked(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean(K_BATTERY, on).apply()
    fun lastReset(ctx: Context): Long = sp(ctx).getLong(K_RESET, 0L)
    fun setLastReset(ctx: Context, ms: Long) = sp(ctx).edit().putLong(K_RESET, ms).apply()
    fun lastUpdateCheck(ctx: Context): Long = sp(ctx).getLong(K_UPDATE, 0L)
    fun setLastUpdateCheck(ctx: Context, ms: Long) = sp(ctx).edit().putLong(K_UPDATE, ms).apply()
}
