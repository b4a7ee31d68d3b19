/*
 * Keeps a foreground loop that refreshes the repository's app statuses every minute, turns them
 * into a one-line status and publishes it to a shared flow and to the ongoing notification.
 * onStartCommand starts the loop only when none is active. onDestroy cancels it and clears the
 * running flag, which lives in the companion so screens read it without binding.
 */
package fr.pelneren.enginebyblocmoteur.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import fr.pelneren.enginebyblocmoteur.EngineApplication
import fr.pelneren.enginebyblocmoteur.R
import fr.pelneren.enginebyblocmoteur.data.AppStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service that refreshes the monitored apps once a minute and publishes a short status.
 */
class EngineService : Service() {
    /**
     * SupervisorJob keeps a failing child from cancelling the scope; cancelling the scope in
     * onDestroy stops the loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var monitoringJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification is posted before the loop runs, with the last published status, which
        // is the start-up text on a first start.
        startForeground(NOTIFICATION_ID, buildNotification(_globalStatus.value))
        _isServiceRunning.value = true
        // Started again while running: the loop already in place goes on alone.
        if (monitoringJob?.isActive != true) {
            monitoringJob = scope.launch {
                val repository = EngineApplication.instance.repository
                while (isActive) {
                    repository.refreshStatuses()
                    val status = statusOf(repository.appStatuses.value)
                    _globalStatus.value = status
                    // Same ID as the foreground notification, so this replaces its text rather
                    // than adding a second notification.
                    getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification(status))
                    delay(CHECK_INTERVAL_MS)
                }
            }
        }
        // The system may recreate the service after killing it, which calls this method again and
        // restarts the loop.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        _isServiceRunning.value = false
        super.onDestroy()
    }

    private fun buildNotification(status: String): Notification =
        Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(status)
            .setOngoing(true)
            .build()

    companion object {
        private const val CHANNEL_ID = "engine_service_channel_v2"
        private const val NOTIFICATION_ID = 1
        private const val CHECK_INTERVAL_MS = 60_000L

        // Companion state is shared by every instance and keeps its last value after the service
        // is destroyed.
        private val _globalStatus = MutableStateFlow("Démarrage du moteur…")
        val globalStatus: StateFlow<String> = _globalStatus.asStateFlow()

        private val _isServiceRunning = MutableStateFlow(false)
        val isServiceRunning: StateFlow<Boolean> = _isServiceRunning.asStateFlow()

        /** "OK" when every installed app is awake, otherwise how many of them sleep. */
        private fun statusOf(statuses: List<AppStatus>): String {
            // Absent apps never count. Example: awake installed and running, asleep installed but
            // not running, absent not installed gives 1, so "1 app(s) endormie(s)"; an empty list
            // gives the OK text.
            val sleeping = statuses.count { it.isInstalled && !it.isRunning }
            return if (sleeping == 0) "Moteur actif : OK" else "$sleeping app(s) endormie(s)"
        }
    }
}
