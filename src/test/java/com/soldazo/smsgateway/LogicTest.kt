/*
 * Robolectric unit tests that call the gateway's logic and storage helpers directly with fixed
 * times and inputs. They cover ProfileStore add, update, remove, activate and migrate rules;
 * config-line, JSON, poll and ack parsing; zone, SIM and operator choice; send result classes and
 * dedup; watchdog and reset decisions; updater manifest, cadence and hash check; HTTPS-only APK
 * download; and device id persistence. Robolectric supplies the application Context that the
 * stores and files use.
 */
package com.soldazo.smsgateway

import android.telephony.TelephonyManager
import com.soldazo.smsgateway.ProfileStore.Res
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLDecoder
import java.security.SecureRandom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.soldazo.smsgateway.DedupAction.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Library calls that must give right results. */
@RunWith(RobolectricTestRunner::class)
class LogicTest {
    /**
     * A getter, so every use reads the current test's application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Empty id and name leave it to the store to assign the id; every profile is active with 15
     * poll seconds.
     */
    private fun prof(url: String, idn: String = "x", name: String = "", id: String = "") =
        Profile(id, name, url, idn, "", true, 15)
    private val ps = ProfileStore
    /**
     * None of the JSON written this way needs a literal single quote.
     */
    private fun j(s: String) = s.replace('\'', '"')  // JSON written with ' for "

    @Test fun profileStoreAddUpdateRemoveActivate() {
        // An ftp URL is refused as INVALID.
        assertEquals(Res.INVALID, ps.add(ctx, prof("ftp://a")))
        ps.add(ctx, prof("https://a.example"))
        // URL comparison ignores case, so this has the same target as p1.
        assertEquals(Res.DUPLICATE, ps.add(ctx, prof("HTTPS://A.example")))
        // The same URL with another identifier is a distinct target and becomes p2.
        ps.add(ctx, prof("https://a.example", "y"))  // same url, other identifier
        // remove reports true only when the id existed.
        assertTrue(ps.remove(ctx, "p2"))
        assertFalse(ps.remove(ctx, "p2"))
        for (i in 3..9) ps.add(ctx, prof("https://h$i.example"))
        // p2 was removed: its number is not handed out again
        assertEquals((listOf(1) + (3..9)).map { "p$it" }, ps.list(ctx).map { it.id })
        // With eight stored, another add returns FULL.
        assertEquals(Res.FULL, ps.add(ctx, prof("https://new.example")))

        // The id is looked up before validation: an invalid URL and identifier still give
        // NOT_FOUND.
        assertEquals(Res.NOT_FOUND, ps.update(ctx, prof("bad", "a b", id = "p77")))
        // An identifier containing ';' is INVALID; ';' separates fields in config lines.
        assertEquals(Res.INVALID, ps.update(ctx, prof("https://a.example", "a;b", id = "p1")))
        // Moving p3 onto p1's target is a DUPLICATE.
        assertEquals(Res.DUPLICATE, ps.update(ctx, prof("https://a.example", id = "p3")))
        Prefs.setProfileState(ctx, ProfileState("p1", polls = 3))
        assertEquals(Res.OK, ps.update(ctx, prof("https://a.example", name = "Casa", id = "p1")))
        assertEquals(3, Prefs.profileState(ctx, "p1")?.polls)    // rename keeps the state
        assertEquals(Res.OK, ps.update(ctx, prof("https://b.example", name = "Casa", id = "p1")))
        assertNull(Prefs.profileState(ctx, "p1"))                 // new target purges it

        assertTrue(ps.setActive(ctx, "p1", false))
        assertFalse(ps.setActive(ctx, "p99", true))
        assertFalse(ps.active(ctx).any { it.id == "p1" })
        ps.remove(ctx, "p9")
        // same target (other case, other nickname) reactivates p1 instead of adding
        assertEquals(Res.OK, ps.addOrActivate(ctx, prof("https://B.example", name = "Otro")))
        assertEquals(7, ps.list(ctx).size)
        assertTrue(ps.get(ctx, "p1")!!.active)
        // An empty identifier is INVALID here too.
        assertEquals(Res.INVALID, ps.addOrActivate(ctx, prof("https://c.example", "")))
    }

