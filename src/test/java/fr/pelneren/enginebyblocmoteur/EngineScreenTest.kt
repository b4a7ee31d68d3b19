/*
 * Drives MainActivity's Compose screen under Robolectric, with device state set through
 * TestDevice. It covers the stopped start state, the settings cards and the intents they open, and
 * the switch that starts, stops and remembers the engine. It also covers the notification
 * permission request and the monitored app list with its wake and refresh actions. Each launch
 * goes through launch(), which records the scenario so closeActivities closes it after the test.
 * Texts that come from the service's flows are awaited with showsText or TestDevice.waitFor.
 */
package fr.pelneren.enginebyblocmoteur

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import fr.pelneren.enginebyblocmoteur.TestDevice.addUsageStats
import fr.pelneren.enginebyblocmoteur.TestDevice.app
import fr.pelneren.enginebyblocmoteur.TestDevice.grantAll
import fr.pelneren.enginebyblocmoteur.TestDevice.grantBatteryExemption
import fr.pelneren.enginebyblocmoteur.TestDevice.grantUsageAccess
import fr.pelneren.enginebyblocmoteur.TestDevice.install
import fr.pelneren.enginebyblocmoteur.TestDevice.serveCatalogue
import fr.pelneren.enginebyblocmoteur.service.EngineService
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

