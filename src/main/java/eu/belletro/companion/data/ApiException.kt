package eu.belletro.companion.data

/**
 * A failed call: status is the HTTP code (401 for a missing session), message the text to show.
 */
class ApiException(val status: Int, message: String) : Exception(message)
