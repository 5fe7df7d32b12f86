package com.soldazo.smsgateway

/**
 * HTTP requests behind an interface, so a fake can be injected.
 */
interface HttpApi {
    /**
     * Inbox catches exceptions from these calls and treats them as code -1 with no body.
     */
    fun get(url: String): HttpResult
    fun postForm(url: String, params: Map<String, String>): HttpResult
    fun postJson(url: String, json: String): HttpResult
}