    @Test fun profileStoreMigratesAndSyncsPrincipal() {
        // With no config saved, migration stores nothing, so the later call below can still
        // migrate.
        ps.ensureMigrated(ctx)
        // The URL field holds url;identifier and is split on migration. Zone 58a keeps its digits,
        // 58, and poll 2 is raised to 5, giving p1 below.
        Prefs.save(ctx, "https://h.example/gw;idX", "", 2, "58a")
        ps.ensureMigrated(ctx)  // the earlier call, without config, wrote nothing
        val p1 = Profile(Profile.PRINCIPAL_ID, "Principal", "https://h.example/gw", "idX", "58", true, 5)
        assertEquals(listOf(p1), ps.list(ctx))
        Prefs.save(ctx, "https://other.example", "idY", 30, "")
        // Once migrated, later Prefs changes reach the list only through syncPrincipal.
        ps.ensureMigrated(ctx)
        assertEquals(listOf(p1), ps.list(ctx))
        assertEquals(Res.OK, ps.syncPrincipal(ctx))
        assertEquals(listOf(p1.copy(url = "https://other.example", identifier = "idY", zone = "", pollSeconds = 30)),
            ps.list(ctx))
        ps.add(ctx, prof("https://z.example"))
        // After migration the id counter continues at p2.
        assertEquals("p2", ps.list(ctx).last().id)
    }

    @Test fun profileConfigAndProfileRules() {
        // Lines may end in CRLF or LF. Lines without a valid URL and identifier (basura, ;) are
        // dropped, and the second a.example line is a case-insensitive duplicate. Fields are
        // trimmed, zone 5x8 becomes 58, and a missing name defaults to the host. Fields past the
        // fourth stay in the name, so Mi;casa keeps its ';'.
        val l = ProfileConfig.parseMany(
            "https://a.example;id1;0212;Mi;casa\r\nbasura\nhttps://A.EXAMPLE;id1\r\nhttps://b.example; id2 ;5x8\n;\n")
        assertEquals(listOf(Profile("", "Mi;casa", "https://a.example", "id1", "0212", true, 15),
            Profile("", "b.example", "https://b.example", "id2", "58", true, 15)), l)
        // Every parsed profile survives toLine then parseOne unchanged.
        for (p in l) assertEquals(p, ProfileConfig.parseOne(ProfileConfig.toLine(p)))

        // Identifiers with a space or ';', a URL without a scheme and a URL without a host are all
        // rejected.
        assertNull(Profile.normalize(prof("https://a.example", "a b")))
        assertNull(Profile.normalize(prof("https://a.example", "a;b")))
        assertNull(Profile.normalize(prof("a.example")))
        assertNull(Profile.normalize(prof("https://")))
        // The URL and identifier are trimmed, and a poll of 1 second is raised to 5.
        assertEquals(5, Profile.normalize(prof(" http://h.example/p ", " x ").copy(pollSeconds = 1))!!.pollSeconds)

        // Quotes and backslashes in names and identifiers, plus non-default active, zone and poll
        // values, all survive the JSON round trip.
        val pl = listOf(Profile("p1", "Mi \"casa\" \\ sur", "https://a.example", "i\\d", "58", false, 30), prof("http://b", id = "p2"))
        assertEquals(pl, Profile.listFromJson(Profile.listToJson(pl)))
        // Truncated JSON and trailing junk each yield an empty list, not a partial one.
        assertEquals(emptyList<Profile>(), Profile.listFromJson(j("[{'id':'p1','url':")))
        assertEquals(emptyList<Profile>(), Profile.listFromJson(Profile.listToJson(pl) + " x"))
    }

