/*
 * A suspending action that announces, in a snackbar, that the given shield's label was copied.
 */
package eu.belletro.companion.ui

import androidx.compose.material3.SnackbarHostState
import eu.belletro.companion.model.ShieldItem
import kotlinx.coroutines.CoroutineScope

internal class ShieldCopiedAction(
    private val snackbar: SnackbarHostState,
    private val shield: ShieldItem,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // showSnackbar suspends until the snackbar is dismissed, so the calling coroutine waits
        // that long.
        snackbar.showSnackbar("${shield.label} copi\u00e9")
    }
}
