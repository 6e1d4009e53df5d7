/*
 * Draws the whole interface from one FirewallViewModel: screens read its properties, and buttons
 * call its methods or small action objects built around it. BelleTroApp chooses between loading,
 * login, the selected site's detail and the current tab, while two effects drain one-shot messages
 * and export payloads from the model. Lists are LazyColumns that mix fixed header keys with
 * per-item keys built from ids. Rotations, kills and deletions only record a request, which
 * PendingDialogs turns into a confirmation. Card composables and helpers for dates, clipboard,
 * sharing and vibration close the file.
 */
package eu.belletro.companion.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import eu.belletro.companion.model.FirewallActivity
import eu.belletro.companion.model.LeakAlert
import eu.belletro.companion.model.PhoneMessage
import eu.belletro.companion.model.ShieldItem
import eu.belletro.companion.model.ShieldType
import eu.belletro.companion.model.SiteProfile
import eu.belletro.companion.model.UpdateInfo
import kotlinx.coroutines.launch

/**
 * The root: a progress indicator while the session is restored, the login screen, or the tabs. The
 * site detail replaces the tabs while a site is selected. Messages and the export leave the view
 * model once they are handed to the snackbar or the share sheet.
 */
@Composable
fun BelleTroApp(vm: FirewallViewModel) {
    MaterialTheme {
        val context = LocalContext.current
        // Remembered so the host and its queue survive recomposition; the message effect and the
        // copy callback share this one host.
        val snackbar = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()
        // The snackbar runs in the outer scope: consuming the message restarts this effect.
        LaunchedEffect(vm.uiMessage) {
            // After consumeMessage the key turns null, and the restarted effect stops here, so
            // each message is shown once.
            val message = vm.uiMessage ?: return@LaunchedEffect
            vm.consumeMessage()
            // showSnackbar waits until the current snackbar is gone, so dismissing it first lets
            // the new message replace it instead of queueing behind it.
            snackbar.currentSnackbarData?.dismiss()
            scope.launch { snackbar.showSnackbar(message) }
        }
        LaunchedEffect(vm.sharePayload) {
            val payload = vm.sharePayload ?: return@LaunchedEffect
            // Consuming before sharing means the restart caused by the cleared payload returns
            // early instead of opening the chooser a second time.
            vm.consumeSharePayload()
            shareText(context, payload)
        }
        // Keyed on the host and scope, so it is rebuilt only if they change; SiteDetailScreen
        // captures it inside its own remembered onCopy.
        val onCopied: (ShieldItem) -> Unit = remember(snackbar, scope) {
            { shield ->
                snackbar.currentSnackbarData?.dismiss()
                // The launched block gets the host and the copied shield; running it in the
                // remembered scope lets it outlive the click that started it.
                scope.launch(block = ShieldCopiedAction(snackbar, shield))
            }
        }
        // True only once signed in and done restoring; it gates both the tab bar and the
        // confirmation dialogs.
        val main = vm.authenticated && !vm.bootstrapping
        // Read once, so the bottom bar and the screen choice below agree on whether a site is
        // open.
        val selected = vm.selectedProfile
        Scaffold(
            snackbarHost = { SnackbarHost(snackbar) },
            bottomBar = { if (main && selected == null) TabBar(vm) },
        ) { padding ->
            Box(Modifier.padding(padding).fillMaxSize()) {
                // Branch order matters: bootstrapping is checked before authentication, so the
                // login screen never flashes during a restore, and an open site hides whichever
                // tab is current. Example: authenticated, not bootstrapping, a selectedProfile set
                // and currentTab ACTIVITY give SiteDetailScreen.
                when {
                    vm.bootstrapping -> Loading()
                    !vm.authenticated -> LoginScreen(vm)
                    selected != null -> SiteDetailScreen(vm, selected, onCopied)
                    vm.currentTab == AppTab.HOME -> HomeScreen(vm)
                    vm.currentTab == AppTab.CREATE -> CreateScreen(vm)
                    vm.currentTab == AppTab.ACTIVITY -> ActivityScreen(vm)
                    else -> AccountScreen(vm)
                }
                // Drawn after the screen inside the same Box, so the bar overlays the top edge of
                // whatever screen is shown without moving it.
                if (vm.busy) LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
            }
        }
        // Placed outside the Scaffold and shown only in the main state, so no dialog appears over
        // the loading or login screens.
        if (main) PendingDialogs(vm)
    }
}

