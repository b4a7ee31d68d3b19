package fr.pelneren.enginebyblocmoteur.data

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppStatusRepository(private val context: Context) {
    private val _appStatuses = MutableStateFlow<List<AppStatus>>(emptyList())
    val appStatuses: StateFlow<List<AppStatus>> = _appStatuses

    /**
     * Any failure is only logged and keeps the previous list; callers never see an exception,
     * except the cancellation of their own coroutine, which is passed on.
     */
    suspend fun refreshStatuses() {
        try {
            val response = NetworkClient.api.getUpdates()
            val pm = context.packageManager
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            // One timestamp is shared by every entry of the same refresh.
            val currentTime = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

            val updatedApps = response.apps.map { appInfo ->
                val isInstalled = isPackageInstalled(appInfo.packageName, pm)
                // Uninstalled packages are always reported as not running.
                val isRunning = if (isInstalled) isAppRunning(appInfo.packageName, usm, am) else false
                AppStatus(appInfo, isInstalled, isRunning, currentTime)
            }

            // The whole list is replaced at once, so collectors never see a partial refresh.
            _appStatuses.value = updatedApps
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A failure at any step skips the steps after it, silently.
     */
    fun wakeUpApp(packageName: String) {
        try {
            val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
            launchIntent?.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                addFlags(Intent.FLAG_FROM_BACKGROUND)
            }
            launchIntent?.let { context.startActivity(it) }
            
            // Interroge le provider de l'app pour réveiller son processus
            context.contentResolver.getType(Uri.parse("content://$packageName.pelneren.provider"))

            // Envoie aussi un broadcast de réveil ciblé sur l'app
            val broadcastIntent = Intent("fr.pelneren.ACTION_WAKE_UP").apply { `package` = packageName }
            // Setting the package limits delivery to that one app.
            context.sendBroadcast(broadcastIntent)
        } catch (e: Exception) {}
    }

    private fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            // Only a missing package means false; other exceptions abort the whole refresh.
            false
        }
    }

    private fun isAppRunning(packageName: String, usm: UsageStatsManager, am: ActivityManager): Boolean {
        // Vérifie les stats sur les 5 dernières minutes
        val time = System.currentTimeMillis()
        // The window is 1000 × 60 × 5 = 300000 ms, five minutes. Daily buckets overlap it, so an
        // entry for the package counts as running only when it was last used inside the window.
        val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 60 * 5, time)
        
        if (stats != null) {
            for (usageStat in stats) {
                if (usageStat.packageName == packageName && usageStat.lastTimeUsed >= time - 1000 * 60 * 5) return true
            }
        }

        // Fallback sur RunningAppProcesses
        val processes = am.runningAppProcesses
        // A null process list counts as not running.
        return processes?.any { it.processName == packageName } == true
    }
}
