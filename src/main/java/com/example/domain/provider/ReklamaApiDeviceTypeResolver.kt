/*
 * Declares a one-method contract whose forApi call returns a device-type string.
 */
package com.example.domain.provider

interface ReklamaApiDeviceTypeResolver {
    fun forApi(): String
}
