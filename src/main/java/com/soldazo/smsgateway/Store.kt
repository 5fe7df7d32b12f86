package com.soldazo.smsgateway

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Almacén de mensajes (SQLite). Cada fila es un SMS entrante o saliente; los salientes del
 * servidor guardan su perfil y su srv_id, y el ack pendiente ("sent"/"failed") hasta que el
 * servidor lo confirma.
 */
object Store {

    /** Entrante pendiente de reportar, con el perfil al que pertenece ("" = sin rutear). */
    data class InRow(val id: Long, val number: String, val body: String, val profile: String)

    private const val T = "msg"
    private const val COLS = "id, dir, number, body, status, error, kind, ref, ts"

    private class Db(val app: Context) : SQLiteOpenHelper(app, "gateway.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE $T (id INTEGER PRIMARY KEY AUTOINCREMENT, dir TEXT NOT NULL," +
                " number TEXT NOT NULL, body TEXT NOT NULL, status TEXT NOT NULL, error TEXT," +
                " kind TEXT NOT NULL, ref TEXT, profile TEXT NOT NULL DEFAULT '', srv_id INTEGER," +
                " ack TEXT, cls TEXT, ts INTEGER NOT NULL)")
            db.execSQL("CREATE INDEX msg_srv ON $T (profile, srv_id)")
        }
        override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {}
    }

    private var db: Db? = null

    /** Un helper por proceso (por Application). */
    private fun db(ctx: Context): SQLiteDatabase = synchronized(this) {
        val app = ctx.applicationContext
        db?.takeIf { it.app === app } ?: Db(app).also { db = it }
    }.writableDatabase

    fun insert(
        ctx: Context, dir: Dir, number: String, body: String, status: String, kind: String,
        profile: String = "", srvId: Long? = null, ref: String? = null,
    ): Long = db(ctx).insert(T, null, ContentValues().apply {
        put("dir", dir.name); put("number", number); put("body", body); put("status", status)
        put("kind", kind); put("profile", profile); put("srv_id", srvId); put("ref", ref)
        put("ts", System.currentTimeMillis())
    })

    /** El mensaje local de ese srv_id del perfil, si existe. */
    fun find(ctx: Context, profile: String, srvId: Long): Msg? =
        query(ctx, "profile = ? AND srv_id = ?", arrayOf(profile, srvId.toString()), 1).firstOrNull()

    fun setStatus(ctx: Context, id: Long, status: String) {
        db(ctx).update(T, ContentValues().apply { put("status", status) }, "id = ?", arrayOf(id.toString()))
    }

    /** Reenvío: vuelve a SENDING con hora nueva, sin error ni ack pendiente. */
    fun resend(ctx: Context, id: Long) {
        db(ctx).update(T, ContentValues().apply {
            put("status", "SENDING"); putNull("error"); putNull("ack"); putNull("cls")
            put("ts", System.currentTimeMillis())
        }, "id = ?", arrayOf(id.toString()))
    }

    /** Resultado de un envío: estado, motivo y el ack a mandar (solo filas con srv_id). */
    fun setResult(ctx: Context, id: Long, status: String, error: String?, ack: String, cls: String?) {
        db(ctx).update(T, ContentValues().apply { put("status", status); put("error", error) },
            "id = ?", arrayOf(id.toString()))
        db(ctx).update(T, ContentValues().apply { put("ack", ack); put("cls", cls) },
            "id = ? AND srv_id IS NOT NULL", arrayOf(id.toString()))
    }

    fun pendingAcks(ctx: Context, profile: String, max: Int): List<Ack> =
        db(ctx).query(T, arrayOf("srv_id", "ack", "error", "cls"), "profile = ? AND ack IS NOT NULL",
            arrayOf(profile), null, null, "id", max.toString()).use { c ->
            generateSequence { if (c.moveToNext()) Ack(c.getLong(0), c.getString(1), c.getString(2), c.getString(3)) else null }.toList()
        }

    /** Acks confirmados por el servidor: dejan de estar pendientes. */
    fun ackDone(ctx: Context, profile: String, ids: List<Long>) {
        for (id in ids) db(ctx).update(T, ContentValues().apply { putNull("ack") },
            "profile = ? AND srv_id = ?", arrayOf(profile, id.toString()))
    }

    fun pendingAckCount(ctx: Context, profile: String?): Int =
        if (profile == null) count(ctx, "ack IS NOT NULL", arrayOf())
        else count(ctx, "ack IS NOT NULL AND profile = ?", arrayOf(profile))

    /** Últimos mensajes, del más nuevo al más viejo. Filtro ALL, OUT, IN o ERR (fallidos). */
    fun recent(ctx: Context, filter: String, limit: Int = 200): List<Msg> = when (filter) {
        "OUT", "IN" -> query(ctx, "dir = ?", arrayOf(filter), limit)
        "ERR" -> query(ctx, "status = ?", arrayOf("FAILED"), limit)
        else -> query(ctx, null, null, limit)
    }

    /** Perfil del último saliente a [number], o null. */
    fun lastOutProfile(ctx: Context, number: String): String? =
        db(ctx).query(T, arrayOf("profile"), "dir = ? AND number = ? AND profile != ''",
            arrayOf(Dir.OUT.name, number), null, null, "id DESC", "1").use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }

    fun pendingInbox(ctx: Context): List<InRow> =
        db(ctx).query(T, arrayOf("id", "number", "body", "profile"), "dir = ? AND status = ?",
            arrayOf(Dir.IN.name, "PENDING_REPORT"), null, null, "id", null).use { c ->
            generateSequence { if (c.moveToNext()) InRow(c.getLong(0), c.getString(1), c.getString(2), c.getString(3)) else null }.toList()
        }

    /** El perfil cambió de destino o ya no existe: sus srv_id y acks no valen para otro servidor. */
    fun forgetServerIds(ctx: Context, profile: String) {
        db(ctx).update(T, ContentValues().apply { putNull("srv_id"); putNull("ack") },
            "profile = ?", arrayOf(profile))
    }

    /** Entrantes pendientes de un perfil borrado: quedan como recibidos, sin reportar. */
    fun abandonPendingInbox(ctx: Context, profile: String) {
        db(ctx).update(T, ContentValues().apply { put("status", "RECEIVED") },
            "dir = ? AND status = ? AND profile = ?", arrayOf(Dir.IN.name, "PENDING_REPORT", profile))
    }

    fun clear(ctx: Context) { db(ctx).delete(T, null, null) }

    private fun count(ctx: Context, where: String, args: Array<String>): Int =
        db(ctx).rawQuery("SELECT COUNT(*) FROM $T WHERE $where", args).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    private fun query(ctx: Context, where: String?, args: Array<String>?, limit: Int): List<Msg> =
        db(ctx).query(T, COLS.split(", ").toTypedArray(), where, args, null, null, "id DESC", limit.toString())
            .use { c -> generateSequence { if (c.moveToNext()) msg(c) else null }.toList() }

    private fun msg(c: Cursor) = Msg(c.getLong(0), Dir.valueOf(c.getString(1)), c.getString(2), c.getString(3),
        c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getLong(8))
}
