/*
 * Fabric entry point for common startup. It runs the shared init first. Then, on a dedicated
 * server only, it registers both server-to-client payload types with their codecs so the server
 * can encode and send them.
 */
package com.example.cobblemonsidemod

import net.fabricmc.api.ModInitializer

class ArreglandoCobblemonFabric : ModInitializer {
	override fun onInitialize() {
		ArreglandoCobblemon.init()
		
		// Register S2C payload types only on the dedicated server
		if (net.fabricmc.loader.api.FabricLoader.getInstance().environmentType == net.fabricmc.api.EnvType.SERVER) {
			ArreglandoCobblemon.LOGGER.info("ArreglandoCobblemonFabric: Registering S2C payloads for dedicated server.")
			// A client environment skips this step because ArreglandoCobblemonClient.init passes
			// these same TYPE and CODEC pairs to registerReceiver.
			dev.architectury.networking.NetworkManager.registerS2CPayloadType(
				com.example.cobblemonsidemod.network.packet.ClientboundEvolutionPromptPacket.TYPE,
				com.example.cobblemonsidemod.network.packet.ClientboundEvolutionPromptPacket.CODEC
			)
			dev.architectury.networking.NetworkManager.registerS2CPayloadType(
				com.example.cobblemonsidemod.network.packet.ClientboundMoveSelectionPacket.TYPE,
				com.example.cobblemonsidemod.network.packet.ClientboundMoveSelectionPacket.CODEC
			)
		}
	}
}
