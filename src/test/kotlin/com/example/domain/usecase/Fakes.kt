package com.example.domain.usecase

import java.lang.reflect.Proxy

/** An implementation of interface T whose every member throws; tests override what they need. */
inline fun <reified T : Any> unimplemented(): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
        throw UnsupportedOperationException(method.name)
    } as T
