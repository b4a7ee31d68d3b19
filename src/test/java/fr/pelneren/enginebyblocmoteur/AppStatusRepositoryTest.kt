/*
 * Checks the repository's refresh against a mock catalogue server and Robolectric device state:
 * entries keep catalogue order, installation and activity are read per package, and a failed fetch
 * leaves the previous list in place.
 */
package fr.pelneren.enginebyblocmoteur

import fr.pelneren.enginebyblocmoteur.TestDevice.addUsageStats
import fr.pelneren.enginebyblocmoteur.TestDevice.install
import fr.pelneren.enginebyblocmoteur.TestDevice.serveCatalogue
import fr.pelneren.enginebyblocmoteur.TestDevice.setProcesses
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStatusRepositoryTest {
    /**
     * A getter, so each use reads the application that is current for this test.
     */
    private val repository get() = EngineApplication.instance.repository

    @Test
    fun refreshReadsCatalogueAndTellsInstalledAndRunningApps() {
        val server = serveCatalogue("com.usage", "com.process", "com.asleep", "com.earlier", "com.absent")
        listOf("com.usage", "com.process", "com.asleep", "com.earlier").forEach { install(it) }
        addUsageStats("com.usage")
        // Used an hour ago: the daily bucket still holds it, but it is not running now.
        addUsageStats("com.earlier", System.currentTimeMillis() - 3_600_000)
        addUsageStats("com.absent")
        setProcesses("com.process", "com.absent")

        // runBlocking waits for the whole refresh, network fetch included, before the flow is
        // read.
        runBlocking { repository.refreshStatuses() }

        val statuses = repository.appStatuses.value
        assertEquals(listOf("com.usage", "com.process", "com.asleep", "com.earlier", "com.absent"), statuses.map { it.appInfo.packageName })
        assertEquals(listOf(true, true, true, true, false), statuses.map { it.isInstalled })
        // An absent app is never running, even when its name is in the stats or the processes.
        assertEquals(listOf(true, true, false, false, false), statuses.map { it.isRunning })
        // One refresh gives all entries the same check time, in HH:mm:ss form.
        assertEquals(1, statuses.map { it.lastCheck }.distinct().size)
        assertTrue(statuses[0].lastCheck.matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        server.shutdown()
    }

    @Test
    fun failingServerKeepsTheListAlreadyShown() {
        val server = serveCatalogue("com.one")
        runBlocking { repository.refreshStatuses() }
        val shown = repository.appStatuses.value
        server.shutdown()

        val failing = MockWebServer()
        failing.enqueue(MockResponse().setResponseCode(500))
        // NetworkClient reads this property on each use, so the next refresh fetches from the
        // failing server.
        System.setProperty("engine.updates.url", failing.url("/").toString())
        // Returning normally shows that a 500 does not throw out of refreshStatuses.
        runBlocking { repository.refreshStatuses() }
        // A size of one keeps the next assertion from passing on two empty lists.
        assertEquals(1, shown.size)
        assertEquals(shown, repository.appStatuses.value)
        failing.shutdown()
    }
}