// Tall enough that every item of the screen's list is composed at once.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EngineScreenTest {
    // Effects resume on the test's main thread, as they do on the device's main thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    /** Waits for a text that the service's flows bring to the screen. */
    private fun showsText(text: String) {
        // Polls for up to five seconds; fetching nodes first avoids a failing assertion on a node
        // not yet composed.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).assertIsDisplayed()
    }

    @After
    fun closeActivities() = scenarios.forEach { it.close() }

    @Test
    fun startShowsEngineScreenWithStoppedEngine() {
        launch()
        compose.onNodeWithText("ENGINE").assertIsDisplayed()
        compose.onNodeWithText("Moteur arrêté").assertIsDisplayed()
        val manager = app.getSystemService(NotificationManager::class.java)
        // No service has started here, so the channel is created during app or activity start-up.
        assertNotNull(manager.getNotificationChannel("engine_service_channel_v2"))
    }

    @Test
    fun missingAccessShowsSettingsCardsUntilGrantedAndResumed() {
        val scenario = launch()
        compose.onNodeWithText("1. RÉGLAGES SYSTÈME REQUIS").assertExists()
        val expected = listOf(
            "CONFIGURER BATTERIE" to Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${app.packageName}")),
            "DÉBLOQUER" to Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}")),
            "ACTIVER" to Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
        )
        for ((button, intent) in expected) {
            // nextStartedActivity takes the oldest started intent off the queue, so each click is
            // matched with its own intent; the button text is the failure message.
            compose.onNodeWithText(button).performClick()
            val started = shadowOf(app).nextStartedActivity
            assertEquals(button, intent.action, started.action)
            assertEquals(button, intent.data, started.data)
        }
        compose.onNodeWithText("Veuillez résoudre les problèmes d'accès pour continuer.").assertIsDisplayed()
        // Until access is granted, the start control's text is not shown at all.
        compose.onNodeWithText("Démarrer le Moteur").assertDoesNotExist()

        grantUsageAccess()
        grantBatteryExemption()
        // Going through CREATED and back to RESUMED stands for returning from the settings app;
        // the cards must be gone after this resume.
        scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("1. RÉGLAGES SYSTÈME REQUIS").assertDoesNotExist()
        compose.onNodeWithText("Veuillez résoudre les problèmes d'accès pour continuer.").assertDoesNotExist()
        compose.onNodeWithText("Démarrer le Moteur").assertIsDisplayed()
    }

    @Test
    fun switchStartsAndStopsTheEngineWhoseStatusShowsOnTheCard() {
        val server = serveCatalogue()
        grantAll()
        val scenario = launch()
        // Clears services started at launch, so the next check sees only the one the switch
        // starts.
        shadowOf(app).clearStartedServices()
        // onNode fails if more than one node matches, so the screen must hold a single toggle.
        compose.onNode(isToggleable()).performClick()
        compose.waitForIdle()
        // The switch's state is stored under service_enabled.
        assertTrue(EngineApplication.instance.prefs.getBoolean("service_enabled", false))
        val started = shadowOf(app).nextStartedService
        assertEquals(EngineService::class.java.name, started.component?.className)

        // The host runs the started service, whose status then shows on the card.
        val service = Robolectric.buildService(EngineService::class.java, started).create().startCommand(0, 1)
        // The loop runs on the main dispatcher, so waitFor idles the main looper until the first
        // refresh is published.
        TestDevice.waitFor { EngineService.globalStatus.value.contains("OK") }
        showsText(EngineService.globalStatus.value)

        compose.onNode(isToggleable()).performClick()
        compose.waitForIdle()
        assertFalse(EngineApplication.instance.prefs.getBoolean("service_enabled", true))
        // Turning the switch off stops the service through the context, which the shadow records.
        assertEquals(EngineService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // Only onDestroy clears isServiceRunning; the stopped text is expected after it.
        service.destroy()
        showsText("Moteur arrêté")

        // Switched back on with no service running, so after the relaunch the switch can only be
        // on because of the stored preference.
        compose.onNode(isToggleable()).performClick()
        scenario.close()
        launch()
        compose.onNode(isToggleable()).assertIsOn()
        server.shutdown()
    }

    @Test
    fun switchWithoutNotificationPermissionAsksForIt() {
        // Usage access and battery exemption are granted but notifications are not, so the switch
        // is usable yet still off.
        grantUsageAccess()
        grantBatteryExemption()
        val scenario = launch()
        compose.onNode(isToggleable()).assertIsOff().performClick()
        compose.onNodeWithText("Autorisation de Notification").assertIsDisplayed()
        compose.onNodeWithText("Applications surveillées").assertDoesNotExist()
        scenario.onActivity {
            assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions.single())
        }
    }

    @Test
    fun monitoredAppsAreListedRefreshedAndWokenUp() {
        val server = serveCatalogue("com.awake", "com.asleep", "com.absent")
        install("com.awake")
        install("com.asleep")
        addUsageStats("com.awake")
        grantAll()
        // Starts with the switch stored as on, so the list of monitored apps shows from launch.
        EngineApplication.instance.prefs.edit().putBoolean("service_enabled", true).apply()
        launch()
        // Waits for the repository to hold one status per catalogue entry, absent ones included.
        compose.waitUntil(10_000) { EngineApplication.instance.repository.appStatuses.value.size == 3 }

        compose.onNodeWithText("Applications surveillées").assertIsDisplayed()
        // Traced: com.awake is installed with fresh usage stats, com.asleep is installed without
        // them, and com.absent is not installed, so one app is awake out of three.
        compose.onNodeWithText("1 réveillées sur 3").assertIsDisplayed()
        val expected = listOf(
            Triple("com.awake", "Réveillée (Activité OK)", "INSTALLÉ"),
            Triple("com.asleep", "Endormie (Processus tué)", "INSTALLÉ"),
            Triple("com.absent", "Non installée", "ABSENT"),
        )
        for ((pkg, state, badge) in expected) {
            // The state and check-time texts sit beside the app's name; the badge sits one level
            // deeper, inside a sibling of the name.
            compose.onNode(hasText(state) and hasAnySibling(hasText("App $pkg"))).assertExists()
            compose.onNode(hasText(badge) and hasParent(hasAnySibling(hasText("App $pkg")))).assertExists()
            compose.onNode(hasText("Vérif : ", substring = true) and hasAnySibling(hasText("App $pkg"))).assertExists()
        }
        // The action button of an absent app is disabled.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("App com.absent"))).assertIsNotEnabled()

        compose.onNode(hasClickAction() and hasAnySibling(hasText("App com.asleep"))).performClick()
        // The wake action is a broadcast aimed at the app's package alone.
        val wake = shadowOf(app).broadcastIntents.last()
        assertEquals("fr.pelneren.ACTION_WAKE_UP", wake.action)
        assertEquals("com.asleep", wake.`package`)

        val before = server.requestCount
        // The plain refresh control is the clickable beside the heading that is not the force
        // button, which also sits beside it.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("Applications surveillées")) and !hasText("FORCER RAFRAÎCHISSEMENT")).performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Statuts actualisés" }
        compose.onNodeWithText("FORCER RAFRAÎCHISSEMENT").performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Rafraîchissement forcé" }
        // Each action fetched the catalogue at least once; other refreshes may add requests, hence
        // the lower bound.
        assertTrue(server.requestCount >= before + 2)
        server.shutdown()
    }
}
