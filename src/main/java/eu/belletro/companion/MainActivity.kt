/*
 * Starts the Compose interface: viewModels() keeps one FirewallViewModel across configuration
 * changes, and setContent hands it to BelleTroApp as the only content.
 */
package eu.belletro.companion

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import eu.belletro.companion.ui.BelleTroApp
import eu.belletro.companion.ui.FirewallViewModel

class MainActivity : ComponentActivity() {
    private val vm: FirewallViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { BelleTroApp(vm) }
    }
}
