/*
 * Hands the bound message's otp to copyText and then calls vibrate.
 */
package eu.belletro.companion.ui

import android.content.Context

import eu.belletro.companion.model.PhoneMessage

private class ActivityScreenCopyOtp(
    private val message: PhoneMessage,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // A blank or empty otp skips both the copy and the vibration.
        if (message.otp.isNotBlank()) {
            copyText(context, message.otp)
            vibrate(context)
        }
    }
}
