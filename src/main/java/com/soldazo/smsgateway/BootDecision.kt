package com.soldazo.smsgateway

/**
 * Whether the system should restart the service — pure logic.
 */
object BootDecision {
    const val BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED"
    /**
     * Plain strings keep this object free of Android classes.
     */
    const val QUICKBOOT_POWERON = "android.intent.action.QUICKBOOT_POWERON"
    const val MY_PACKAGE_REPLACED = "android.intent.action.MY_PACKAGE_REPLACED"

    /**
     * Only if: the action is one of those that mean "we rebooted / we were updated",
     * a gateway is configured and it was enabled to operate ([enabled]).
     * If not, it stays off.
     */
    fun shouldStart(action: String?, configured: Boolean, enabled: Boolean): Boolean {
        // Settings are checked first; a null or unknown action never starts the service.
        if (!configured || !enabled) return false
        return action == BOOT_COMPLETED || action == QUICKBOOT_POWERON || action == MY_PACKAGE_REPLACED
    }
}
