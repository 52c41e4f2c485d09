/*
 * Sends a user's content request to the remote API after resolving and caching the user's id.
 * submit launches a coroutine in viewModelScope that first calls ensureUserId, which waits for the
 * user-info use case to settle and stores the id. It then checks the trimmed title and calls the
 * API on the IO dispatcher. Both early failures and the API result reach the caller through
 * onResult on the main dispatcher.
 */
package com.example.phonepresentation.screen.content_request

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.source.remote.ApiRemoteSource
import com.example.domain.model.ResultModel
import com.example.domain.usecase.GetUserInfoUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class ContentRequestViewModel(
    private val apiRemoteSource: ApiRemoteSource,
    private val getUserInfoUseCase: GetUserInfoUseCase,
) : ViewModel() {

    /**
     * Zero means the id is not yet resolved, since ensureUserId only stores values of at least 1.
     */
    private var cachedUserId: Int = 0

    suspend fun ensureUserId(): Boolean {
        if (cachedUserId > 0) return true
        // Skips loading emissions and suspends until a success or failure result arrives.
        val user = getUserInfoUseCase().first { it.status != ResultModel.Status.LOADING }
        if (user.status == ResultModel.Status.SUCCESS && user.data != null) {
            // Clamped to 1..Int.MAX_VALUE before narrowing, so a userId of 0 becomes 1 and
            // 3_000_000_000 becomes 2147483647.
            cachedUserId = user.data!!.userId.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
            return true
        }
        return false
    }

    fun submit(
        contentType: String,
        title: String,
        year: String?,
        comment: String?,
        onResult: (ResultModel<Boolean>) -> Unit,
    ) {
        viewModelScope.launch {
            if (!ensureUserId()) {
                withContext(Dispatchers.Main) {
                    onResult(
                        ResultModel.failure(
                            message = "Войдите в аккаунт, чтобы отправить запрос.",
                        ),
                    )
                }
                return@launch
            }
            val t = title.trim()
            if (t.isEmpty()) {
                withContext(Dispatchers.Main) {
                    onResult(ResultModel.failure(message = "Укажите название."))
                }
                return@launch
            }
            // A blank year or comment is sent as null rather than as an empty string.
            val result = withContext(Dispatchers.IO) {
                apiRemoteSource.submitContentRequest(
                    userId = cachedUserId,
                    contentType = contentType,
                    title = t,
                    realeaseYear = year?.trim()?.takeIf { it.isNotEmpty() },
                    comment = comment?.trim()?.takeIf { it.isNotEmpty() },
                )
            }
            withContext(Dispatchers.Main) {
                onResult(result)
            }
        }
    }
}
