/*
 * Checks that RealRepository turns server JSON into CompanionSnapshot values and maps HTTP
 * failures to ApiException. Each test starts a fresh server and repository and logs in. It may
 * then change the server's plan or data, call a repository action, and confirm the effect by
 * refreshing or by reading the server state directly. A plan set before login shapes what the
 * snapshot exposes, notably the phone shields and the phone centre.
 */
package eu.belletro.companion.data

import eu.belletro.companion.model.CompanionSnapshot
import eu.belletro.companion.model.ShieldType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Host
import stubs.SaasStandIn

/**
 * Runs RealRepository against the SaaS stand-in seeded from stubs/seed.json.
 */
@RunWith(RobolectricTestRunner::class)
class RealRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * These are lateinit because setUp rebuilds both for every test, and the server must start
     * before the repository is created.
     */
    private lateinit var server: SaasStandIn
    private lateinit var repo: RealRepository

    @Before
    fun setUp() {
        server = Host.start(context)
        repo = RealRepository(context)
    }

    @After
    fun tearDown() = server.stop()

    private fun login(): CompanionSnapshot = runBlocking { repo.login("camille@example.com", "Compagnon-2026") }
    private fun refresh(): CompanionSnapshot = runBlocking { repo.refresh() }
    /**
     * Runs a suspend block and returns the ApiException it must throw, so callers can inspect its
     * status and message.
     */
    private fun failure(block: suspend () -> Unit) = assertThrows(ApiException::class.java) { runBlocking { block() } }

    @Test
    fun loginThenRefreshGivesTheSeedSnapshot() {
        val snap = login()
        assertEquals(listOf("7", "camille@example.com", "Camille Laurent", "member", "free"),
            snap.user.let { listOf(it.id, it.email, it.displayName, it.role, it.planCode) })
        // Profile ids are strings, and a profile that exists only as data carries a data: prefix.
        assertEquals(listOf("11", "13", "12", "data:32"), snap.profiles.map { it.id })
        assertEquals(2, snap.leakCount)
        assertEquals(3, snap.leakAlerts.size)
        // On the free seed plan, the phone is locked and the privacy number is empty.
        assertEquals(listOf(true, ""), listOf(snap.phone.locked, snap.phone.privacyNumber))
        assertEquals(listOf("free", "", ""), snap.promo.let { listOf(it.planCode, it.giftPlanCode, it.planExpiresAt) })
        assertTrue(snap.update.available)
        assertEquals(20800, snap.update.versionCode)
        // The APK URL is expected under the server base URL, so it follows whatever address the
        // server was given.
        assertEquals(server.baseUrl + "/downloads/companion-android-2.8.0.apk", snap.update.apkUrl)
    }

    @Test
    fun aRefusedLoginShowsTheServerDetailAndStoresNoSession() {
        val e = failure { repo.login("camille@example.com", "mauvais") }
        assertEquals(401, e.status)
        assertEquals("Email ou mot de passe incorrect.", e.message)
        // A refused login must leave no stored session behind.
        assertFalse(runBlocking { repo.hasStoredSession() })
    }

    @Test
    fun profilesJoinCapsulesToShieldsAndDataByDomain() {
        server.setPlan("plus") // phone shields come with a paid plan
        login()
        // Adds a capsule with no incidents and no data profile, to test both ordering and a
        // profile with a single shield.
        runBlocking { repo.createCapsule("Atelier", "atelier.example") }
        val byId = refresh().profiles.associateBy { it.id }
        // Capsule-backed first, more incidents first, then title: Atelier (0) before Voyages Azur (0).
        assertEquals(listOf("11", "13", "14", "12", "data:32"), byId.keys.toList())

        val lumen = byId.getValue("11")
        assertEquals(listOf(ShieldType.EMAIL, ShieldType.IDENTITY, ShieldType.PHONE), lumen.shields.map { it.type })
        assertEquals("Léa Moreau", lumen.shields[1].value)
        val privacy = lumen.shields[2]
        // The privacy-mode phone shield is not rotatable, while the trace-mode one on profile 12
        // is both rotatable and killable.
        assertEquals(listOf("+33700112233", "privacy", "false"), listOf(privacy.value, privacy.mode, "${privacy.rotatable}"))
        // The label is singular or plural by count: two incidents here, one on profile 13.
        assertEquals("2 incidents", lumen.riskLabel)
        assertEquals("02/03/2026", lumen.lastUsed)

        val azur = byId.getValue("12")
        assertEquals("Hugo Girard", azur.shields.first { it.type == ShieldType.IDENTITY }.value)
        assertEquals("Consigne / locker", azur.shields.first { it.type == ShieldType.ADDRESS }.value)
        assertEquals("locker", azur.addressStrategy)
        val trace = azur.shields.first { it.type == ShieldType.PHONE }
        assertTrue(trace.rotatable && trace.killable && trace.mode == "trace")
        // The data profile is recorded as www.azur-voyages.example: joined after normalizing.
        assertEquals("31", azur.dataProfileId)
        assertEquals("Exposition élevée · 55%", azur.riskLabel)
        assertEquals("20/02/2026", azur.lastUsed)

        val pixel = byId.getValue("13")
        assertFalse(pixel.active)
        assertEquals("1 incident", pixel.riskLabel)
        // An inactive profile's only shield is inactive too.
        assertFalse(pixel.shields.single().active)

        val atelier = byId.getValue("14")
        assertEquals(listOf(ShieldType.EMAIL), atelier.shields.map { it.type })
        // With no incident and no data profile, the label falls back to a default and the address
        // strategy falls back to unknown.
        assertEquals(listOf("Protection active", "unknown"), listOf(atelier.riskLabel, atelier.addressStrategy))

        val meteo = byId.getValue("data:32")
        assertTrue(meteo.observedOnly)
        // The data-only profile keeps the raw data profile id, takes its title from that profile,
        // and has no shields.
        assertEquals(listOf("Météo Locale", "32", "2 donnée(s) détectée(s) · 30%"), listOf(meteo.title, meteo.dataProfileId, meteo.riskLabel))
        assertTrue(meteo.shields.isEmpty())
    }

    @Test
    fun reviewSendsOnlyKnownStatesAndTheNewScoreShows() {
        login()
        // The unrecognised state for address must not reach the server; phone becomes protected.
        runBlocking { repo.reviewDataShield("31", mapOf("phone" to "protected", "address" to "bogus")) }
        val states = server.state().getJSONArray("data_profiles").getJSONObject(0).getJSONArray("categories")
        // Only phone changes here: the first two categories read protected, and address stays
        // unknown.
        assertEquals(listOf("protected", "protected", "unknown", "unknown"), (0 until 4).map { states.getJSONObject(it).getString("state") })
        // After the review, the refreshed label switches from an exposure label to a tracked-data
        // label at 30%.
        assertEquals("Données suivies · 30%", refresh().profiles.first { it.id == "12" }.riskLabel)
    }

    @Test
    fun leakCountIsTheNumberOfUnseenAlerts() {
        // This picks one of the two unseen alerts from the seed's three.
        val alert = login().leakAlerts.first { it.breachName == "Lumen 2026" }
        assertFalse(alert.seen)
        runBlocking { repo.markLeakSeen(alert) }
        val after = refresh()
        // leakCount counts only unseen alerts: it goes from 2 to 1, while the alert list keeps all
        // 3.
        assertEquals(1, after.leakCount)
        assertTrue(after.leakAlerts.first { it.id == alert.id }.seen)
        runBlocking { repo.markAllLeaksSeen() }
        val none = refresh()
        // After marking all alerts seen, the count is 0 and the list still holds 3.
        assertEquals(listOf(0, 3), listOf(none.leakCount, none.leakAlerts.size))
    }

    @Test
    fun theStoredSessionIsReusedUntilTheServerAnswers401() {
        login()
        // A new repository, as after an app restart, decrypts and sends the stored cookies.
        assertEquals("camille@example.com", runBlocking { RealRepository(context).restore() }.user.email)
        // From here on, the server answers the stored cookies with 401.
        server.expireSessions()
        assertEquals(401, failure { repo.refresh() }.status)
        // The 401 must also clear the stored session.
        assertFalse(runBlocking { repo.hasStoredSession() })
        // With no session left, the next refresh fails with the login-required message.
        assertEquals("Connexion requise", failure { repo.refresh() }.message)
    }

    @Test
    fun phoneCentreIsReadFromNestedObjectsAndFollowsThePlan() {
        server.setPlan("plus")
        val phone = login().phone
        // On the plus plan, the phone centre is available and unlocked, and its provider is ready.
        assertEquals(listOf(true, false, true), listOf(phone.available, phone.locked, phone.providerReady))
        assertEquals(listOf(1, 1, 2, 1, 15), listOf(phone.privacySites, phone.traceUsed, phone.traceLimit, phone.unread, phone.retentionMinutes))
        assertEquals(listOf("101", "102"), phone.inbox.map { it.id })
        // Inbox messages keep the server's order; the first one carries an OTP and is unread.
        assertEquals(listOf("482913", "false"), phone.inbox[0].let { listOf(it.otp, "${it.read}") })

        runBlocking { repo.rotatePrivacyNumber() }
        val rotated = refresh()
        val number = server.state().getJSONObject("phone").getJSONObject("privacy_number").getString("phone_number")
        // The new number is read from the server state; it must differ from the seed number and
        // match the snapshot.
        assertTrue(number != "+33700112233" && rotated.phone.privacyNumber == number)
        // The profile's phone shield must show the same number, so the rotation reaches both
        // places.
        assertEquals(number, rotated.profiles.first { it.id == "11" }.shields.first { it.type == ShieldType.PHONE }.value)

        server.setPlan("free")
        val locked = refresh().phone
        // Back on the free plan, the phone is locked and unavailable, requires plus, and hides the
        // number.
        assertEquals(listOf(true, false, "plus", ""), listOf(locked.locked, locked.available, locked.requiredPlan, locked.privacyNumber))
        // Activating on the free plan is refused with 403.
        assertEquals(403, failure { repo.activatePrivacyNumber() }.status)
    }

    @Test
    fun redeemingAGiftBelowThePaidPlanKeepsThePlanAndReturnsTheGift() {
        server.setPlan("pro")
        server.registerPromoCode("ETE", "plus", "2027-08-31T00:00:00Z")
        login()
        // The code is sent in lower case, yet it must match the code registered in upper case.
        val promo = runBlocking { repo.redeemPromo("ete") }
        // The paid plan ranks above the gift, so the plan stays pro while the gift plan and its
        // expiry are still returned.
        assertEquals(listOf("pro", "plus", "2027-08-31T00:00:00Z"), listOf(promo.planCode, promo.giftPlanCode, promo.planExpiresAt))
    }

    @Test
    fun checkPasswordFindsLeakedPasswordsAndRefusesAnEmptyOne() {
        login()
        // A known weak password is reported as compromised, with the count taken from the server.
        val leaked = runBlocking { repo.checkPassword("azerty") }
        assertEquals(listOf(true, 456389), listOf(leaked.compromised, leaked.count))
        val clean = runBlocking { repo.checkPassword("Un-Secret-Jamais-Vu-2026") }
        assertEquals(listOf(false, 0), listOf(clean.compromised, clean.count))
        // An empty password is refused with status 400.
        assertEquals(400, failure { repo.checkPassword("") }.status)
    }
}
