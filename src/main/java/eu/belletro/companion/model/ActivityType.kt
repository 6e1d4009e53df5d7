/*
 * Six constants that classify each FirewallActivity entry through its type field.
 */
package eu.belletro.companion.model

enum class ActivityType { SAFE, ROTATION, KILL, COPY, INFO, ALERT }
