/*
 * One entry of the fetched app list, decodable through kotlinx.serialization.
 */
package fr.pelneren.enginebyblocmoteur.data

import kotlinx.serialization.Serializable

@Serializable
data class AppInfo(
    val name: String,
    val version: String,
    val description: String,
    val packageName: String,
    val download: String
)
