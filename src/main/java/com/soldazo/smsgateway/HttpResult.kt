package com.soldazo.smsgateway

/** Resultado HTTP que conserva el codigo de respuesta. */
data class HttpResult(val code: Int, val body: String?)
