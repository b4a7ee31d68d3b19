package fr.pelneren.enginebyblocmoteur

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import fr.pelneren.enginebyblocmoteur.service.EngineService

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            App()
        }
    }

    /**
     * A service started this way must call startForeground soon after, or the system stops the
     * app.
     */
    fun controlService(enabled: Boolean) {
        val intent = Intent(this, EngineService::class.java)
        if (enabled) {
            startForegroundService(intent)
        } else {
            stopService(intent)
        }
    }
}
