/*
 * Holds optional flight, battery cycle and battery life counts.
 */
package au.com.welvetro.mccsync

data class Maintenance(val flights: Int?, val batteryCycles: Int?, val batteryLifePct: Int?)
