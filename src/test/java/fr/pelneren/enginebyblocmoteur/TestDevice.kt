/*
 * Sets the state the app reads through Robolectric's shadows: a mock update server, usage stats,
 * battery exemption, notification permission, installed packages and running processes. waitFor
 * drives the main looper until work from other threads has come back.
 */
package fr.pelneren.enginebyblocmoteur

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

/** Device state and the update server's catalogue, set through Robolectric's shadows. */
object TestDevice {
    /**
     * Read on each use, so it gives the current test's application.
     */
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Serves `{"apps": [...]}` for the given package names (the name shown is "App <package>"). */
    fun serveCatalogue(vararg packages: String): MockWebServer {
        // Example: serveCatalogue("com.a") serves {"apps":[{"name":"App com.a",...}]}; with no
        // packages the body is {"apps":[]}.
        val apps = packages.joinToString(",") {
            """{"name":"App $it","version":"1.0","description":"d","packageName":"$it","download":"https://example.invalid/$it.apk"}"""
        }
        val server = MockWebServer()
        // Only /updates.json is answered; any other path gets a 404, so a wrong base URL makes the
        // fetch fail.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/updates.json") MockResponse().setBody("""{"apps":[$apps]}""") else MockResponse().setResponseCode(404)
        }
        server.start()
        // Each call repoints the client, so the server started last receives the refreshes that
        // follow.
        System.setProperty("engine.updates.url", server.url("/").toString())
        return server
    }

    /**
     * Stats for the app's own package stand for usage access being granted.
     */
    fun grantUsageAccess() = addUsageStats(app.packageName)

    /** Usage stats for a package, in a daily bucket: usage access, and the package active when lately used. */
    fun addUsageStats(packageName: String, lastTimeUsed: Long = System.currentTimeMillis()) {
        val usm = app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // The bucket's range covers all practical times, so the entry falls inside any query
        // window.
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
            UsageStatsBuilder.newBuilder().setPackageName(packageName).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE - 1)
                .setLastTimeUsed(lastTimeUsed).build())
    }

    fun grantBatteryExemption() =
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)

    fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    fun grantAll() {
        grantUsageAccess()
        grantBatteryExemption()
        grantNotifications()
    }

    fun install(packageName: String) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            // Both infos carry the name, so the package manager lists the package as installed.
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        })

    /**
     * Replaces the process list; each entry gets pid 1 and no package list.
     */
    fun setProcesses(vararg names: String) =
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .setProcesses(names.map { ActivityManager.RunningAppProcessInfo(it, 1, null) })

    /** Runs the main looper until the condition holds, for work that comes back from other threads. */
    fun waitFor(condition: () -> Boolean) {
        // Up to 1000 rounds of idling plus a 10 ms sleep, about 10 s; then a last check throws
        // IllegalStateException if the condition still fails.
        repeat(1000) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        check(condition()) { "condition not met in 10 s" }
    }
}
