package fr.pelneren.enginebyblocmoteur.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.http.GET

/**
 * The update server's catalogue: `{"apps": [AppInfo, ...]}`.
 */
@Serializable
data class UpdatesResponse(val apps: List<AppInfo>)

interface UpdateApi {
    @GET("updates.json")
    suspend fun getUpdates(): UpdatesResponse
}

/**
 * The base URL is read from the system property "engine.updates.url" each time api is used,
 * http://localhost:8080/ when it is not set.
 */
object NetworkClient {
    val api: UpdateApi
        get() = Retrofit.Builder()
            .baseUrl(System.getProperty("engine.updates.url", "http://localhost:8080/"))
            .addConverterFactory(Json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(UpdateApi::class.java)
}
