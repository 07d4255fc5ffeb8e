/*
 * Client event registration that only logs a message; it attaches no listeners.
 */
package com.example.cobblemonsidemod.client

import com.example.cobblemonsidemod.ArreglandoCobblemon

object CobblemonClientEventHandler {
    fun register() {
        ArreglandoCobblemon.LOGGER.info("[CLIENT] Cobblemon client events handler registered (placeholder)")
    }
}
