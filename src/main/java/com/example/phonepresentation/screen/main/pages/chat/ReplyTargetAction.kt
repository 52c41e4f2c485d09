/*
 * Zero-argument callback that marks its fixed message as the view model's reply target when
 * invoked.
 */
package com.example.phonepresentation.screen.main.pages.chat

import com.example.domain.model.ChatMessage

internal class ReplyTargetAction(
    private val vm: ChatViewModel,
    private val message: ChatMessage
) : () -> Unit {
    override fun invoke() { vm.setReplyTarget(message) }
}
