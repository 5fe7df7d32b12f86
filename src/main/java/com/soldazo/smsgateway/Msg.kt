package com.soldazo.smsgateway

/** Un mensaje en la bandeja. */
data class Msg(
    val id: Long,
    val dir: Dir,
    val number: String,
    val body: String,
    val status: String,
    val error: String?,
    val kind: String,
    val serverRef: String?,
    val ts: Long
)
