/*
 * Hands a message's otp to copyText and then calls vibrate. When the otp is empty or whitespace,
 * neither call is made.
 */
package eu.belletro.companion.ui

import android.content.Context
import eu.belletro.companion.model.PhoneMessage

internal class PhoneMessageCopyOtpAction(
    private val message: PhoneMessage,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        if (message.otp.isNotBlank()) {
            copyText(context, message.otp)
            vibrate(context)
        }
    }
}