@Composable
private fun TabBar(vm: FirewallViewModel) {
    NavigationBar {
        // Entries come in declaration order, and each icon is TabIcons[ordinal], so a fifth tab
        // without a fifth glyph would throw IndexOutOfBoundsException. clearAndSetSemantics on the
        // glyph leaves only the label for screen readers.
        AppTab.entries.forEach { tab ->
            NavigationBarItem(
                selected = vm.currentTab == tab,
                onClick = { vm.currentTab = tab },
                icon = { Text(TabIcons[tab.ordinal], Modifier.clearAndSetSemantics {}) },
                label = { Text(tab.label) },
            )
        }
    }
}

/**
 * One glyph per AppTab, in the same order as its entries: HOME takes index 0 and ACCOUNT index 3.
 */
private val TabIcons = listOf("⌂", "+", "≡", "☺")

@Composable
private fun Loading() {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Text("Connexion à ton espace…", Modifier.padding(top = 16.dp))
    }
}

@Composable
private fun LoginScreen(vm: FirewallViewModel) {
    // rememberSaveable keeps the typed email across configuration changes and process recreation.
    var email by rememberSaveable { mutableStateOf("") }
    // The password uses plain remember, so it is never written to saved instance state and is lost
    // when the activity is recreated.
    var password by remember { mutableStateOf("") }
    ScreenColumn {
        Text("BelleTro", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
        Text("Ton pare-feu d'identité : un email, un nom et un numéro masqués pour chaque site.")
        Field("Email", email, KeyboardType.Email) { email = it }
        Field("Mot de passe", password, KeyboardType.Password) { password = it }
        vm.loginError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Disabled whenever vm.busy is true, like every action button in this file that checks
        // busy.
        Button(onClick = { vm.login(email, password) }, enabled = !vm.busy, modifier = Modifier.fillMaxWidth()) {
            Text("Se connecter")
        }
    }
}

@Composable
private fun HomeScreen(vm: FirewallViewModel) {
    val summary = vm.summary
    // The two filters split profiles by observedOnly, so every profile lands in exactly one
    // section.
    val sites = vm.profiles.filter { !it.observedOnly }
    val observed = vm.profiles.filter { it.observedOnly }
    // Remembered per view model, so the same open action is handed to every site item across
    // recompositions.
    val open = remember(vm) { OpenProfileAction(vm) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        // Lazy list keys must be unique across the whole list; the fixed keys "head" and
        // "observed" share that space with the keys made for each site.
        item(key = "head") {
            // With no account loaded, the greeting reads just "Bonjour ".
            Header("Bonjour ${vm.account?.displayName.orEmpty()}", vm)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Counter(summary.protectedIdentities, "Identités protégées")
                Counter(summary.rotationsThisMonth, "Rotations")
            }
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Counter(summary.killedIdentities, "Identités coupées")
                Counter(summary.leaksDetected, "Fuites détectées")
            }
            // The banner shows only when updateInfo.available is true; the default UpdateInfo has
            // it false.
            if (vm.updateInfo.available) UpdateBanner(vm.updateInfo)
            Section("Sites protégés")
            // The hint names the create tab through its label, so renaming AppTab.CREATE updates
            // this text too.
            if (sites.isEmpty()) Text("Aucune protection pour l'instant : crée la première dans l'onglet ${AppTab.CREATE.label}.")
        }
        siteItems(sites, open)
        // The observed heading and its items are skipped entirely when no profile is observedOnly.
        if (observed.isNotEmpty()) {
            item(key = "observed") { Section("Sites observés par Data Shield") }
            siteItems(observed, open)
        }
    }
}

