/*
 * Runs EngineService through Robolectric's service controller against a mock catalogue. It checks
 * the foreground notification, a single loop despite repeated starts, and the running flag cleared
 * on destroy. It also checks a status text that counts sleeping installed apps and matches the
 * notification.
 */
package fr.pelneren.enginebyblocmoteur.service

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import fr.pelneren.enginebyblocmoteur.TestDevice
import fr.pelneren.enginebyblocmoteur.TestDevice.addUsageStats
import fr.pelneren.enginebyblocmoteur.TestDevice.install
import fr.pelneren.enginebyblocmoteur.TestDevice.serveCatalogue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EngineServiceTest {
    private fun notificationText(notification: Notification) =
        notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun runsInForegroundWithOneLoopAndStopsOnDestroy() {
        val server = serveCatalogue("com.awake")
        install("com.awake")
        addUsageStats("com.awake")
        // startCommand calls onStartCommand, which posts the foreground notification before any
        // refresh.
        val controller = Robolectric.buildService(EngineService::class.java).create().startCommand(0, 1)
        val service = controller.get()

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("engine_service_channel_v2", notification.channelId)
        // The title comes from the app_name string.
        assertEquals("Engine", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(EngineService.isServiceRunning.value)

        // The first pass has fetched the catalogue exactly once.
        TestDevice.waitFor { EngineService.globalStatus.value.contains("OK") && server.requestCount == 1 }
        // Started again while running: still one loop, so no second refresh before the minute is up.
        controller.startCommand(0, 2)
        // About 200 ms of main-looper work: a second loop would refresh at once and raise the
        // request count.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(1, server.requestCount)

        controller.destroy()
        // onDestroy cleared the shared flag.
        assertFalse(EngineService.isServiceRunning.value)
        server.shutdown()
    }

    @Test
    fun statusCountsSleepingInstalledApps() {
        val server = serveCatalogue("com.awake", "com.asleep", "com.absent")
        install("com.awake")
        install("com.asleep")
        addUsageStats("com.awake")
        // Traced: com.awake is running, com.asleep is installed but idle, and com.absent is not
        // installed, so one app is sleeping.
        val controller = Robolectric.buildService(EngineService::class.java).create().startCommand(0, 1)

        // Waiting on "1" works because the start-up text holds no digit.
        TestDevice.waitFor { EngineService.globalStatus.value.contains("1") }
        val status = EngineService.globalStatus.value
        assertFalse(status.contains("OK"))
        // single() holds because the loop reuses the foreground notification's ID.
        val notification = shadowOf(controller.get().getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(status, notificationText(notification))
        controller.destroy()
        server.shutdown()
    }
}
