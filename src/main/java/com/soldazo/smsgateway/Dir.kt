package com.soldazo.smsgateway

/** Dirección de un mensaje. */
enum class Dir { IN, OUT }
