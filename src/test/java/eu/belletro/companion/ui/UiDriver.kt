/*
 * Drives MainActivity under Robolectric as a user would and checks both the screen and the
 * server's JSON state. UiCase gives each test its own UiDriver, can set a plan on the server, and
 * signs in. After each launch, back press or click, the driver calls settle(), which steps the
 * paused main looper until FirewallViewModel is neither busy nor bootstrapping. Screen reads merge
 * the Compose semantics trees of the activity window and every showing dialog. launch() must run
 * before activity or vm is used.
 */
package eu.belletro.companion.ui

import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import eu.belletro.companion.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import stubs.Host
import java.time.Duration

/**
 * A test against the stand-in through MainActivity, on a tall screen so the lists are composed whole.
 * The seed account is on the free plan; a paid [plan] is set on the stand-in before signing in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
abstract class UiCase(signIn: Boolean = true, plan: String? = null) {
    /**
     * Runs once per test instance. setPlan comes before login, so the first sync after sign-in
     * already sees the paid plan.
     */
    val ui = UiDriver().launch().also { driver -> plan?.let(driver.server::setPlan); if (signIn) driver.login() }

    @After
    fun stop() = ui.close()
}

/** Plays the user: reads the screen through its semantics tree, types and clicks, waits for the network. */
class UiDriver {
    val app = RuntimeEnvironment.getApplication()
    /**
     * Called for every driver, so each test gets an empty key store, a new server on its own port
     * and a base URL pointing to it.
     */
    val server = Host.start(app)
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Throws NullPointerException until launch() has run.
     */
    val activity: MainActivity get() = controller!!.get()
    /**
     * Looked up again on each access through the current activity's store, so after a relaunch
     * this returns the new activity's view model, not the one read before.
     */
    val vm: FirewallViewModel get() = ViewModelProvider(activity)[FirewallViewModel::class.java]

    init {
        // lifecycle keeps the first Application in a static factory; each Robolectric test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Frames only when the clock moves, so an endless progress animation cannot keep idle() spinning.
        ShadowChoreographer.setPaused(true)
    }

    /** Starts MainActivity, or restarts it with a new view model as a relaunch would. */
    fun launch(settle: Boolean = true) = apply {
        // The old activity is torn down first, so only one MainActivity is alive when setup()
        // creates, starts and resumes the new one.
        controller?.pause()?.stop()?.destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        if (settle) settle()
    }

    /**
     * Ends quiet: Compose's main dispatcher is static, and a dispatch left pending when Robolectric
     * drops the looper's messages would stall every later test.
     */
    fun close() {
        controller?.pause()?.stop()?.destroy()
        frames(10)
        server.stop()
    }

    fun back() = apply {
        // Goes through the dispatcher, so the screens' registered back handlers receive it as they
        // would a real back press.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
    }

    fun login(email: String = "camille@example.com", password: String = "Compagnon-2026") =
        type("Email", email).type("Mot de passe", password).click("Se connecter")

    fun frames(n: Int = 5) = apply {
        // Each step moves the paused clock by 20 ms and runs whatever became due, so the default n
        // = 5 advances 100 ms.
        repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    }

    /** Idles the main looper until the view model is neither busy nor bootstrapping (bounded). */
    fun settle() {
        // A wall-clock limit of 15 s. If the view model never goes idle, settle simply returns and
        // the test's own assertions then fail.
        val end = System.currentTimeMillis() + 15_000
        frames()
        while ((vm.busy || vm.bootstrapping) && System.currentTimeMillis() < end) {
            // Network work runs off the main thread, so sleeping gives it time to finish, and each
            // pass then runs one 20 ms frame to deliver the results.
            Thread.sleep(5)
            frames(1)
        }
        frames(10)
    }

    /**
     * ShadowDialog also keeps dialogs that were dismissed, so only those still showing are read.
     */
    private fun roots(): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    /**
     * Depth-first search for the first Compose root under a window. A decor view is never one
     * itself, and any later Compose view in the same window is ignored.
     */
    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    /**
     * Merged nodes put a clickable row's child texts on the row itself, which click, group and
     * control rely on.
     */
    private fun nodes(): List<SemanticsNode> =
        roots().mapNotNull(::composeRoot).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun textsOf(node: SemanticsNode): List<String> = node.config.let { c ->
        c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    /** Every text on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap(::textsOf)

    fun shows(text: String) = text in texts()

    fun showsPart(part: String) = texts().any { part in it }

    /** True when texts ending with these appear in this order. */
    fun inOrder(vararg ends: String) = texts().let { t -> ends.map { e -> t.indexOfFirst { it.endsWith(e) } } }
        .let { i -> -1 !in i && i == i.sorted() }

    /** The texts of the merged node holding text, e.g. a counter's value and label. */
    fun group(text: String): List<String> = textsOf(nodes().first { text in textsOf(it) })

    /** The control showing text, inside the smallest group that holds `within` and such a control. */
    private fun control(text: String, within: String?): SemanticsNode {
        val all = nodes()
        var scope = all
        if (within != null) {
            var node: SemanticsNode? = all.firstOrNull { within in textsOf(it) } ?: error("No \"$within\" in ${texts()}")
            // Climbs one parent at a time until some descendant is a clickable node showing text.
            // The chosen control is then the one nearest to within, not the first one on screen.
            while (node != null && node.below().none { it.isControl(text) }) node = node.parent
            // If no ancestor holds such a control, node ends as null and !! throws here.
            scope = node!!.below()
        }
        return scope.firstOrNull { it.isControl(text) } ?: error("No control \"$text\" in ${all.map(::textsOf)}")
    }

    private fun SemanticsNode.below(): List<SemanticsNode> = children.flatMap { listOf(it) + it.below() }

    private fun SemanticsNode.isControl(text: String) = text in textsOf(this) && config.getOrNull(SemanticsActions.OnClick) != null

    /** Clicks as a user would (an enabled control), then waits for the network. */
    fun click(text: String, within: String? = null) = apply {
        val node = control(text, within)
        // Disabled is set only on disabled nodes, so null means the control is enabled.
        assertTrue("$text is disabled", node.config.getOrNull(SemanticsProperties.Disabled) == null)
        // Calls the click action directly, with no touch dispatch, then settles so any request it
        // starts can finish.
        node.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    fun type(label: String, value: String) = apply {
        // Takes the first node that has both the label text and a SetText action. The value
        // replaces the whole field content.
        nodes().first { label in textsOf(it) && it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        frames()
    }

    fun tab(tab: AppTab) = click(tab.label)

    fun clipboard() = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    /** The stand-in's state at a dotted path, e.g. "phone.inbox". */
    fun rows(path: String): List<JSONObject> {
        var node: Any = server.state()
        // Each dot-separated segment steps into a JSON object: "phone.inbox" goes state → phone →
        // inbox, and the last step must reach an array of objects. A missing key makes get throw
        // JSONException.
        path.split('.').forEach { node = (node as JSONObject).get(it) }
        return (node as JSONArray).let { a -> (0 until a.length()).map(a::getJSONObject) }
    }

    /**
     * Compares as strings, so 101 and "101" match. single throws when no row or more than one row
     * matches.
     */
    fun row(path: String, id: Any, key: String = "id") = rows(path).single { it.opt(key).toString() == id.toString() }

    fun account(): JSONObject = server.state().getJSONObject("account")
}
