/*
 * Sets up the shared side of the mod. It exposes the mod id and shared logger, then registers
 * networking before the Cobblemon event handler.
 */
package com.example.cobblemonsidemod

import com.example.cobblemonsidemod.events.CobblemonEventHandler
import com.example.cobblemonsidemod.network.NetworkHandler
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object ArreglandoCobblemon {
    const val MOD_ID = "arreglandocobblemon"
    val LOGGER: Logger = LoggerFactory.getLogger(MOD_ID)

    fun init() {
        LOGGER.info("Initializing ArreglandoCobblemon common")
        NetworkHandler.register()
        CobblemonEventHandler.register()
    }
}
