package com.soldazo.smsgateway

import android.content.Context

/**
 * Inbound Module: arriving SMS -> /server/s_service.php?op=sms_gateway_inbox.
 *
 *  - Undeliverable (Profile deactivated): we do not lose it -> PENDING_REPORT, and
 *    [retryPending] retries it when that Profile re-activates.
 *  - Routing: to the Profile that last sent to that number; otherwise to the only
 *    active Profile, if there is exactly one.
 */
object Inbox {

    fun inboxUrl(base: String) = base + "/server/s_service.php?op=sms_gateway_inbox"

    /** Chooses the destination Profile for an arriving SMS. Returns "" if it
     *  could not be routed. */
    fun route(ctx: Context, from: String): String {
        // By interlocutor: if we sent to that number before, it routes to the same.
        val last = try { Store.lastOutProfile(ctx, from) } catch (e: Exception) { null }
        // The earlier outbound Profile wins even if it is now inactive; report then keeps it
        // PENDING_REPORT.
        if (last != null) return last
        val active = ProfileStore.active(ctx)
        // Zero or several active Profiles give "", which report stores as RECEIVED without
        // posting.
        return if (active.size == 1) active[0].id else ""
    }

    /** Report to the panel, or persist PENDING_REPORT if the Profile is deactivated
     *  or it fails (RECEIVED if there is no Profile). Returns true if it was reported. */
    fun report(ctx: Context, http: HttpApi, msgId: Long, from: String, text: String, tag: String): Boolean {
        // An empty tag or an unknown Profile is stored as RECEIVED and never posted.
        val p = if (tag.isEmpty()) null else ProfileStore.get(ctx, tag)
        if (p == null) { Store.setStatus(ctx, msgId, "RECEIVED"); return false }
        if (!p.active) { Store.setStatus(ctx, msgId, "PENDING_REPORT"); return false }
        val res = try {
            http.postForm(inboxUrl(p.url), mapOf("identifier" to p.identifier, "from" to from, "message" to text))
        } catch (e: Exception) { HttpResult(-1, null) }
        // Needs a 2xx and a body exactly "OK" after trimming; anything else stays PENDING_REPORT.
        val ok = res.code in 200..299 && res.body?.trim() == "OK"
        Store.setStatus(ctx, msgId, if (ok) "REPORTED" else "PENDING_REPORT")
        return ok
    }

    /** Retries the pending inbox messages of a Profile that just re-activated. */
    fun retryPending(ctx: Context, http: HttpApi, p: Profile) {
        for (m in Store.pendingInbox(ctx)) {
            // Messages without a stored Profile are routed again now, so the result can differ
            // from arrival time.
            val target = if (m.profile.isNotEmpty()) m.profile else route(ctx, m.number)
            // Only messages for this Profile are posted; the rest stay pending.
            if (target == p.id) report(ctx, http, m.id, m.number, m.body, target)
        }
    }
}
