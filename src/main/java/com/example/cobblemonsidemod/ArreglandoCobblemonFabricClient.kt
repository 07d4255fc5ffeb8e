/*
 * Fabric client entry point: sets up the client packet receivers first, then registers the client
 * event handler.
 */
package com.example.cobblemonsidemod

import com.example.cobblemonsidemod.client.ArreglandoCobblemonClient
import com.example.cobblemonsidemod.client.CobblemonClientEventHandler
import net.fabricmc.api.ClientModInitializer

class ArreglandoCobblemonFabricClient : ClientModInitializer {
	override fun onInitializeClient() {
		ArreglandoCobblemonClient.init()
		CobblemonClientEventHandler.register()
	}
}
