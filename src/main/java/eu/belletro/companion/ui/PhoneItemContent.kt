/*
 * Draws one phone message row of a lazy list: the class itself is the composable item-content
 * function, so the list calls it with an index, and it looks up that message and passes it to
 * PhoneMessageCard with the shared busy flag.
 */
package eu.belletro.companion.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import eu.belletro.companion.model.PhoneMessage

class PhoneItemContent(
    private val items: List<PhoneMessage>,
    private val vm: FirewallViewModel,
    private val context: Context,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val message = items[index]
        // Each action is remembered with its message and view model or context as keys, so
        // recomposition reuses the same callback object until one of those changes.
        PhoneMessageCard(
            message = message,
            busy = vm.busy,
            onCopyOtp = remember(message, context) { PhoneMessageCopyOtpAction(message, context) },
            onMarkRead = remember(vm, message) { PhoneMessageMarkReadAction(vm, message) },
            onDelete = remember(vm, message) { PhoneMessageDeleteAction(vm, message) },
        )
    }
}