/**
 * Adds one lazy item per profile; items passes each index in 0 until sites.size, and the key,
 * content-type and content objects all receive the same list to resolve it. The suppression covers
 * the cast of the content object to a composable item lambda.
 */
@Suppress("UNCHECKED_CAST")
private fun LazyListScope.siteItems(sites: List<SiteProfile>, open: (String) -> Unit) = items(
    count = sites.size,
    key = HomeScreenItemKeys({ it.id }, sites),
    contentType = HomeScreenItemContentTypes(NoContentType, sites),
    itemContent = HomeScreenSiteItemContent(sites, open) as @Composable LazyItemScope.(Int) -> Unit,
)

@Composable
private fun RowScope.Counter(value: Int, label: String) {
    // weight(1f) gives the two counters of a row equal widths.
    Card(Modifier.weight(1f)) {
        // Merging descendants makes a screen reader read the number and its label as one element.
        Column(Modifier.semantics(mergeDescendants = true) {}.padding(12.dp)) {
            Text("$value", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(label, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun UpdateBanner(update: UpdateInfo) {
    Card(
        Modifier.fillMaxWidth().padding(top = 12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("Mise à jour disponible : ${update.versionName}", fontWeight = FontWeight.Bold)
            // A blank publishedAt hides the line; otherwise shortDate shortens it.
            if (update.publishedAt.isNotBlank()) Text("Publiée le ${shortDate(update.publishedAt)}")
        }
    }
}

@Composable
private fun CreateScreen(vm: FirewallViewModel) {
    // Plain remember: the typed service and domain are lost if the activity is recreated.
    var service by remember { mutableStateOf("") }
    var domain by remember { mutableStateOf("") }
    ScreenColumn {
        Text("Nouvelle protection", style = MaterialTheme.typography.headlineSmall)
        Text("Un email masqué est créé pour ce site ; ton adresse réelle ne lui est jamais donnée.")
        Field("Nom du service", service) { service = it }
        Field("Domaine (ex. amazon.fr)", domain, KeyboardType.Uri) { domain = it }
        // The raw field texts go to createCapsule unchanged, with no trimming or validation here.
        Button(onClick = { vm.createCapsule(service, domain) }, enabled = !vm.busy, modifier = Modifier.fillMaxWidth()) {
            Text("Créer la protection")
        }
    }
}

@Composable
private fun SiteDetailScreen(vm: FirewallViewModel, profile: SiteProfile, onCopied: (ShieldItem) -> Unit) {
    val context = LocalContext.current
    // One remembered close action serves both the system back gesture and the "Fermer" button.
    val close = remember(vm) { CloseProfileAction(vm) }
    // While this screen is composed, back closes the site instead of leaving the activity.
    BackHandler(onBack = close)
    val id = profile.id
    // Keyed on the view model and the site id. The order is clipboard first, then registerCopy,
    // then the snackbar callback.
    val onCopy = remember(vm, id) {
        { shield: ShieldItem ->
            copyText(context, shield.value)
            vm.registerCopy(id, shield.id)
            onCopied(shield)
        }
    }
    // Rotate and kill only record a request; the confirm buttons in PendingDialogs call
    // confirmRotation or confirmKill.
    val onRotate = remember(vm, id) { { shield: ShieldItem -> vm.requestRotation(id, shield.id) } }
    val onKill = remember(vm, id) { { shield: ShieldItem -> vm.requestKill(id, shield.id) } }
    val shields = profile.shields
    val content = ShieldItemContent(shields, onCopy, onRotate, onKill)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        item(key = "head") {
            TextButton(onClick = close) { Text("← Fermer") }
            Text(profile.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(profile.domain)
            Text("${profile.category} · ${profile.riskLabel}")
            Text("Dernière activité : ${profile.lastUsed}", style = MaterialTheme.typography.bodySmall)
            // Forwarding counts apply only to protected sites; observed-only sites get a protect
            // button just below instead.
            if (!profile.observedOnly) {
                Text("${profile.emailsForwarded} email(s) transféré(s) · ${profile.emailsBlocked} bloqué(s)")
            }
            // Exposure figures appear only when the profile is linked to a data profile, whatever
            // observedOnly is.
            if (profile.dataProfileId != null) {
                Text("Exposition des données : ${profile.exposureScore}% · ${profile.detectionCount} détection(s)")
            }
            if (profile.observedOnly) {
                Text("Data Shield a vu ce site recevoir tes données, sans protection.")
                Button(onClick = { vm.protectObserved(id) }, enabled = !vm.busy) { Text("Protéger ce site") }
            }
            Section("Protections")
            if (shields.isEmpty()) Text("Aucune protection active.")
        }
        // Shield items are keyed by shield id, so each item's state follows its shield when the
        // list reorders.
        items(
            count = shields.size,
            key = ShieldItemsKey({ (it as ShieldItem).id }, shields),
            contentType = ShieldItemsContentType(DefaultContentType, shields),
            itemContent = { content(this, it) },
        )
        // Tools appear only for protected sites and Data Shield only when categories exist; the
        // delete button is always added.
        if (!profile.observedOnly) item(key = "tools") { SiteTools(vm, profile) }
        if (profile.dataCategories.isNotEmpty()) item(key = "data") { DataShield(vm, profile) }
        item(key = "delete") {
            OutlinedButton(
                onClick = { vm.requestDeleteProfile(id) },
                enabled = !vm.busy,
                modifier = Modifier.padding(top = 16.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) { Text("Supprimer ce site") }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SiteTools(vm: FirewallViewModel, profile: SiteProfile) {
    val id = profile.id
    // The name generator is offered only while the site has no IDENTITY shield.
    if (profile.shields.none { it.type == ShieldType.IDENTITY }) {
        OutlinedButton(onClick = { vm.generateName(id) }, enabled = !vm.busy) { Text("Générer un nom protégé") }
    }
    Section("Adresse de livraison")
    // A strategy absent from AddressStrategies, null included, shows "À définir" and selects no
    // chip.
    Text("Choix actuel : ${AddressStrategies[profile.addressStrategy] ?: "À définir"}")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // linkedMapOf keeps insertion order, so the chips always appear as real, locker, pickup,
        // not_shared; each click sends the map key, not the label.
        AddressStrategies.forEach { (key, label) ->
            FilterChip(
                selected = profile.addressStrategy == key,
                onClick = { vm.setAddressStrategy(id, key) },
                label = { Text(label) },
                enabled = !vm.busy,
            )
        }
    }
    // Only the first PHONE shield is considered if a site holds several.
    val phone = profile.shields.firstOrNull { it.type == ShieldType.PHONE }
    val center = vm.phoneCenter
    Section("Phone Shield")
    Text(
        when {
            phone == null -> "Aucun numéro lié à ce site."
            phone.mode == "trace" -> "Numéro dédié : ${phone.maskedValue}"
            else -> "Numéro protégé partagé : ${phone.maskedValue}"
        }
    )
    if (center.locked) Text("Verrouillé · offre ${center.requiredPlan} requise")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Phone buttons need both an idle view model and an unlocked phone center.
        val enabled = !vm.busy && !center.locked
        // The buttons follow the mode. No phone shows both bind buttons; "privacy" leaves only
        // bindTrace; "trace" shows bindPrivacy plus rotate and revoke in place of bindTrace.
        if (phone?.mode != "privacy") {
            OutlinedButton(onClick = { vm.bindPrivacy(id) }, enabled = enabled) { Text("Utiliser mon numéro protégé") }
        }
        if (phone?.mode != "trace") {
            OutlinedButton(onClick = { vm.bindTrace(id) }, enabled = enabled) { Text("Activer un numéro dédié") }
        } else {
            OutlinedButton(onClick = { vm.rotateTrace(id) }, enabled = enabled) { Text("Changer le numéro dédié") }
            OutlinedButton(onClick = { vm.revokeTrace(id) }, enabled = enabled) { Text("Couper le numéro dédié") }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DataShield(vm: FirewallViewModel, profile: SiteProfile) {
    Section("Data Shield")
    Text("Indique ce que ce site a reçu de toi, catégorie par catégorie.")
    // Each category becomes a traversal group, so a screen reader finishes its label, status and
    // chips before moving to the next one.
    profile.dataCategories.forEach { category ->
        Column(Modifier.padding(top = 8.dp).semantics { isTraversalGroup = true }) {
            Text(category.label, fontWeight = FontWeight.Bold)
            Text(if (category.detected) "Détectée sur ce site" else "Non détectée", style = MaterialTheme.typography.bodySmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip click sends a one-entry map, so the update names only that category.
                DataStates.forEach { (state, label) ->
                    FilterChip(
                        selected = category.state == state,
                        onClick = { vm.updateDataShield(profile.id, mapOf(category.key to state)) },
                        label = { Text(label) },
                        enabled = !vm.busy,
                    )
                }
            }
        }
    }
}

/**
 * The keys are what setAddressStrategy receives and what profile.addressStrategy is matched
 * against; the values are only chip labels.
 */
private val AddressStrategies = linkedMapOf(
    "real" to "Adresse réelle",
    "locker" to "Consigne",
    "pickup" to "Point relais",
    "not_shared" to "Non communiquée",
)

/**
 * Same shape for Data Shield: the keys are compared with category.state and sent to
 * updateDataShield, the values are labels, and insertion order is chip order.
 */
private val DataStates = linkedMapOf(
    "real" to "Réelle",
    "protected" to "Protégée",
    "not_shared" to "Non partagée",
    "unknown" to "Inconnue",
)

@Suppress("UNCHECKED_CAST")
@Composable
private fun ActivityScreen(vm: FirewallViewModel) {
    val context = LocalContext.current
    // toList copies the current contents, so the lazy items below index into lists that cannot
    // change during this composition; the same holds for rows.
    val leaks = vm.leakAlerts.toList()
    val inbox = vm.phoneCenter.inbox
    val rows = vm.activities.toList()
    // Ids may repeat (same millisecond, or a history reloaded): a counter keeps the keys unique.
    val seen = HashMap<String, Int>()
    // merge stores and returns the running count per id, so ids a, b, a give act:a#1, act:b#1 and
    // act:a#2.
    val rowKeys = rows.map { row -> "act:${row.id}#${seen.merge(row.id, 1, Int::plus)}" }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        item(key = "head") {
            Header("Activité", vm)
            Section("Alertes de fuite")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${vm.leakCount} alerte(s) non lue(s)", Modifier.weight(1f))
                // Enabled only when idle and at least one unread alert exists.
                TextButton(onClick = ActivityScreenMarkAllLeaksSeen(vm), enabled = !vm.busy && vm.leakCount > 0) {
                    Text("Tout marquer comme vu")
                }
            }
            if (leaks.isEmpty()) Text("Aucune fuite connue pour tes sites.")
        }
        // The leak:, sms: and act: prefixes keep the three item groups from colliding with each
        // other or with the fixed section keys.
        items(
            count = leaks.size,
            key = ActivityItemsKey({ "leak:${(it as LeakAlert).id}" }, leaks) as (Int) -> Any,
            contentType = ActivityItemsContentType(ActivityItemsNoContentType, leaks),
            itemContent = { ActivityLeakItem(leaks, vm)(this, it) },
        )
        // With an empty inbox, the unread count and retention time are not shown.
        item(key = "phone") {
            Section("Messages reçus")
            Text(
                if (inbox.isEmpty()) "Aucun message sur tes numéros protégés."
                else "${vm.phoneCenter.unread} non lu(s) · gardés ${vm.phoneCenter.retentionMinutes} min"
            )
        }
        items(
            count = inbox.size,
            key = ActivityItemKeys({ "sms:${it.id}" }, inbox),
            contentType = ActivityItemContentTypes(NoContentType, inbox),
            itemContent = ActivityItemContent(inbox, vm, context) as @Composable LazyItemScope.(Int) -> Unit,
        )
        item(key = "history") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { Section("Historique") }
                // Unlike most buttons here, clearing history depends only on rows being present,
                // not on busy.
                TextButton(onClick = ActivityScreenClearActivity(vm), enabled = rows.isNotEmpty()) { Text("Effacer l'historique") }
            }
            if (rows.isEmpty()) Text("Aucune activité enregistrée.")
        }
        // Keys come from rowKeys, built above, rather than from raw ids, so repeated ids still
        // yield distinct keys.
        items(
            count = rows.size,
            key = ActivityRowKey({ it }, rowKeys) as (Int) -> Any,
            contentType = ActivityRowContentType(NoContentType, rows),
            itemContent = { ActivityRowItem(rows)(this, it) },
        )
    }
}

@Composable
private fun AccountScreen(vm: FirewallViewModel) {
    val account = vm.account
    val phone = vm.phoneCenter
    val promo = vm.promoStatus
    // All account form fields use plain remember, so none of the typed passwords go into saved
    // state.
    var code by remember { mutableStateOf("") }
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var candidate by remember { mutableStateOf("") }
    // One idle flag drives every action button on this screen.
    val idle = !vm.busy
    ScreenColumn {
        Header("Mon compte", vm)
        account?.let {
            Text(it.displayName, fontWeight = FontWeight.Bold)
            Text(it.email)
        }
        Section("Centre téléphone")
        Text(
            when {
                // A blank requiredPlan falls back to the word "supérieure".
                phone.locked -> "Phone Shield verrouillé · offre ${phone.requiredPlan.ifBlank { "supérieure" }} requise"
                phone.privacyNumber.isBlank() -> "Aucun numéro protégé actif."
                else -> "Numéro protégé : ${phone.privacyNumber}"
            }
        )
        // Usage figures and provider status are hidden while the phone center is locked.
        if (!phone.locked) {
            Text("${phone.privacySites} site(s) sur le numéro protégé · numéros dédiés ${phone.traceUsed}/${phone.traceLimit}")
            if (!phone.providerReady) Text("Opérateur téléphonique pas encore prêt.")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = ActivatePrivacyNumberAction(vm), enabled = idle) { Text("Activer le numéro protégé") }
            OutlinedButton(onClick = RotatePrivacyNumberAction(vm), enabled = idle) { Text("Changer de numéro protégé") }
        }
        Section("Offre")
        // The promo plan code wins; a blank one falls back to the account plan, and then to empty
        // text when no account is loaded.
        Text("Offre actuelle : ${promo.planCode.ifBlank { account?.planCode.orEmpty() }}")
        if (promo.giftPlanCode.isNotBlank()) Text("Offerte par un code : ${promo.giftPlanCode}")
        if (promo.planExpiresAt.isNotBlank()) Text("Jusqu'au ${shortDate(promo.planExpiresAt)}")
        Field("Code promo", code) { code = it }
        // The redeem action object is created at click time and given the current code.
        Button(onClick = { AccountScreenRedeemPromo(vm)(code) }, enabled = idle) { Text("Activer le code") }
        Section("Changer le mot de passe")
        Field("Mot de passe actuel", current, KeyboardType.Password) { current = it }
        Field("Nouveau mot de passe", next, KeyboardType.Password) { next = it }
        Field("Confirme le nouveau mot de passe", confirmation, KeyboardType.Password) { confirmation = it }
        // All three password fields are passed as typed; no comparison of the new password with
        // its confirmation happens here.
        Button(onClick = { AccountScreenChangePassword(vm)(current, next, confirmation) }, enabled = idle) {
            Text("Modifier le mot de passe")
        }
        Section("Vérifier un mot de passe")
        Text("Seuls les 5 premiers caractères de son empreinte SHA-1 quittent ton téléphone.")
        Field("Mot de passe à vérifier", candidate, KeyboardType.Password) { candidate = it }
        Button(onClick = { AccountScreenCheckPassword(vm)(candidate) }, enabled = idle) { Text("Vérifier") }
        // The result block appears only while passwordCheck is non-null.
        vm.passwordCheck?.let { result ->
            Text(
                if (result.compromised) "Trouvé ${result.count} fois dans des fuites connues : change-le."
                else "Aucune fuite connue pour ce mot de passe.",
                color = if (result.compromised) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            )
            TextButton(onClick = AccountScreenClearPasswordCheck(vm)) { Text("Effacer le résultat") }
        }
        Section("Mes données")
        OutlinedButton(onClick = AccountScreenExportAccount(vm), enabled = idle) { Text("Exporter mes données") }
        Button(onClick = AccountScreenLogout(vm), enabled = idle) { Text("Se déconnecter") }
    }
}

/** A dialog for each pending confirmation; a target gone since the request leaves only "Annuler". */
@Composable
private fun PendingDialogs(vm: FirewallViewModel) {
    // One cancel action, remembered per view model, is shared by all three dialogs.
    val cancel = remember(vm) { CancelDialogsAction(vm) }
    // pending holds a profile id, then a shield id. The result is null when either no longer
    // exists, which leaves the dialog without a confirm button.
    fun shieldOf(pending: Pair<String, String>) =
        vm.profiles.firstOrNull { it.id == pending.first }?.let { p -> p.shields.firstOrNull { it.id == pending.second }?.let { p to it } }
    // Each pending request is checked separately, so a dialog shows for every one that is set.
    vm.pendingRotation?.let { pending ->
        val target = shieldOf(pending)
        Confirm("Rotation", target?.let { (p, s) -> "${s.label} sur ${p.domain} reçoit une nouvelle valeur. L'ancienne cesse de fonctionner." },
            "Confirmer la rotation", vm::confirmRotation, cancel)
    }
    vm.pendingKill?.let { pending ->
        val target = shieldOf(pending)
        Confirm("KILL", target?.let { (p, s) -> "${s.label} sur ${p.domain} est coupée pour de bon." },
            "Couper la protection", vm::confirmKill, cancel)
    }
    // Deletion targets a whole profile, so only its id is looked up.
    vm.pendingDeleteProfileId?.let { pending ->
        val target = vm.profiles.firstOrNull { it.id == pending }
        Confirm("Supprimer le site", target?.let { "${it.title} (${it.domain}) et ses protections quittent ton espace." },
            "Supprimer définitivement", vm::confirmDeleteProfile, cancel)
    }
}

@Composable
private fun Confirm(title: String, text: String?, confirm: String, onConfirm: () -> Unit, onCancel: () -> Unit) {
    // Tapping outside or pressing back calls onCancel; a null text swaps in a gone-item message
    // and drops the confirm button.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(title) },
        text = { Text(text ?: "Cet élément n'existe plus.") },
        confirmButton = { if (text != null) Button(onClick = onConfirm) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onCancel) { Text("Annuler") } },
    )
}

@Composable
private fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the padding scrolls with the content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
private fun Header(title: String, vm: FirewallViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
        // The refresh action is remembered per view model, so each header keeps one instance
        // across recompositions.
        TextButton(onClick = remember(vm) { RefreshAction(vm) }, enabled = !vm.busy) { Text("Actualiser") }
    }
}

@Composable
private fun Section(title: String) {
    Text(title, Modifier.padding(top = 16.dp, bottom = 4.dp), style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun Field(label: String, value: String, type: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) {
    // A Password keyboard type also masks the text; every other type shows it plainly.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
    )
}

/** "2026-12-31T23:59:59Z" gives "31/12/2026"; other text is shown as it is. */
private fun shortDate(value: String): String {
    // substringBefore returns the whole value when there is no 'T', so a bare day string is tested
    // as it is.
    val day = value.substringBefore('T')
    // Only an exact four-two-two digit pattern is rewritten, its three parts reversed into
    // day/month/year; anything else is returned unchanged.
    return if (day.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) day.split('-').reversed().joinToString("/") else value
}

private fun shareText(context: Context, text: String) {
    // The export is shared as JSON text in EXTRA_TEXT with a fixed subject.
    val send = Intent(Intent.ACTION_SEND)
        .setType("application/json")
        .putExtra(Intent.EXTRA_SUBJECT, "Export de mes données BelleTro")
        .putExtra(Intent.EXTRA_TEXT, text)
    // createChooser always shows the picker rather than opening a remembered default app.
    context.startActivity(Intent.createChooser(send, "Partager l'export"))
}

@Composable
fun SiteCard(profile: SiteProfile, onOpen: () -> Unit) {
    // The whole card is clickable and calls onOpen.
    Card(onClick = onOpen, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(profile.title, fontWeight = FontWeight.Bold)
            Text(profile.domain)
            Text("${profile.category} · ${profile.riskLabel}")
            Text(profile.lastUsed, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Wraps SiteCard in a composable lambda, so the SiteCard overload that takes a Composer can invoke
 * it with a caller-supplied composer and changed flags.
 */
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
            // An inactive shield is only labelled "Coupée"; its three buttons stay available.
            if (!shield.active) Text("Coupée", color = MaterialTheme.colorScheme.error)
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
    onCopyOtp: () -> Unit,
    onMarkRead: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            // Unread messages get a bold service name.
            Text(message.serviceName, fontWeight = if (message.read) FontWeight.Normal else FontWeight.Bold)
            Text("${message.senderMasked} → ${message.phoneNumber}")
            Text(message.body)
            // A blank OTP hides the code line and disables its copy button.
            if (message.otp.isNotBlank()) Text("Code : ${message.otp}")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onCopyOtp, enabled = message.otp.isNotBlank()) { Text("Copier le code") }
                // Lu is disabled once the message is read or while busy; Supprimer is disabled
                // only while busy.
                TextButton(onClick = onMarkRead, enabled = !busy && !message.read) { Text("Lu") }
                TextButton(onClick = onDelete, enabled = !busy) { Text("Supprimer") }
            }
        }
    }
}

/**
 * Same wrapper as siteCardLambda, for the PhoneMessageCard overload that takes a composer.
 */
private val phoneMessageCardLambda: @Composable (PhoneMessage, Boolean, () -> Unit, () -> Unit, () -> Unit) -> Unit =
    { m, b, a, r, d -> PhoneMessageCard(m, b, a, r, d) }

/** The lowered form that ActivityItemContent calls. */
@JvmName("PhoneMessageCardLowered")
fun PhoneMessageCard(
    message: PhoneMessage,
    busy: Boolean,
    onCopyOtp: () -> Unit,
    onMarkRead: () -> Unit,
    onDelete: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    (phoneMessageCardLambda as ComposableLambda).invoke(message, busy, onCopyOtp, onMarkRead, onDelete, composer, changed)
}

@Composable
fun LeakAlertCard(alert: LeakAlert, busy: Boolean, onSeen: () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(alert.breachName, fontWeight = if (alert.seen) FontWeight.Normal else FontWeight.Bold)
            // Blank service or domain parts are dropped before joining; if both are blank, the
            // line is empty.
            Text(listOf(alert.serviceName, alert.domain).filter { it.isNotBlank() }.joinToString(" · "))
            if (alert.firstDetectedAt.isNotBlank()) Text("Détectée le ${shortDate(alert.firstDetectedAt)}")
            // A seen alert shows "Vue" in place of its button.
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
    // This replaces the current primary clip; "BelleTro" is the clip's label, not copied text.
    clipboard.setPrimaryClip(ClipData.newPlainText("BelleTro", text))
}

fun vibrate(context: Context) {
    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    // A 40 ms one-shot pulse at the device's default strength.
    vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
}
