/*
 * Draws one row of a lazy list of PhoneMessage items. It reads the message at the row index and
 * shows it as a PhoneMessageCard with copy, mark-read and delete callbacks. The row body runs only
 * when the composer reports that the scope or index changed, or when it forces execution.
 * Otherwise the whole group is skipped. Each callback is cached in the composer's slot table and
 * is rebuilt only when the message, the context or the view model changes.
 */
package eu.belletro.companion.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import eu.belletro.companion.model.PhoneMessage

@OptIn(InternalComposeApi::class)
class ActivityItemContent(
    private val items: List<PhoneMessage>,
    private val vm: FirewallViewModel,
    private val context: Context,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // The parameters are not named $composer/$changed: with those names the Compose plugin
        // would transform this function.
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Each parameter has its own bits in changed. When the caller leaves them 0, the composer
        // is asked whether the argument moved: 0x4 or 0x2 is set for the scope, and 0x20 or 0x10
        // for the index. Example: changed 0, scope same and index new give 0x2 or 0x20, so dirty
        // is 0x22.
        var dirty: Int
        // Dirty bits: 0x6 track the scope, 0x30 track the index.
        if (changed and 0x6 == 0) {
            dirty = changed or if (composer.changed(scope)) 0x4 else 0x2
        } else dirty = changed
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The body is skipped only when dirty masked with 0x93 equals 0x92: bits 0x2, 0x10 and
        // 0x80 set, with the force bit 0x1 clear. In the example, 0x22 masks to 0x2, so the row
        // runs.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // An index outside items throws IndexOutOfBoundsException here, before the replace
            // group opens.
            val msg = items[index]
            // This group must be closed by the endReplaceGroup below, so nothing in between may
            // return early.
            composer.startReplaceGroup(-1525591963)
            sourceInformation(composer,
                "CN(message)*2392@85648L209,2398@85888L83,2401@86004L81,2389@85523L580:BelleTroApp.kt#l431so")
            val busy = vm.busy
            sourceInformationMarkerStart(composer, -2127418997, "CC(remember):BelleTroApp.kt#9igjgp")
            // Using or rather than || makes both changed calls run on every pass. This keeps the
            // slots they compare in the same order on each recomposition.
            val copyInvalid = composer.changed(msg) or composer.changedInstance(context)
            var copyValue = composer.rememberedValue()
            if (copyInvalid || copyValue === Composer.Empty) {
                copyValue = PhoneMessageCopyOtpAction(msg, context)
                composer.updateRememberedValue(copyValue)
            }
            val onCopy = copyValue as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -2127411443, "CC(remember):BelleTroApp.kt#9igjgp")
            val markReadInvalid = composer.changedInstance(vm) or composer.changed(msg)
            var markReadValue = composer.rememberedValue()
            if (markReadInvalid || markReadValue === Composer.Empty) {
                markReadValue = PhoneMessageMarkReadAction(vm, msg)
                composer.updateRememberedValue(markReadValue)
            }
            val onMarkRead = markReadValue as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -2127407733, "CC(remember):BelleTroApp.kt#9igjgp")
            val deleteInvalid = composer.changedInstance(vm) or composer.changed(msg)
            var deleteValue = composer.rememberedValue()
            if (deleteInvalid || deleteValue === Composer.Empty) {
                deleteValue = PhoneMessageDeleteAction(vm, msg)
                composer.updateRememberedValue(deleteValue)
            }
            val onDelete = deleteValue as () -> Unit
            sourceInformationMarkerEnd(composer)
            // Passing 0 gives the card no change information, so it compares each argument itself.
            PhoneMessageCard(msg, busy, onCopy, onMarkRead, onDelete, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
