/*
 * The Application. On create it publishes itself as App.instance, copies the MSAL configuration
 * resource into ClientConfig and attaches the logger's sinks. Anything that reads App.instance or
 * ClientConfig.msalConfig has to run after onCreate. The lazy okHttpClient is built on first use
 * and is also the base of imageLoaderClient.
 */
package com.fendator.capacitor.app

import android.app.Application
import app.auth.MsalLogger
import app.core.DebugApi
import com.grace.gforce.android.dlp.R
import config.ClientConfig
import okhttp3.OkHttpClient

class App : Application() {
    val debugApi = DebugApi()
    /**
     * Declared after debugApi because property initializers run in order, so debugApi already
     * exists when it is passed in here.
     */
    val logger = MsalLogger(debugApi)

    /** The one HTTP client of the app, for downloads and documents. */
    val okHttpClient: OkHttpClient by lazy { OkHttpClient() }

    /** The image loader's client: the app's client, sharing its pool. */
    fun imageLoaderClient(): OkHttpClient = okHttpClient.newBuilder().build()

    override fun onCreate() {
        super.onCreate()
        instance = this
        ClientConfig.msalConfig = getString(R.string.msal_config)
        logger.attachLoggers()
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
