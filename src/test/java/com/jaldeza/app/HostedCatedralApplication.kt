package com.jaldeza.app

import android.content.pm.ProviderInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part under Robolectric (set in robolectric.properties): a device creates the
 * manifest's androidx.startup InitializationProvider, which initializes WorkManager, before
 * Application.onCreate; Robolectric creates providers only after it. This runs that provider first
 * (and gives the device a network with internet access), after dropping the previous test's
 * start-up and WorkManager singletons (the JVM outlives each test's Application).
 */
class HostedCatedralApplication : CatedralApplication() {
    override fun onCreate() {
        listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
            WorkManagerImpl::class.java to "sDefaultInstance").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // A device on a network: Robolectric's default network lacks the INTERNET capability that
        // Coil's network fetcher checks before it sends a request.
        val connectivity = getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        InitializationProvider().attachInfo(this, ProviderInfo().apply { authority = "$packageName.androidx-startup" })
        super.onCreate()
    }
}
