/*
 * Enumerates device kinds: phone, TV, or UNDEFINED.
 */
package com.example.domain.model

enum class DeviceType { PHONE, TV, UNDEFINED }
