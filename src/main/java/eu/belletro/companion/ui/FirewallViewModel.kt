/*
 * Holds the companion app's screen state as Compose snapshot state and sends each user action to
 * the repository. Most server-changing actions run through `action`. It sets `busy`, runs a
 * suspend block on `viewModelScope`, and turns a failure into `uiMessage`. Any `ApiException` with
 * status 401 also signs the user out locally. After a server change, the code usually calls
 * `repository.refresh()` and then `applySnapshot`, which replaces the account, profiles, leak
 * alerts and status objects with the server's view. The activity log is kept only on the device:
 * it is loaded from `ActivityStore` at construction, new entries are added at the front by
 * `record`, it is capped at 80 entries and saved after every entry. Rotations, kills and deletions
 * use two steps: a request call stores what is pending so the UI can show a dialog, and a confirm
 * call looks the targets up again and runs the action.
 */
package eu.belletro.companion.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.belletro.companion.data.ActivityStore
import eu.belletro.companion.data.ApiException
import eu.belletro.companion.data.RealRepository
import eu.belletro.companion.model.ActivityType
import eu.belletro.companion.model.CompanionSnapshot
import eu.belletro.companion.model.FirewallActivity
import eu.belletro.companion.model.FirewallSummary
import eu.belletro.companion.model.LeakAlert
import eu.belletro.companion.model.PasswordCheckResult
import eu.belletro.companion.model.PhoneCenterStatus
import eu.belletro.companion.model.PromoStatus
import eu.belletro.companion.model.SiteProfile
import eu.belletro.companion.model.UpdateInfo
import eu.belletro.companion.model.UserAccount
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class FirewallViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Both helpers are built from the application context, so they live as long as this view model
     * and not as long as a screen.
     */
    private val repository = RealRepository(application)
    private val activityStore = ActivityStore(application)
    /**
     * These lists are snapshot state, so any composable that reads them recomposes on add or
     * clear. `applySnapshot` replaces `profiles` and `leakAlerts` as a whole, while `activities`
     * only changes through `record` and `clearActivity`.
     */
    val profiles = mutableStateListOf<SiteProfile>()
    val activities = mutableStateListOf<FirewallActivity>()
    val leakAlerts = mutableStateListOf<LeakAlert>()

    /**
     * Navigation and dialog fields have public setters, so the UI writes them directly; the fields
     * below them can only be changed by this class.
     */
    var currentTab by mutableStateOf(AppTab.HOME)
    var selectedProfileId by mutableStateOf<String?>(null)
    /**
     * Holds the (profileId, shieldId) pair behind an open confirmation dialog; null means no
     * dialog is pending.
     */
    var pendingKill by mutableStateOf<Pair<String, String>?>(null)
    var pendingRotation by mutableStateOf<Pair<String, String>?>(null)
    var pendingDeleteProfileId by mutableStateOf<String?>(null)
    var account by mutableStateOf<UserAccount?>(null)
        private set
    var phoneCenter by mutableStateOf(PhoneCenterStatus())
        private set
    var promoStatus by mutableStateOf(PromoStatus())
        private set
    var updateInfo by mutableStateOf(UpdateInfo())
        private set
    var passwordCheck by mutableStateOf<PasswordCheckResult?>(null)
        private set
    var sharePayload by mutableStateOf<String?>(null)
        private set

    /**
     * Starts true so the UI can show a loading state until `restoreSession` (or a `login`) has
     * finished its first attempt.
     */
    var bootstrapping by mutableStateOf(true)
        private set
    var authenticated by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var loginError by mutableStateOf<String?>(null)
        private set
    var uiMessage by mutableStateOf<String?>(null)
        private set
    var leakCount by mutableStateOf(0)
        private set

    /**
     * History is loaded before the session is restored so that `applySnapshot` sees the saved
     * entries. It needs them for its "Synchronisation active" check and for comparing leak
     * messages.
     */
    init {
        activities += activityStore.load()
        restoreSession()
    }

    /**
     * Found again on every read by a linear search; it becomes null once a refresh drops the
     * selected id.
     */
    val selectedProfile: SiteProfile?
        get() = profiles.firstOrNull { it.id == selectedProfileId }

    /**
     * Built on every read from current state. For example, profiles {A active, B observed-only and
     * active, C inactive} give 1 protected and 1 killed. Observed-only profiles are counted as
     * killed when inactive. Rotations are the `ROTATION` entries in the local log, whatever their
     * age.
     */
    val summary: FirewallSummary
        get() = FirewallSummary(
            protectedIdentities = profiles.count { !it.observedOnly && it.active },
            rotationsThisMonth = activities.count { it.type == ActivityType.ROTATION },
            killedIdentities = profiles.count { !it.active },
            leaksDetected = leakCount
        )

    fun restoreSession() {
        viewModelScope.launch {
            bootstrapping = true
            try {
                // With no stored session, the code makes no network call; the `finally` block
                // still clears `bootstrapping` after this early return.
                if (!repository.hasStoredSession()) {
                    authenticated = false
                    return@launch
                }
                applySnapshot(repository.restore(), firstLoad = true)
                authenticated = true
            } catch (_: Exception) {
                authenticated = false
            } finally {
                bootstrapping = false
            }
        }
    }

    fun login(email: String, password: String) {
        // Checked before any coroutine starts, so a blank field never reaches the repository. The
        // email is trimmed but the password is sent exactly as typed.
        if (email.isBlank() || password.isBlank()) {
            loginError = "Saisis ton email et ton mot de passe."
            return
        }
        viewModelScope.launch {
            busy = true
            loginError = null
            try {
                val snapshot = repository.login(email.trim(), password)
                applySnapshot(snapshot, firstLoad = true)
                authenticated = true
                // Logged after `applySnapshot` so that `account` already holds the signed-in
                // email; if it is null, the detail is empty.
                record("NYMIQ connecté", account?.email.orEmpty(), ActivityType.SAFE)
            } catch (error: Exception) {
                loginError = messageOf(error)
                authenticated = false
            } finally {
                busy = false
                // Cleared here too, because a login can finish before `restoreSession` has reset
                // the flag.
                bootstrapping = false
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            busy = true
            // Local state is cleared even when the server call fails.
            runCatching { repository.logout() }
            account = null
            profiles.clear()
            leakAlerts.clear()
            phoneCenter = PhoneCenterStatus()
            promoStatus = PromoStatus()
            updateInfo = UpdateInfo()
            passwordCheck = null
            authenticated = false
            selectedProfileId = null
            currentTab = AppTab.HOME
            busy = false
        }
    }

    fun refresh() = action("Synchronisation terminée") {
        applySnapshot(repository.refresh(), firstLoad = false)
        // The site count is read after `applySnapshot`, so it reflects the refreshed profiles.
        record("Synchronisation", "${profiles.size} site(s) actualisé(s)", ActivityType.SAFE)
    }

    fun openProfile(profileId: String) {
        selectedProfileId = profileId
    }

    fun closeProfile() {
        selectedProfileId = null
    }

    fun requestRotation(profileId: String, shieldId: String) {
        pendingRotation = profileId to shieldId
    }

    fun confirmRotation() {
        // Profile and shield are found before the coroutine starts, so the domain and label for
        // the log entry are captured before the refresh replaces `profiles`. The repository
        // receives the shield's type, not its id.
        val (profileId, shieldId) = pendingRotation ?: return
        val profile = profiles.firstOrNull { it.id == profileId } ?: return
        val shield = profile.shields.firstOrNull { it.id == shieldId } ?: return
        // Cleared before launching so the dialog closes while the request runs.
        pendingRotation = null
        action("Rotation terminée · protection synchronisée") {
            repository.rotate(profileId, shield.type)
            applySnapshot(repository.refresh(), firstLoad = false)
            record(
                "Rotation effectuée",
                "${profile.domain} · ${shield.label}",
                ActivityType.ROTATION
            )
        }
    }

    fun requestKill(profileId: String, shieldId: String) {
        pendingKill = profileId to shieldId
    }

    fun confirmKill() {
        val (profileId, shieldId) = pendingKill ?: return
        val profile = profiles.firstOrNull { it.id == profileId } ?: return
        val shield = profile.shields.firstOrNull { it.id == shieldId } ?: return
        pendingKill = null
        action("KILL confirmé · protection révoquée") {
            repository.kill(profileId, shield.type)
            applySnapshot(repository.refresh(), firstLoad = false)
            record("Protection révoquée", "${profile.domain} · ${shield.label}", ActivityType.KILL)
        }
    }

    fun requestDeleteProfile(profileId: String) {
        val profile = profiles.firstOrNull { it.id == profileId } ?: return
        // Only profiles with a capsule that are not observed-only can be deleted; the others get a
        // message and no dialog.
        if (profile.observedOnly || profile.capsuleId == null) {
            uiMessage = "Ce site observé n'a pas de protection à supprimer."
            return
        }
        pendingDeleteProfileId = profileId
    }

    fun confirmDeleteProfile() {
        val profileId = pendingDeleteProfileId ?: return
        val profile = profiles.firstOrNull { it.id == profileId } ?: return
        pendingDeleteProfileId = null
        action("Site supprimé de votre espace") {
            repository.deleteCapsule(profileId)
            // Clearing the selection before the refresh closes the detail view even if the
            // refreshed list still contains this id.
            selectedProfileId = null
            applySnapshot(repository.refresh(), firstLoad = false)
            record("Site supprimé", profile.domain, ActivityType.KILL)
        }
    }

    fun cancelDialogs() {
        pendingKill = null
        pendingRotation = null
        pendingDeleteProfileId = null
    }

    /**
     * This only writes a local log entry; no server call is made.
     */
    fun registerCopy(profileId: String, shieldId: String) {
        val profile = profiles.firstOrNull { it.id == profileId } ?: return
        val shield = profile.shields.firstOrNull { it.id == shieldId } ?: return
        record("Copié depuis NYMIQ", "${profile.domain} · ${shield.label}", ActivityType.COPY)
    }

    fun createCapsule(serviceName: String, domain: String) {
        val normalized = domain.trim()
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore("/")
            .lowercase()
        // At least one dot is required; nothing else about the domain is checked.
        if (normalized.isBlank() || '.' !in normalized) {
            uiMessage = "Indique un domaine valide, par exemple amazon.fr."
            return
        }
        // A blank service name falls back to the first label of the domain, capitalised:
        // "amazon.fr" gives "Amazon".
        val label = serviceName.trim().ifBlank {
            val base = normalized.substringBefore('.')
            base.replaceFirstChar { it.uppercase() }
        }
        action("Nouvelle protection créée") {
            repository.createCapsule(label, normalized)
            applySnapshot(repository.refresh(), firstLoad = false)
            currentTab = AppTab.HOME
            record("Protection créée", normalized, ActivityType.INFO)
        }
    }

    fun protectObserved(profileId: String) {
        val profile = profiles.firstOrNull { it.id == profileId } ?: return
        if (!profile.observedOnly) {
            uiMessage = "Ce site possède déjà une protection."
            return
        }
        action("Email protégé créé pour ${profile.domain}") {
            // The observed profile's title and domain are reused to create a real capsule.
            repository.createCapsule(profile.title, profile.domain)
            applySnapshot(repository.refresh(), firstLoad = false)
            // After the refresh, the new protected profile is found by domain (ignoring case) and
            // opened. If none matches, the selection is cleared.
            val created = profiles.firstOrNull {
                it.domain.equals(profile.domain, ignoreCase = true) && !it.observedOnly
            }
            selectedProfileId = created?.id
            record("Protection activée", profile.domain, ActivityType.INFO)
        }
    }

    fun generateName(profileId: String) {
        val profile = profiles.firstOrNull { it.id == profileId } ?: return
        action("Nom protégé généré") {
            repository.generateName(profileId)
            applySnapshot(repository.refresh(), firstLoad = false)
            record("Nom protégé généré", profile.domain, ActivityType.INFO)
        }
    }

    fun updateDataShield(profileId: String, states: Map<String, String>) {
        val profile = profiles.firstOrNull { it.id == profileId } ?: return
        // A null or blank `dataProfileId` both count as having no Data Shield mapping.
        val profileDataId = profile.dataProfileId?.takeIf { it.isNotBlank() } ?: run {
            uiMessage = "Aucune cartographie Data Shield pour ce site."
            return
        }
        action("Données du site mises à jour") {
            repository.reviewDataShield(profileDataId, states)
            applySnapshot(repository.refresh(), firstLoad = false)
            record("Données vérifiées", profile.domain, ActivityType.SAFE)
        }
    }

    fun setAddressStrategy(profileId: String, strategy: String) {
        val profile = profiles.firstOrNull { it.id == profileId } ?: return
        if (profile.observedOnly || profile.capsuleId == null) {
            uiMessage = "Active d'abord une protection pour ce site."
            return
        }
        action("Choix d'adresse enregistré") {
            // The strategy string goes to the server unchanged; `strategyLabel` is only used for
            // the log text.
            repository.setAddressStrategy(profileId, strategy)
            applySnapshot(repository.refresh(), firstLoad = false)
            record("Adresse mise à jour", "${profile.domain} · ${strategyLabel(strategy)}", ActivityType.INFO)
        }
    }

    fun activatePrivacyNumber() {
        // Privacy-number actions apply to the whole account and do not need a profile.
        action("Numéro protégé activé") {
            repository.activatePrivacyNumber()
            applySnapshot(repository.refresh(), firstLoad = false)
            record("Numéro protégé activé", "Phone Shield", ActivityType.INFO)
        }
    }

    fun rotatePrivacyNumber() {
        action("Numéro protégé remplacé") {
            repository.rotatePrivacyNumber()
            applySnapshot(repository.refresh(), firstLoad = false)
            record("Rotation du numéro protégé", "Phone Shield", ActivityType.ROTATION)
        }
    }

    fun bindPrivacy(profileId: String) {
        val profile = profiles.firstOrNull { it.id == profileId } ?: return
        action("Numéro protégé lié au site") {
            repository.bindPrivacy(profileId)
            applySnapshot(repository.refresh(), firstLoad = false)
            record("Numéro protégé lié", profile.domain, ActivityType.INFO)
        }
    }

    fun bindTrace(profileId: String) {
        val profile = profiles.firstOrNull { it.id == profileId } ?: return
        action("Numéro dédié activé") {
            repository.bindTrace(profileId)
            applySnapshot(repository.refresh(), firstLoad = false)
            record("Numéro dédié activé", profile.domain, ActivityType.INFO)
        }
    }

    fun rotateTrace(profileId: String) {
        val profile = profiles.firstOrNull { it.id == profileId } ?: return
        action("Numéro dédié remplacé") {
            repository.rotateTrace(profileId)
            applySnapshot(repository.refresh(), firstLoad = false)
            record("Rotation numéro dédié", profile.domain, ActivityType.ROTATION)
        }
    }

    fun revokeTrace(profileId: String) {
        val profile = profiles.firstOrNull { it.id == profileId } ?: return
        action("Numéro dédié coupé") {
            repository.revokeTrace(profileId)
            applySnapshot(repository.refresh(), firstLoad = false)
            record("Numéro dédié coupé", profile.domain, ActivityType.KILL)
        }
    }

    /**
     * Message and leak housekeeping actions write no log entry; `applySnapshot` may still add a
     * leak entry.
     */
    fun markPhoneMessageRead(messageId: String) = action("Message marqué comme lu") {
        repository.markPhoneMessageRead(messageId)
        applySnapshot(repository.refresh(), firstLoad = false)
    }

    fun deletePhoneMessage(messageId: String) = action("Message supprimé") {
        repository.deletePhoneMessage(messageId)
        applySnapshot(repository.refresh(), firstLoad = false)
    }

    fun markLeakSeen(alert: LeakAlert) = action("Alerte marquée comme vue") {
        repository.markLeakSeen(alert)
        applySnapshot(repository.refresh(), firstLoad = false)
    }

    fun markAllLeaksSeen() = action("Toutes les alertes sont vues") {
        repository.markAllLeaksSeen()
        applySnapshot(repository.refresh(), firstLoad = false)
    }

    fun redeemPromo(code: String) {
        if (code.isBlank()) {
            uiMessage = "Entre ton code promo."
            return
        }
        action("Code promo activé") {
            // The code is only checked for blankness and is sent without trimming.
            repository.redeemPromo(code)
            applySnapshot(repository.refresh(), firstLoad = false)
        }
    }

    fun changePassword(currentPassword: String, newPassword: String, confirmation: String) {
        // The first failing check wins. For example, a blank current password reports that error
        // even if the new password is also too short. Length counts UTF-16 chars. No refresh
        // follows a successful change.
        when {
            currentPassword.isBlank() -> uiMessage = "Entre ton mot de passe actuel."
            newPassword.length < 10 -> uiMessage = "Le nouveau mot de passe doit contenir au moins 10 caractères."
            newPassword != confirmation -> uiMessage = "Les deux nouveaux mots de passe sont différents."
            else -> action("Mot de passe modifié") {
                repository.changePassword(currentPassword, newPassword)
                record("Mot de passe modifié", "Sécurité du compte", ActivityType.SAFE)
            }
        }
    }

    fun checkPassword(password: String) {
        // The old result is cleared at once; if the check throws, `passwordCheck` stays null and
        // only the error message shows.
        passwordCheck = null
        action("Vérification terminée") {
            passwordCheck = repository.checkPassword(password)
            // The comparison with true treats a null result as not compromised.
            val compromised = passwordCheck?.compromised == true
            record(
                "Password Shield",
                if (compromised) "Mot de passe connu dans une fuite" else "Aucune correspondance trouvée",
                if (compromised) ActivityType.ALERT else ActivityType.SAFE
            )
        }
    }

    fun exportAccount() = action("Export prêt à partager") {
        // The payload stays set until the UI calls `consumeSharePayload`, so the share sheet is
        // not opened twice.
        sharePayload = repository.exportAccount()
    }

    fun consumeSharePayload() {
        sharePayload = null
    }

    fun clearPasswordCheck() {
        passwordCheck = null
    }

    fun clearActivity() {
        activities.clear()
        // Clears both the in-memory list and the saved copy, so the history does not come back on
        // the next start.
        activityStore.clear()
        uiMessage = "Historique NYMIQ effacé"
    }

    fun consumeMessage() {
        uiMessage = null
    }

    /**
     * Runs a repository operation in the background and sets `uiMessage` to `success` only if the
     * whole block finishes. A 401 signs the user out locally, clearing the account, profiles and
     * leak alerts. Phone, promo and update state are left as they were.
     */
    private fun action(success: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            busy = true
            try {
                block()
                uiMessage = success
            } catch (error: Exception) {
                if (error is ApiException && error.status == 401) {
                    authenticated = false
                    account = null
                    profiles.clear()
                    leakAlerts.clear()
                    uiMessage = "Session expirée · reconnecte-toi."
                } else {
                    uiMessage = messageOf(error)
                }
            } finally {
                busy = false
            }
        }
    }

    private fun applySnapshot(snapshot: CompanionSnapshot, firstLoad: Boolean) {
        account = snapshot.user
        leakCount = snapshot.leakCount
        phoneCenter = snapshot.phone
        promoStatus = snapshot.promo
        updateInfo = snapshot.update
        // Lists are cleared and then refilled instead of merged, so server deletions and
        // reordering show up in the UI.
        profiles.clear()
        profiles += snapshot.profiles
        leakAlerts.clear()
        leakAlerts += snapshot.leakAlerts
        // Drops a selection whose profile the server no longer returns.
        if (selectedProfileId != null && profiles.none { it.id == selectedProfileId }) selectedProfileId = null
        // Added only if no entry with this title exists in the saved history, so it appears once
        // until the log is cleared or trimmed.
        if (firstLoad && activities.none { it.title == "Synchronisation active" }) {
            record("Synchronisation active", "${snapshot.profiles.size} site(s) chargé(s)", ActivityType.SAFE)
        }
        if (snapshot.leakCount > 0) {
            val message = "${snapshot.leakCount} alerte(s) de fuite non lue(s)"
            // Compares only with the newest entry. With `leakCount` 3, "3 alerte(s)…" is skipped
            // if it is already on top. An action that records its own entry after `applySnapshot`
            // pushes it down, so the next refresh adds it again.
            if (activities.firstOrNull()?.detail != message) {
                record("Fuites connues", message, ActivityType.ALERT)
            }
        }
    }

    private fun record(title: String, detail: String, type: ActivityType) {
        activities.add(
            0,
            FirewallActivity(
                id = "${System.currentTimeMillis()}-${activities.size}",
                time = nowLabel(),
                title = title,
                detail = detail,
                type = type
            )
        )
        // Keep only the 80 most recent entries.
        while (activities.size > 80) activities.removeAt(activities.lastIndex)
        // The whole list is written on every record.
        activityStore.save(activities)
    }

    /**
     * Any unknown strategy string maps to the default label.
     */
    private fun strategyLabel(strategy: String) = when (strategy) {
        "locker" -> "Consigne"
        "pickup" -> "Point relais"
        "not_shared" -> "Non communiquée"
        "real" -> "Adresse réelle"
        else -> "À définir"
    }

    /**
     * Only the time of day, in the device's default time zone, is kept; the date is not shown.
     */
    private fun nowLabel(): String =
        SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date())

    private fun messageOf(error: Exception): String =
        if (error is ApiException) error.message.orEmpty() else error.message ?: "Impossible de joindre NYMIQ."
}
