package com.soldazo.smsgateway

/**
 * Opciones de zona de un perfil para la UI. La lista queda abierta al final:
 * una zona guardada que la lista no conozca se agrega como opción, así que
 * jamás se pierde al guardar.
 */
class ZoneChoice private constructor(
    /** Códigos pelados como se guardan. */
    val values: List<String>,
    /** Labels de UI, del mismo largo que [values]. */
    val labels: List<String>,
    /** Índice preseleccionado. */
    val selected: Int,
    /** Zona guardada del perfil, normalizada. */
    private val original: String,
) {
    /** Código a guardar para la opción [position] de la UI. */
    fun valueAt(position: Int): String = values.getOrNull(position) ?: original

    companion object {
        fun build(
            values: List<String>,
            labels: List<String>,
            current: String?,
        ): ZoneChoice {
            val original = Profile.cleanZone(current ?: "")
            val v = values.toMutableList()
            // Missing labels are generated and extra ones dropped, e.g. values ["a","b"] with
            // labels ["A"] give ["A","+b"].
            val l = values.indices.map { labels.getOrNull(it) ?: label(values[it]) }.toMutableList()
            var selected = v.indexOf(original)
            // An unknown saved zone is appended and selected, e.g. values ["a","b"] with current
            // "c" give selected 2.
            if (selected < 0) {
                v.add(original)
                l.add(label(original))
                selected = v.size - 1
            }
            return ZoneChoice(v, l, selected, original)
        }

        /**
         * The empty zone shows as "*".
         */
        private fun label(zone: String): String = if (zone.isEmpty()) "*" else "+$zone"
    }
}
