package com.example.hdspintv.device

import android.content.Context
import android.content.res.Configuration
import com.example.domain.model.DeviceType
import com.example.domain.provider.ReklamaApiDeviceTypeResolver
import com.example.domain.usecase.GetDeviceTypeUseCase

/**
 * Определяет тип устройства для API: tv, tablet или phone.
 * Для телефонов и неопределённых устройств планшет отличается от смартфона по размеру экрана.
 */
class ReklamaApiDeviceTypeResolverImpl(
    private val context: Context,
    private val getDeviceTypeUseCase: GetDeviceTypeUseCase,
) : ReklamaApiDeviceTypeResolver {

    private companion object {
        /** Минимальная ширина экрана (dp), начиная с которой устройство считается планшетом. */
        const val TABLET_SMALLEST_WIDTH_DP = 600
    }

    override fun forApi(): String =
        when (val type = getDeviceTypeUseCase()) {
            DeviceType.TV -> "tv"
            // UNDEFINED is resolved by screen size just like PHONE, so it never yields "tv".
            DeviceType.PHONE, DeviceType.UNDEFINED -> if (isTabletScreen()) "tablet" else "phone"
        }

    private fun isTabletScreen(): Boolean {
        val config = context.resources.configuration
        // A smallest width of 600 dp or more means a tablet in either orientation.
        if (config.smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP) return true
        // Otherwise the masked size class decides, and both LARGE and XLARGE pass.
        return (config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
            Configuration.SCREENLAYOUT_SIZE_LARGE
    }
}
