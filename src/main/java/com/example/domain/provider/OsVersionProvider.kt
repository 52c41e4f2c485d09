/*
 * Declares a one-method contract that supplies the operating system version as text.
 */
package com.example.domain.provider

interface OsVersionProvider {
    fun getOsVersion(): String
}
