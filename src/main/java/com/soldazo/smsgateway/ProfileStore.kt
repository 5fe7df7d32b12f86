package com.soldazo.smsgateway

import android.content.Context

/**
 * CRUD de perfiles (backends) + migración de la config legacy de Prefs.
 *
 * Los rastros de un perfil (contadores, estado) se purgan al BORRARLO o al
 * cambiar su destino. save() usa commit() dentro del lock.
 */
object ProfileStore {

    const val FILE = "soldazo_gw_profiles"
    const val KEY_LIST = "list"
    private const val KEY_NEXT = "next_id"
    const val MAX = 8

    enum class Res { OK, DUPLICATE, FULL, INVALID, NOT_FOUND }

    private val lock = Any()

    private fun sp(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun list(ctx: Context): List<Profile> =
        Profile.listFromJson(sp(ctx).getString(KEY_LIST, null))

    fun active(ctx: Context): List<Profile> =
        list(ctx).filter { it.active && it.url.isNotEmpty() && it.identifier.isNotEmpty() }

    fun get(ctx: Context, id: String): Profile? = list(ctx).firstOrNull { it.id == id }

    private fun save(ctx: Context, l: List<Profile>, next: Int? = null) {
        val ed = sp(ctx).edit().putString(KEY_LIST, Profile.listToJson(l))
        if (next != null) ed.putInt(KEY_NEXT, next)
        // commit() writes synchronously, so the next list() inside the same lock sees this write.
        ed.commit()
    }

    private fun nextNumber(ctx: Context, l: List<Profile>): Int {
        // Ids without a numeric suffix after "p" are ignored. Example: ids p1 and p3 with a stored
        // next of 2 give max(2, 4) = 4, so the new id is p4.
        val max = l.mapNotNull { it.id.removePrefix("p").toIntOrNull() }.maxOrNull() ?: 0
        return maxOf(sp(ctx).getInt(KEY_NEXT, 1), max + 1)
    }

    fun add(ctx: Context, p: Profile): Res = synchronized(lock) {
        val np = Profile.normalize(p) ?: return Res.INVALID
        val l = list(ctx)
        if (l.size >= MAX) return Res.FULL
        if (l.any { it.sameTarget(np) }) return Res.DUPLICATE
        val n = nextNumber(ctx, l)
        save(ctx, l + np.copy(id = "p$n"), next = n + 1)
        Res.OK
    }

    fun update(ctx: Context, p: Profile): Res = synchronized(lock) {
        val l = list(ctx)
        val idx = l.indexOfFirst { it.id == p.id }
        // NOT_FOUND is checked before validity, so an unknown id with bad data returns NOT_FOUND.
        if (idx < 0) return Res.NOT_FOUND
        val np = Profile.normalize(p) ?: return Res.INVALID
        // The edited profile's own slot is skipped, so saving it with an unchanged destination
        // does not report DUPLICATE.
        if (l.withIndex().any { (i, x) -> i != idx && x.sameTarget(np) }) return Res.DUPLICATE
        val old = l[idx]
        val nl = l.toMutableList().also { it[idx] = np }
        save(ctx, nl)
        // Counters and state are purged only when the destination changed; a rename or poll change
        // keeps them. The purge runs after the new list is committed.
        if (!old.sameTarget(np)) forget(ctx, old.id)
        Res.OK
    }

    fun remove(ctx: Context, id: String): Boolean = synchronized(lock) {
        val l = list(ctx)
        if (l.none { it.id == id }) return false
        // The next number is taken from the list before removal, so the removed id's number is not
        // handed out again.
        save(ctx, l.filterNot { it.id == id }, next = nextNumber(ctx, l))
        forget(ctx, id)
        true
    }

    fun setActive(ctx: Context, id: String, on: Boolean): Boolean = synchronized(lock) {
        val l = list(ctx)
        val idx = l.indexOfFirst { it.id == id }
        if (idx < 0) return false
        val nl = l.toMutableList().also { it[idx] = it[idx].copy(active = on) }
        save(ctx, nl)
        true
    }

    /**
     * Activa un perfil YA EXISTENTE con el mismo destino o lo crea si no está.
     * Devuelve OK, INVALID o el resultado de [add] al crear.
     */
    fun addOrActivate(ctx: Context, p: Profile): Res = synchronized(lock) {
        val np = Profile.normalize(p) ?: return Res.INVALID
        val hit = list(ctx).firstOrNull { it.sameTarget(np) }
        // setActive and add take the same lock again; JVM monitors are reentrant, so this nested
        // call does not block.
        if (hit != null) { setActive(ctx, hit.id, true); return Res.OK }
        return add(ctx, np)
    }

    /**
     * La config de Prefs (Onboarding, Config) llega al perfil principal, el que sondea el
     * gateway; la primera vez lo crea [ensureMigrated].
     */
    fun syncPrincipal(ctx: Context): Res {
        ensureMigrated(ctx)
        val p = get(ctx, Profile.PRINCIPAL_ID) ?: return Res.NOT_FOUND
        return update(ctx, p.copy(url = Prefs.baseUrl(ctx), identifier = Prefs.identifier(ctx),
            zone = Prefs.zone(ctx), pollSeconds = Prefs.pollSeconds(ctx)))
    }

    /** Purga los rastros de un perfil que YA NO EXISTE. */
    private fun forget(ctx: Context, id: String) {
        // Each purge has its own try, so one failing step does not skip the others.
        try { Store.forgetServerIds(ctx, id) } catch (_: Exception) {}
        try { Prefs.forgetProfile(ctx, id) } catch (_: Exception) {}
        try { Store.abandonPendingInbox(ctx, id) } catch (_: Exception) {}
    }

    /**
     * Migración: si no hay lista y la config LEGACY es usable, el legacy ES un
     * perfil ("p1", activo, con su pollSeconds, mínimo 5). Idempotente.
     */
    fun ensureMigrated(ctx: Context) {
        // This check runs without the lock for the common already-migrated case. It is repeated
        // under the lock because another thread may have migrated in between.
        if (sp(ctx).contains(KEY_LIST)) return
        synchronized(lock) {
            if (sp(ctx).contains(KEY_LIST)) return
            val url = Prefs.baseUrl(ctx)
            val id = Prefs.identifier(ctx).trim()
            if (url.isEmpty() || id.isEmpty()) return // sin config legacy: no hay nada que migrar
            val zone = Profile.cleanZone(Prefs.zone(ctx))
            val p = Profile(Profile.PRINCIPAL_ID, Profile.PRINCIPAL_NAME, url, id, zone, true,
                maxOf(Prefs.pollSeconds(ctx), Profile.MIN_POLL))
            save(ctx, listOf(p), next = 2)
        }
    }
}
