/*
 * Declares the contract for reading the app's version name and numeric version code.
 */
package com.example.domain.provider

interface AppVersionProvider {
    fun getVersion(): String
    fun getVersionCode(): Int
}
