/*
 * Builds an evolution confirmation screen from a prompt packet and hands it over directly, with
 * none of the logging or exception handling in handleEvolutionPrompt.
 */
package com.example.cobblemonsidemod.client

import com.example.cobblemonsidemod.client.gui.EvolutionConfirmationScreen
import com.example.cobblemonsidemod.network.packet.ClientboundEvolutionPromptPacket
import net.minecraft.class_310

object ClientEvolutionScreen {
    fun open(packet: ClientboundEvolutionPromptPacket) {
        class_310.method_1551().method_1507(
            EvolutionConfirmationScreen(packet.pokemonId, packet.pokemonName, packet.evolutionName)
        )
    }
}
