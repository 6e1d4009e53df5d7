/*
 * Defines the bottom-bar tabs and their labels; each ordinal also indexes TabIcons.
 */
package eu.belletro.companion.ui

/**
 * The tabs of the navigation bar, in display order.
 */
enum class AppTab(val label: String) {
    HOME("Accueil"),
    CREATE("Protéger"),
    ACTIVITY("Activité"),
    ACCOUNT("Compte"),
}
