/*
 * Pairs an app entry with install and running flags and the last check time.
 */
package fr.pelneren.enginebyblocmoteur.data

data class AppStatus(
    val appInfo: AppInfo,
    val isInstalled: Boolean,
    val isRunning: Boolean = false,
    val lastCheck: String = "--:--"
)