    @Test fun miniJsonParsesTolerantly() {
        // Text before and after the JSON, here a PHP warning and "end", is skipped. Whole numbers
        // come back as Long and fractions as Double.
        val v = MiniJson.values(j("<b>Warning</b>: Undefined index [x] in a.php\n{'a':1,'b':1.5,'c':[true,{'d':null}]} end"))
        assertEquals(listOf(mapOf("a" to 1L, "b" to 1.5, "c" to listOf(true, mapOf("d" to null)))), v)
        assertEquals("a\"b\\c\u00e9\n", MiniJson.parseAt("\"a\\\"b\\\\c\\u00e9\\n\"", 0).first)
        val s = "x\"y\\z\n\t\u0001é"
        assertEquals(s, MiniJson.parseAt(MiniJson.quote(s), 0).first)
        // asLong takes whole doubles and trimmed numeric strings, but returns null for 5.5.
        assertEquals(5L, MiniJson.asLong(5.0))
        assertEquals(12L, MiniJson.asLong(" 12 "))
        assertNull(MiniJson.asLong(5.5))
    }

    @Test fun pollV3BuildsUrlAndParsesBodies() {
        val st = PhoneStatus(12, "1.2 beta", 55, true, "wifi", 3, false, 7, "ready", "AT&T")
        // Values are URL-encoded, so the test decodes them. Booleans become 1 and 0, as in chg and
        // bx.
        val url = PollV3.buildUrl("https://h.example", "id 1", "58", st, "dev")
        val q = url.substringAfter('?').split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val exp = mapOf("vc" to "12", "vn" to "1.2 beta", "bat" to "55", "chg" to "1", "net" to "wifi", "sig" to "3",
            "bx" to "0", "pa" to "7", "sim" to "ready", "oper" to "AT&T", "identifier" to "id 1")
        // Only the listed keys are compared; any other query parameters are ignored.
        assertEquals(exp, exp.mapValues { q[it.key] })

        // After the leading notice, the sms entries with ids 0 and -2 are dropped. Number and
        // dest_oper are trimmed, an empty kind becomes cmd, and the numeric key 42 comes back as
        // "0042".
        val body = j("Notice: x\n{'v':3,'sms':[{'id':5,'ref':'r1','number':' +58412 ','message':'hola','kind':''," +
            "'dest_oper':' Digitel '},{'id':0,'number':'1'},{'id':-2}],'cfg':{'key':42,'app_vc':7,'app_vn':'1.7'," +
            "'url':'https://u'},'cmd':'reset','warn':'w'}")
        assertEquals(PollResult.V3(listOf(SrvSms(5, "r1", "+58412", "hola", "cmd", "Digitel")),
            SrvCfg("0042", 7, "1.7", "https://u"), "reset", "w"), PollV3.parse(body))
        // In the legacy array form, ids become strings, numbers are trimmed and a missing fourth
        // element gives COMMAND.
        assertEquals(PollResult.Legacy(listOf(LegacySms("9", "0414", "hi", "COMMAND"), LegacySms("10", "0416", "yo", "SMS"))),
            PollV3.parse(j("[['9',' 0414','hi'],[10,'0416','yo','SMS']]")))
        // A body with no JSON value parses as Invalid.
        assertEquals(PollResult.Invalid, PollV3.parse("<html>502 Bad Gateway</html>"))
    }

    @Test fun ackJsonBuildAndParseDone() {
        // The second ack has a 300-character error and an unknown class.
        val body = AckJson.build("gw", "58", "dev", listOf(Ack(1, "sent", "x", "radio"), Ack(2, "failed", "e".repeat(300), "weird")))
        val acks = (MiniJson.values(body).single() as Map<*, *>)["acks"] as List<*>
        assertEquals(mapOf("id" to 1L, "r" to "sent"), acks[0])   // only 'failed' carries e and c
        val f = acks[1] as Map<*, *>
        // Errors are cut to 255 characters, and the unknown class becomes SendClass.OTHER.
        assertEquals(255, (f["e"] as String).length)
        assertEquals(SendClass.OTHER, f["c"])
        // The object holding done is found among the junk. Positive ids are kept whether written
        // as numbers, numeric strings or whole doubles; 0, -1 and 'x' are dropped.
        assertEquals(listOf(3L, 4L, 5L), AckJson.parseDone(j("junk {'x':1} {'done':[3,'4',0,-1,'x',5.0]}")))
    }

