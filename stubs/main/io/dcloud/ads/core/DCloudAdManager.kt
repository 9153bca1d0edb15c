// Stand-in for the uni-ad SDK's io.dcloud.ads.core.DCloudAdManager (an ad service that can't be
// had here): only the members UniAdProvider calls.
package io.dcloud.ads.core

import android.content.Context

object DCloudAdManager {
    private var initConfig: InitConfig? = null
    private var privacyConfig: PrivacyConfig? = null
    private var personalAd = true

    class InitConfig {
        var appId: String? = null
        var adId: String? = null
        var name: String? = null
        var version: String? = null
        private var debug = false

        fun setDebug(debug: Boolean) {
            this.debug = debug
        }
    }

    abstract class PrivacyConfig {
        open fun isCanGetInstallAppList(): Boolean = false
        open fun isCanUseWifiState(): Boolean = false
        open fun isCanGetRunningApps(): Boolean = false
        open fun isCanGetMacAddress(): Boolean = false
        open fun isCanUsePhoneState(): Boolean = false
        open fun isCanGetOAID(): Boolean = false
        open fun isCanUseLocation(): Boolean = false
        open fun isCanGetAndroidId(): Boolean = false
        open fun isCanGetIP(): Boolean = false
        open fun isCanUseRecordPermission(): Boolean = false
        open fun isCanUseStorage(): Boolean = false
        open fun isCanUseSensor(): Boolean = false
        open fun isCanUseSimOperator(): Boolean = false
        open fun isAdult(): Boolean = false
        open fun isGDTAgreeStrategy(): Boolean = false
    }

    // Initialized once an app id and an ad id were given.
    @Synchronized
    fun init(context: Context, config: InitConfig) {
        if (!config.appId.isNullOrBlank() && !config.adId.isNullOrBlank()) initConfig = config
    }

    @Synchronized
    fun isInit(): Boolean = initConfig != null

    @Synchronized
    fun setPrivacyConfig(config: PrivacyConfig) {
        privacyConfig = config
    }

    @Synchronized
    fun setPersonalAd(context: Context, enabled: Boolean) {
        personalAd = enabled
    }

    /**
     * This stub always returns the same fixed string, whereas the real SDK's getVersion reports
     * the SDK's own version.
     */
    fun getVersion(): String = "stand-in"
}
