package eu.belletro.companion.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.belletro.companion.model.FirewallActivity
import eu.belletro.companion.model.LeakAlert
import eu.belletro.companion.model.PhoneMessage
import eu.belletro.companion.model.ShieldItem
import eu.belletro.companion.model.SiteProfile

@Composable
fun BelleTroApp(vm: FirewallViewModel) {
    MaterialTheme { Text("BelleTro") }
}

@Composable
fun SiteCard(profile: SiteProfile, onOpen: () -> Unit) {
    Card(onClick = onOpen, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(profile.title, fontWeight = FontWeight.Bold)
            Text(profile.domain)
            Text("${profile.category} · ${profile.riskLabel}")
            Text(profile.lastUsed, style = MaterialTheme.typography.bodySmall)
        }
    }
}

private val siteCardLambda: @Composable (SiteProfile, () -> Unit) -> Unit = { p, o -> SiteCard(p, o) }

/** The lowered form that HomeScreenSiteItemContent calls. */
@JvmName("SiteCardLowered")
fun SiteCard(profile: SiteProfile, onOpen: () -> Unit, composer: Composer, changed: Int) {
    (siteCardLambda as ComposableLambda).invoke(profile, onOpen, composer, changed)
}

@Composable
fun ShieldCard(shield: ShieldItem, onCopy: () -> Unit, onRotate: () -> Unit, onKill: () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(shield.label, fontWeight = FontWeight.Bold)
            Text(shield.maskedValue)
            if (shield.status.isNotBlank() || !shield.active) Text(shield.status.ifBlank { "Coupée" })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onCopy) { Text("Copier") }
                TextButton(onClick = onRotate) { Text("Rotation") }
                TextButton(onClick = onKill) { Text("KILL") }
            }
        }
    }
}

@Composable
fun PhoneMessageCard(
    message: PhoneMessage,
    busy: Boolean,
    action: () -> Unit,
    onMarkRead: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(message.serviceName, fontWeight = if (message.read) FontWeight.Normal else FontWeight.Bold)
            Text("${message.senderMasked} → ${message.phoneNumber}")
            Text(message.body)
            if (message.otp.isNotBlank()) Text("Code : ${message.otp}")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = action, enabled = message.otp.isNotBlank()) { Text("Copier le code") }
                TextButton(onClick = onMarkRead, enabled = !busy && !message.read) { Text("Lu") }
                TextButton(onClick = onDelete, enabled = !busy) { Text("Supprimer") }
            }
        }
    }
}

private val phoneMessageCardLambda: @Composable (PhoneMessage, Boolean, () -> Unit, () -> Unit, () -> Unit) -> Unit =
    { m, b, a, r, d -> PhoneMessageCard(m, b, a, r, d) }

/** The lowered form that ActivityItemContent calls. */
@JvmName("PhoneMessageCardLowered")
fun PhoneMessageCard(
    message: PhoneMessage,
    busy: Boolean,
    action: () -> Unit,
    onMarkRead: () -> Unit,
    onDelete: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    (phoneMessageCardLambda as ComposableLambda).invoke(message, busy, action, onMarkRead, onDelete, composer, changed)
}

@Composable
fun LeakAlertCard(alert: LeakAlert, busy: Boolean, onSeen: () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(alert.breachName, fontWeight = if (alert.seen) FontWeight.Normal else FontWeight.Bold)
            Text(listOf(alert.serviceName, alert.domain).filter { it.isNotBlank() }.joinToString(" · "))
            if (alert.firstDetectedAt.isNotBlank()) Text("Détectée le ${alert.firstDetectedAt}")
            if (alert.seen) Text("Vue") else OutlinedButton(onClick = onSeen, enabled = !busy) { Text("Marquer comme vue") }
        }
    }
}

@Composable
fun ActivityRow(activity: FirewallActivity) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text("${activity.time} · ${activity.title}", fontWeight = FontWeight.Bold)
        Text(activity.detail)
    }
}

fun copyText(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("BelleTro", text))
}

fun vibrate(context: Context) {
    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
}
