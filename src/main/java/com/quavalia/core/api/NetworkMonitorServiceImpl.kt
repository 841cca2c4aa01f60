/*
 * Tracks whether the device has any network with internet capability and publishes each change in
 * two ways: as a StateFlow value and as an AppEvent.NetworkStateChanged post on the event bus.
 * Both the ConnectivityManager callback and recheckState feed onNetworkStateChanged, which sets
 * the flow and pushes the value into a conflated channel. initialize starts the coroutine that
 * drains that channel to the bus and registers the callback, so events reach the bus only after it
 * runs.
 */
package com.quavalia.core.api

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.quavalia.core.domain.NetworkMonitorService
import com.quavalia.core.domain.events.AppEvent
import com.quavalia.core.domain.events.EventBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.Collections

class NetworkMonitorServiceImpl(
    appContext: Context,
    private val eventBus: EventBus
) : NetworkMonitorService {

    private val connectivityManager: ConnectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val serviceScope = CoroutineScope(Dispatchers.Default)

    private var mIsOnline = MutableStateFlow(false)
    override fun isOnline(): StateFlow<Boolean> = mIsOnline.asStateFlow()

    /**
     * Conflated, so sending never waits and only the newest unread state is kept; a state set
     * before initialize still reaches the bus once.
     */
    private val mStateEvents = Channel<Boolean>(Channel.CONFLATED)

    /**
     * Synchronized because callbacks may add and remove networks from a system thread.
     */
    private val availableNetworks: MutableSet<Network> = Collections.synchronizedSet(HashSet<Network>())

    private val networkCallback: ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                availableNetworks.add(network)
                onNetworkStateChanged(true)
            }

            override fun onLost(network: Network) {
                availableNetworks.remove(network)
                // Reports offline only when no tracked network remains: if two are available and
                // one is lost, one is left, so true is sent again.
                onNetworkStateChanged(availableNetworks.isNotEmpty())
            }
        }

    override fun initialize() {
        serviceScope.launch {
            for (isConnected in mStateEvents) {
                val event: AppEvent = AppEvent.NetworkStateChanged(isConnected)
                eventBus.post(event)
            }
        }

        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }

    override fun recheckState() {
        // This reads the system's active network, not the tracked set, so it can disagree with the
        // callbacks.
        val connected = connectivityManager.activeNetwork != null
        onNetworkStateChanged(connected)
    }

    override fun isOnMobileData(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    private fun onNetworkStateChanged(isConnected: Boolean) {
        Timber.d("Network connected: $isConnected")
        mIsOnline.value = isConnected
        mStateEvents.trySend(isConnected)
    }
}