    @Test fun zoneChoiceKeepsUnknownSavedZone() {
        // The saved zone 02-12 reduces to 0212. It is unknown, so it is appended with label +0212,
        // and 58, which has no label, gets +58.
        val z = ZoneChoice.build(listOf("", "58"), listOf("Todas"), "02-12")
        assertEquals(listOf("", "58", "0212"), z.values)
        assertEquals(listOf("Todas", "+58", "+0212"), z.labels)
        assertEquals(2, z.selected)
        // Position 9 is past the end, and here it still yields 0212.
        assertEquals("0212", z.valueAt(9))
        // 5x8 reduces to the known 58, so nothing is appended and index 1 is selected.
        assertEquals(1, ZoneChoice.build(listOf("", "58"), listOf(), "5x8").selected)
    }

    @Test fun simRouterAndOperatorNames() {
        val a = SimChoice(1, 0, "Movistar", true, true)
        val b = SimChoice(2, 1, "Digitel GSM", true, false)
        val c = SimChoice(3, 2, "movistar.ve", true, false)
        fun ch(op: String, pref: Int, vararg s: SimChoice) = SimRouter.choose(op, s.toList(), pref)
        // A SIM whose operator matches the requested one wins over the preferred subId, after
        // normalization of case and suffixes such as GSM.
        assertEquals(b, ch("DIGITEL", 1, a, b))        // operator beats preferred
        assertEquals(c, ch("Movistar", 3, a, b, c))    // preferred wins the tie
        assertEquals(a, ch("Movistar", 2, a, b, c))    // else lowest slot
        assertEquals(a, ch("Digitel", -1, a, b.copy(ready = false)))  // one READY: default SMS
        // No SIM matches Claro, so the preferred subId 2 decides.
        assertEquals(b, ch("Claro", 2, a, b))

        // These pin the normalized keys: accents, punctuation and case are removed ('T-Mobile!'
        // becomes tmobile), and a name that is only 'de' is kept.
        assertEquals("o2", OperNorm.normalize("Telefónica O2 DE"))
        assertEquals("tmobile", OperNorm.normalize("  T-Mobile!"))
        assertEquals("de", OperNorm.normalize("de"))
        // Accents and punctuation are stripped and repeated spaces collapsed. The result is capped
        // at 24 characters.
        assertEquals("Telefonica Moviles", SimInfo.cleanOperator(" Telefónica   Móviles! "))
        assertEquals(24, SimInfo.cleanOperator("x".repeat(30)).length)
        assertEquals(SimInfo.READY, SimInfo.map(10))
        assertEquals(SimInfo.LOCKED, SimInfo.map(TelephonyManager.SIM_STATE_PUK_REQUIRED))
        assertEquals(SimInfo.UNKNOWN, SimInfo.map(TelephonyManager.SIM_STATE_UNKNOWN))
    }

    @Test fun sendClassAndDedup() {
        // The same no-service code is split by SIM state: locked gives NOSIM and ready gives
        // NOSVC. An unknown code gives OTHER.
        assertEquals(SendClass.NOSIM, SendClass.fromResult(SendClass.CODE_NO_SERVICE, "locked"))
        assertEquals(SendClass.NOSVC, SendClass.fromResult(SendClass.CODE_NO_SERVICE, "ready"))
        assertEquals(SendClass.OTHER, SendClass.fromResult(99, "ready"))
        assertEquals(SendClass.OTHER, SendClass.normalize("weird"))
        val now = 100_000_000L
        // Builds an OUT message with the given status and timestamp, checked against now.
        fun d(status: String, ts: Long = now) = Dedup.decide(Msg(1, Dir.OUT, "1", "b", status, null, "cmd", null, ts), now)
        assertEquals(SEND, Dedup.decide(null, now))
        // SENDING for 60 s is still WAIT. SENDING that is STALE_MS old, or STALE_MS in the future,
        // becomes FAIL_STALE.
        assertEquals(WAIT, d("SENDING", now - 60_000))
        assertEquals(FAIL_STALE, d("SENDING", now - Dedup.STALE_MS))
        assertEquals(FAIL_STALE, d("SENDING", now + Dedup.STALE_MS))
        // SENT and DELIVERED only re-ack; FAILED is sent again.
        assertEquals(REACK_SENT, d("SENT"))
        assertEquals(REACK_SENT, d("DELIVERED"))
        assertEquals(RESEND, d("FAILED"))
    }

