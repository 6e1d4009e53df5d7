/*
 * Fixed set of kinds that a ShieldItem can be tagged with.
 */
package eu.belletro.companion.model

enum class ShieldType {
    EMAIL,
    IDENTITY,
    ADDRESS,
    PHONE,
    BIRTHDATE,
    PAYMENT
}
