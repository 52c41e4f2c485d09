package com.example.domain.model

/**
 * Result of a repository call: a status, the data on success and a message on failure or error.
 * NONE is the state before any call was made.
 */
class ResultModel<T>(
    val status: Status,
    val data: T? = null,
    val message: String? = null,
) {
    enum class Status { NONE, LOADING, SUCCESS, FAILURE, ERROR }

    companion object {
        fun <T> none(): ResultModel<T> = ResultModel(Status.NONE)
        fun <T> loading(): ResultModel<T> = ResultModel(Status.LOADING)
        fun <T> success(data: T): ResultModel<T> = ResultModel(Status.SUCCESS, data)
        fun <T> failure(message: String?): ResultModel<T> = ResultModel(Status.FAILURE, message = message)
        fun <T> error(message: String): ResultModel<T> = ResultModel(Status.ERROR, message = message)
    }
}