    @Test fun watchdogDecisions() {
        val now = 10_000_000L
        val t = Watchdog.MIN_THRESHOLD_MS
        // Fixes the first two flags to true and the beat to now, varying only ok, alive and poll.
        fun dec(ok: Long, alive: Boolean = true, poll: Int = 15) = Watchdog.decide(true, true, now, ok, now, alive, poll)
        // With the first flag false, no restart happens even though every time is stale and the
        // service is not alive.
        assertFalse(Watchdog.decide(false, true, now, 0, 0, false, 15))
        assertTrue(dec(now, alive = false))
        assertTrue(dec(now - t))
        assertFalse(dec(now - t, poll = 300))  // 2x poll = 600 s
        assertTrue(dec(now + t))               // future timestamp
        val alive = Watchdog.ProfileOk(15, now - 1000)
        val dead = Watchdog.ProfileOk(15, now - t)
        fun prs(beat: Long, vararg p: Watchdog.ProfileOk) = Watchdog.decideProfiles(true, p.toList(), now, beat, true)
        // No profiles and a false last flag give no restart.
        assertFalse(Watchdog.decideProfiles(true, emptyList(), now, 0, false))
        // One live profile with a fresh loop beat is enough to skip a restart.
        assertFalse(prs(now, dead, alive))
        assertTrue(prs(now - t, dead, alive))  // a live profile, but the loop heartbeat is stale
        assertTrue(prs(now, dead))
        assertTrue(Watchdog.mayRestart(Watchdog.ORIGIN_USER, false, true))
        assertFalse(Watchdog.mayRestart(Watchdog.ORIGIN_SERVER, false, true))
        assertFalse(Watchdog.mayRestart(Watchdog.ORIGIN_USER, true, false))
    }

    @Test fun resetSmsParseAndDecide() {
        // The command word matches regardless of case and surrounding spaces. Without a separator
        // the key is empty, and text before the command word means it is not a reset.
        assertEquals("0042", ResetSms.parse("  gwreset   0042 "))
        assertEquals("", ResetSms.parse("GWRESET12345"))
        assertNull(ResetSms.parse("hola GWRESET 1234"))
        val now = 50_000_000L
        // Any key in the accepted list counts; here both 9 and 0042 would pass.
        fun dec(key: String, last: Long) = ResetSms.decide(key, listOf("9", "0042"), now, last)
        assertEquals(ResetSms.WRONG_KEY, dec("1111", now - 1000))   // wrong key is reported before the cooldown
        assertEquals(ResetSms.TOO_SOON, dec("0042", now - 1000))
        assertEquals(ResetSms.RESTART, dec("0042", now + ResetSms.MIN_GAP_MS))  // clock went back by the whole gap
        // Exactly MIN_GAP_MS since the last restart is enough.
        assertEquals(ResetSms.RESTART, dec("0042", now - ResetSms.MIN_GAP_MS))
    }

