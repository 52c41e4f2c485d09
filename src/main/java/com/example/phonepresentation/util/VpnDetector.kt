/*
 * Exposes a Compose Boolean state that tracks whether a VPN is active, kept current by
 * connectivity callbacks. The value is read once at first composition, then re-read through
 * VpnDetector.isVpnActive on every callback event, ignoring the event's own network data.
 * Callbacks are registered when the effect enters composition and unregistered when it leaves, so
 * they live only as long as the calling composable.
 */
package com.example.phonepresentation.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Detects active VPN via [ConnectivityManager].
 *
 * Два независимых call-back-а:
 *  1) NetworkRequest с TRANSPORT_VPN + удалённой capability NET_CAPABILITY_NOT_VPN.
 *  2) DefaultNetworkCallback — реагирует на смену дефолтной сети.
 *
 * Каждое событие перечитывает состояние через [VpnDetector.isVpnActive].
 */
@Composable
fun rememberVpnState(): State<Boolean> {
    val context = LocalContext.current
    // remember keeps one state object across recompositions, so both callbacks and the caller
    // share it, and the initial check runs once.
    val state = remember { mutableStateOf(VpnDetector.isVpnActive(context)) }

    DisposableEffect(Unit) {
        // If the service is unavailable, the ?. calls skip every registration and the state keeps
        // its first value.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                state.value = VpnDetector.isVpnActive(context)
            }

            override fun onLost(network: Network) {
                state.value = VpnDetector.isVpnActive(context)
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities,
            ) {
                state.value = VpnDetector.isVpnActive(context)
            }
        }

        // Requests carry NET_CAPABILITY_NOT_VPN by default, so it must be removed or no VPN
        // network would match.
        val vpnRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        cm?.registerNetworkCallback(vpnRequest, callback)

        val defaultCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                state.value = VpnDetector.isVpnActive(context)
            }

            override fun onLost(network: Network) {
                state.value = VpnDetector.isVpnActive(context)
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities,
            ) {
                state.value = VpnDetector.isVpnActive(context)
            }
        }
        // The second callback follows default network switches, which can change the VPN answer
        // even when no VPN network event fires.
        cm?.registerDefaultNetworkCallback(defaultCallback)

        // Both callbacks must be unregistered here, otherwise they stay registered with the system
        // and keep holding context and state after the composable is gone.
        onDispose {
            cm?.unregisterNetworkCallback(callback)
            cm?.unregisterNetworkCallback(defaultCallback)
        }
    }

    return state
}
