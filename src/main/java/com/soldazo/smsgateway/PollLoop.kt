package com.soldazo.smsgateway

/**
 * Bucle de sondeo de UN perfil: acks por lotes, poll v3 y estado del perfil, todo a través
 * del [PollHost]. Sin Android: la red es [HttpApi] y el tiempo [EngineClock].
 */
class PollLoop(private val host: PollHost, private val http: HttpApi, private val clock: EngineClock) {

    /** Sondea [p] mientras siga activo, durmiendo su pollSeconds entre vueltas. */
    suspend fun run(p: Profile) {
        var st = ProfileState(p.id)
        while (true) {
            val cur = host.activeProfiles().firstOrNull { it.id == p.id } ?: return
            st = once(cur, st)
            clock.sleep(cur.pollSeconds * 1000L)
        }
    }

    /** Una vuelta del sondeo; devuelve el estado nuevo del perfil. */
    fun once(p: Profile, prev: ProfileState): ProfileState {
        host.onSupervise()
        val now = clock.now()
        val url = PollV3.buildUrl(p.url, p.identifier, p.zone, host.phoneStatus(p), host.device())
        // Los resultados ya conocidos se confirman antes del GET: así el servidor no vuelve a
        // pedir lo ya resuelto, y lo que pida de nuevo lo decide Dedup.
        var st = postAcks(p, prev.copy(lastPollMs = now, polls = prev.polls + 1), url.substringBefore('&'))
        val res = try { http.get(url) } catch (e: Exception) { HttpResult(-1, null) }
        val r = if (res.code in 200..299) PollV3.parse(res.body) else PollResult.Invalid
        when (r) {
            is PollResult.Legacy -> host.onLegacy(p, r.list)
            is PollResult.V3 -> {
                host.onV3(p, r)
                if (r.cmd.isNotEmpty()) host.onCmd(p, r.cmd)
            }
            PollResult.Invalid -> {}
        }
        st = if (r == PollResult.Invalid) {
            val err = when {
                res.code < 0 -> "sin respuesta"
                res.code !in 200..299 -> "HTTP ${res.code}"
                else -> "respuesta inválida"
            }
            st.copy(ok = false, error = err, failures = st.failures + 1)
        } else {
            val v3 = r as? PollResult.V3
            st.copy(ok = true, lastOkMs = now, error = "", warn = v3?.warn.orEmpty(), sms = st.sms + (v3?.sms?.size ?: 0))
        }
        host.onState(p, st)
        host.afterPoll(p)
        return st
    }

    /** Envía los acks pendientes en lotes de [AckJson.MAX_PER_POST] al mismo servicio del poll. */
    private fun postAcks(p: Profile, st0: ProfileState, serviceUrl: String): ProfileState {
        var st = st0
        while (true) {
            val acks = host.pendingAcks(p, AckJson.MAX_PER_POST)
            if (acks.isEmpty()) return st
            val res = try {
                http.postJson(serviceUrl, AckJson.build(p.identifier, p.zone, host.device(), acks))
            } catch (e: Exception) { HttpResult(-1, null) }
            if (res.code !in 200..299) return st.copy(errors = st.errors + 1)
            val done = AckJson.parseDone(res.body)
            if (done.isNotEmpty()) host.ackDone(p, done)
            st = st.copy(acks = st.acks + done.size)
            // Lote incompleto o nada confirmado: lo que quede va en la próxima vuelta.
            if (done.isEmpty() || acks.size < AckJson.MAX_PER_POST) return st
        }
    }
}
