/*
 * Draws one row of a lazy list of SiteProfile items as a SiteCard whose click opens that profile.
 * If the composer reports that neither the scope nor the index changed, and it does not force
 * execution, the row is skipped and its earlier output is kept. Otherwise the row reads
 * items[index] and caches an open callback bound to that profile. It then draws the card inside a
 * replace group, with trace events around the work while tracing is on.
 */
package eu.belletro.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import eu.belletro.companion.model.SiteProfile

@OptIn(InternalComposeApi::class)
class HomeScreenSiteItemContent(
    private val items: List<SiteProfile>,
    private val onOpenProfile: Function1<String, Unit>,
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
        // An argument whose bits are 0 in changed is checked with the composer. Example: scope
        // same (0x2) and index same (0x10) give dirty 0x12.
        var dirty: Int
        // Dirty bits: 0x6 track the scope, 0x30 track the index.
        if (changed and 0x6 == 0) {
            dirty = changed or if (composer.changed(scope)) 0x4 else 0x2
        } else dirty = changed
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // 0x12 masks to 0x12, not 0x92, so that row still runs. A skip needs 0x80 already set by
        // the caller and the force bit 0x1 clear.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // An out-of-range index throws IndexOutOfBoundsException before any group opens.
            val profile = items[index]
            composer.startReplaceGroup(-31526120)
            sourceInformation(composer,
                "CN(profile)*527@22617L29,527@22589L58:BelleTroApp.kt#l431so")
            sourceInformationMarkerStart(composer, -1386489426, "CC(remember):BelleTroApp.kt#9igjgp")
            // The open callback is recreated only when onOpenProfile or profile changes, which
            // keeps SiteCard's argument stable across recompositions.
            val invalid = composer.changed(onOpenProfile) or composer.changed(profile)
            var value = composer.rememberedValue()
            if (invalid || value === Composer.Empty) {
                value = HomeScreenSiteOpenAction(onOpenProfile, profile)
                composer.updateRememberedValue(value)
            }
            val onOpen = value as () -> Unit
            sourceInformationMarkerEnd(composer)
            // Passing 0 gives SiteCard no change information, so it compares profile and onOpen
            // itself.
            SiteCard(profile,
                onOpen,
                composer,
                0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
