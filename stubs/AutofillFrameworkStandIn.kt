// Stand-in for the Android autofill framework's part, for tests and examples only: builds the
// AssistStructure a form gives, sends it to an AutofillService in a FillRequest and waits for the
// FillResponse (the service answers from its own thread). Uses hidden sdk-35 members (public in android-all).
package stubs

import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Context
import android.os.CancellationSignal
import android.os.IBinder
import android.os.ICancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.autofill.AutofillId
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

object AutofillFrameworkStandIn {
    /** One input of a form: html = attributes of a web <input>, hints = a native view's autofill hints. */
    class Input(
        val html: Map<String, String> = emptyMap(),
        val hints: List<String> = emptyList(),
        val inputType: Int = InputType.TYPE_CLASS_TEXT,
        val focused: Boolean = false,
    )

    /** ids: one per input, in order. */
    class Form(val structure: AssistStructure, val ids: List<AutofillId>, val focused: AutofillId)

    fun web(vararg attributes: Pair<String, String>, inputType: Int = InputType.TYPE_CLASS_TEXT, focused: Boolean = false) =
        Input(html = mapOf(*attributes), inputType = inputType, focused = focused)

    /** One window of activity appPackage/.Main; webDomain set on its root as a browser does. */
    fun form(appPackage: String, webDomain: String?, vararg inputs: Input): Form {
        val structure = AssistStructure()
        structure.setActivityComponent(ComponentName(appPackage, "$appPackage.Main"))
        val root = AssistStructure.ViewNodeBuilder()
        root.setAutofillId(AutofillId(1))
        if (webDomain != null) root.setWebDomain(webDomain)
        root.setChildCount(inputs.size)
        val ids = inputs.mapIndexed { i, input ->
            val id = AutofillId(i + 2)
            root.newChild(i).apply {
                setAutofillId(id)
                setAutofillType(View.AUTOFILL_TYPE_TEXT)
                setInputType(input.inputType)
                setFocused(input.focused)
                if (input.hints.isNotEmpty()) setAutofillHints(input.hints.toTypedArray())
                if (input.html.isNotEmpty()) {
                    setHtmlInfo(newHtmlInfoBuilder("input").apply { input.html.forEach { (k, v) -> addAttribute(k, v) } }.build())
                }
            }
            id
        }
        // WindowNode has no usable constructor outside a real window: allocate it and set its root.
        val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = unsafeField.get(null)
        val window = unsafe.javaClass.getMethod("allocateInstance", Class::class.java)
            .invoke(unsafe, AssistStructure.WindowNode::class.java) as AssistStructure.WindowNode
        /**
         * Only the root is set on this window, so its title, bounds and display fields keep their
         * defaults, unlike a window node from a real window.
         */
        AssistStructure.WindowNode::class.java.getDeclaredField("mRoot").apply { isAccessible = true }.set(window, root.viewNode)
        @Suppress("UNCHECKED_CAST")
        val windows = AssistStructure::class.java.getDeclaredField("mWindowNodes").apply { isAccessible = true }
            .get(structure) as MutableList<AssistStructure.WindowNode>
        windows.add(window)
        val focused = ids.getOrNull(inputs.indexOfFirst { it.focused }) ?: ids.firstOrNull() ?: AutofillId(1)
        return Form(structure, ids, focused)
    }

    /** Sends the form as the framework does and returns what the service handed to FillCallback. */
    fun send(service: AutofillService, form: Form, timeoutSeconds: Long = 30): FillResponse? {
        val answer = CompletableFuture<FillResponse?>()
        val callback = FillCallback(object : IFillCallback {
            override fun onCancellable(cancellation: ICancellationSignal?) {}
            override fun onSuccess(response: FillResponse?) { answer.complete(response) }
            override fun onFailure(requestId: Int, message: CharSequence?) {
                answer.completeExceptionally(IllegalStateException("onFailure: $message"))
            }
            override fun asBinder(): IBinder? = null
        }, 1)
        // Nothing cancels the CancellationSignal, and onCancellable drops the signal the service
        // returns, so this request cannot be cancelled as the framework's can.
        val request = FillRequest(1, arrayListOf(FillContext(1, form.structure, form.focused)), emptyList(), null, 0, null, null)
        service.onFillRequest(request, CancellationSignal(), callback)
        // Blocks the caller, whereas the framework takes the answer asynchronously. A service that
        // never answers makes get throw TimeoutException, and onFailure surfaces as
        // ExecutionException.
        return answer.get(timeoutSeconds, TimeUnit.SECONDS)
    }

    /** Field id -> text value of one dataset. */
    fun values(dataset: Dataset): Map<AutofillId, String> {
        val ids = dataset.fieldIds.orEmpty()
        val values = dataset.fieldValues.orEmpty()
        return ids.indices.associate { ids[it] to values[it]?.textValue.toString() }
    }

    /** The text the framework would show for field i of the dataset: the presentation inflated, its texts joined. */
    fun presentationText(context: Context, dataset: Dataset, i: Int = 0): String {
        val views: RemoteViews = dataset.getFieldPresentation(i) ?: return ""
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView) texts.add(v.text.toString())
            if (v is ViewGroup) for (c in 0 until v.childCount) walk(v.getChildAt(c))
        }
        walk(views.apply(context, FrameLayout(context)))
        return texts.joinToString(" ")
    }
}
