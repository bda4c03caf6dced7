/*
 * Closed set of destinations that the activity's when must cover.
 */
package com.midalio.iptv

sealed class Screen {
    data object Home : Screen()
    data object Settings : Screen()
    data object Radio : Screen()
}
