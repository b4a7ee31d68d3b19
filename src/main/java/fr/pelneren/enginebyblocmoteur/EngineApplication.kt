/*
 * Keeps one AppStatusRepository and one private SharedPreferences file for the whole process, and
 * registers a silent, low-importance notification channel. All of this is set up in onCreate
 * before the static instance is assigned, so instance must not be read before onCreate has run.
 */
package fr.pelneren.enginebyblocmoteur

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.SharedPreferences
import fr.pelneren.enginebyblocmoteur.data.AppStatusRepository

class EngineApplication : Application() {
    lateinit var repository: AppStatusRepository
        private set
    
    lateinit var prefs: SharedPreferences
        private set

    override fun onCreate() {
        super.onCreate()
        repository = AppStatusRepository(this)
        prefs = getSharedPreferences("engine_prefs", MODE_PRIVATE)
        createNotificationChannel()
        instance = this
    }

    private fun createNotificationChannel() {
        // Android keeps the settings of a channel once it has been created, so calling this on
        // every start with the same id does not change its sound, vibration or importance.
        val serviceChannel = NotificationChannel(
            "engine_service_channel_v2",
            "Engine Service (Silencieux)",
            NotificationManager.IMPORTANCE_LOW // Pas de vibration ni de son
        ).apply {
            description = "Surveillance discrète des applications Bloc Moteur"
            enableVibration(false)
            setSound(null, null)
        }

        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(serviceChannel)
    }

    companion object {
        lateinit var instance: EngineApplication
            private set
    }
}
