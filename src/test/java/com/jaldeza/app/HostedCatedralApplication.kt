package com.jaldeza.app

import android.content.pm.ProviderInfo
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl

/**
 * The host's part under Robolectric (set in robolectric.properties): a device creates the
 * manifest's androidx.startup InitializationProvider, which initializes WorkManager, before
 * Application.onCreate; Robolectric creates providers only after it. This runs that provider first,
 * after dropping the previous test's start-up and WorkManager singletons (the JVM outlives each
 * test's Application).
 */
class HostedCatedralApplication : CatedralApplication() {
    override fun onCreate() {
        listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
            WorkManagerImpl::class.java to "sDefaultInstance").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        InitializationProvider().attachInfo(this, ProviderInfo().apply { authority = "$packageName.androidx-startup" })
        super.onCreate()
    }
}
