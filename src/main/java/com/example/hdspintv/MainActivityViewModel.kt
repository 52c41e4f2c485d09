package com.example.hdspintv

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.example.domain.model.DeviceType
import com.example.domain.usecase.GetDeviceTypeUseCase

/**
 * What MainActivity needs to pick and restore its UI: the stored device type, and the last route
 * the UI reported. The route is kept in the saved state (recreation, process death) and in
 * preferences per device type (the next start), so the TV route never reaches the phone UI.
 */
class MainActivityViewModel(
    getDeviceTypeUseCase: GetDeviceTypeUseCase,
    context: Context,
    private val savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /** Read once: a device switch in the settings takes effect on the next start. */
    val deviceType: DeviceType = getDeviceTypeUseCase()

    private val routeKey = "route_${deviceType.name}"
    private val prefs = context.getSharedPreferences("main_activity", Context.MODE_PRIVATE)

    /** The route to restore, or null to start on the UI's start destination. */
    val savedRoute: String?
        get() = savedStateHandle[routeKey] ?: prefs.getString(routeKey, null)

    fun onRouteChanged(route: String) {
        savedStateHandle[routeKey] = route
        prefs.edit().putString(routeKey, route).apply()
    }
}