    @Test fun updaterManifestCadenceAndVerify() {
        val sha = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad" // SHA-256("abc")
        fun man(vc: Int, url: String = "https://h/a.apk", s: String = sha) = Updater.parseManifest(
            j("Warning\n{'versionCode':$vc,'versionName':'1.2','url':'$url','sha256':'$s'}"))
        // Hex in upper case is stored lower case.
        assertEquals(Updater.Manifest(7, "1.2", "https://h/a.apk", sha), man(7, s = sha.uppercase()))
        // An http URL, a 63-character hash and versionCode 0 are each rejected.
        assertNull(man(7, url = "http://h/a.apk"))
        assertNull(man(7, s = sha.drop(1)))
        assertNull(man(0))
        val now = 100_000_000L
        val min = 60_000L
        // The app's versionCode is 1, and ago is the time since the last check.
        fun chk(ago: Long, cfgVc: Int = 1, startup: Boolean = false) = Updater.shouldCheck(now, now - ago, 1, cfgVc, startup)
        assertFalse(chk(5 * min, 9, true))   // the gap beats startup
        // Eleven minutes since the last check is enough at startup, but five minutes is not.
        assertTrue(chk(11 * min, startup = true))
        assertFalse(chk(60 * min))
        assertTrue(chk(60 * min, 2))         // cfg announces a newer version
        // A full PERIOD_MS since the last check triggers a check with no newer version announced.
        assertTrue(chk(Updater.PERIOD_MS))
        val f = File(ctx.cacheDir, "u.apk").apply { writeText("abc") }
        // Verification ignores hex case. A mismatched hash and a missing file both return false.
        assertTrue(Updater.verify(f, sha.uppercase()))
        assertFalse(Updater.verify(f, sha.replace('a', 'b')))
        assertFalse(Updater.verify(File(ctx.cacheDir, "none.apk"), sha))
    }

    /**
     * A scripted response: length defaults to the body size, and stream serves the body.
     */
    private class FakeConn(override val code: Int, override val location: String? = null,
        val body: ByteArray = ByteArray(0), override val length: Long = body.size.toLong()) : ApkDownload.Conn {
        override fun stream() = ByteArrayInputStream(body)
        override fun close() {}
    }

    @Test fun apkDownloadFollowsOnlyHttps() {
        val dest = File(ctx.cacheDir, "dl/g.apk")
        val u = "https://h.example/a/x.apk"
        val u2 = "https://h.example/b/y.apk"
        fun dl(vararg c: Pair<String, FakeConn>, max: Long = 100) =
            ApkDownload.download(u, dest, { mapOf(*c).getValue(it) }, max)
        // A stale file is placed first so the failing cases can show it is removed.
        dest.parentFile!!.mkdirs(); dest.writeText("old")
        // A redirect to an http URL stops with BAD_SCHEME and leaves no file.
        assertEquals(ApkDownload.Result.BAD_SCHEME, dl(u to FakeConn(302, "http://evil/x.apk")))
        assertFalse(dest.exists())
        // declared length unknown (-1): the streamed count caps it
        assertEquals(ApkDownload.Result.TOO_BIG, dl(u to FakeConn(200, body = ByteArray(10), length = -1), max = 4))
        assertFalse(dest.exists())
        val bytes = byteArrayOf(1, 2, 3)
        // relative Location keeps the host; an unexpected URL would throw → IO
        assertEquals(ApkDownload.Result.OK, dl(u to FakeConn(301, "/b/y.apk"), u2 to FakeConn(200, body = bytes)))
        // The final response's bytes are written to dest.
        assertTrue(bytes.contentEquals(dest.readBytes()))
    }

    @Test fun deviceIdIsGeneratedOnceAndPersisted() {
        val fixed = object : SecureRandom() { override fun nextBytes(b: ByteArray) { b.fill(0xA7.toByte()) } }
        // Eight random bytes become 16 lowercase hex characters.
        assertEquals("a7a7a7a7a7a7a7a7", DeviceId.generate(fixed))  // high nibble first
        // Clears the in-memory id so that get reads the file again.
        DeviceId.resetCacheForTests()
        val file = File(ctx.noBackupFilesDir, DeviceId.FILE).apply { writeText("NOT-AN-ID") }
        val id = DeviceId.get(ctx)
        assertTrue(DeviceId.isValid(id))
        assertEquals(id, file.readText().trim())   // the invalid file was replaced
        // With the cache cleared again, the same id is read back from the file, so it was
        // persisted.
        DeviceId.resetCacheForTests()
        assertEquals(id, DeviceId.get(ctx))
    }
}
