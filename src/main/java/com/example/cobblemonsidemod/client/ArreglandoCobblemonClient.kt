/*
 * Receives the two server-to-client packets and turns each into a screen. init registers one
 * receiver per packet type. Each receiver queues its handler through the packet context, so the
 * handler runs on the game thread instead of the network thread. Each handler reads the packet's
 * fields, builds the matching screen and passes it to method_1507 on the object from
 * class_310.method_1551(). It logs before and after that call. An exception thrown while building
 * or handing over the screen is logged with its stack trace and not rethrown.
 */
package com.example.cobblemonsidemod.client

import com.example.cobblemonsidemod.ArreglandoCobblemon
import com.example.cobblemonsidemod.client.gui.EvolutionConfirmationScreen
import com.example.cobblemonsidemod.client.gui.MoveSelectionScreen
import com.example.cobblemonsidemod.network.packet.ClientboundEvolutionPromptPacket
import com.example.cobblemonsidemod.network.packet.ClientboundMoveSelectionPacket
import net.minecraft.class_310

object ArreglandoCobblemonClient {
    /**
     * Expects to run on the game thread, as arranged by the queue call in init; calling it from
     * elsewhere skips that guarantee.
     */
    fun handleEvolutionPrompt(packet: ClientboundEvolutionPromptPacket) {
        ArreglandoCobblemon.LOGGER.info("Client received Evolution Prompt packet for ${packet.pokemonName} -> ${packet.evolutionName}")
        val pokemonId = packet.pokemonId
        val pokemonName = packet.pokemonName
        val evolutionName = packet.evolutionName

        ArreglandoCobblemon.LOGGER.info("Attempting to open EvolutionConfirmationScreen on main thread with pokemonId: $pokemonId, pokemonName: $pokemonName, evolutionName: $evolutionName")
        // Catching here keeps a failing constructor or screen call from escaping into the queued
        // task; the success log only runs if nothing threw.
        try {
            class_310.method_1551().method_1507(EvolutionConfirmationScreen(pokemonId, pokemonName, evolutionName))
            ArreglandoCobblemon.LOGGER.info("Successfully requested EvolutionConfirmationScreen to open.")
        } catch (e: Exception) {
            ArreglandoCobblemon.LOGGER.error("Error opening EvolutionConfirmationScreen", e)
        }
    }

    /**
     * Same flow as handleEvolutionPrompt, except the screen also receives the packet's current
     * move list along with the new move, so the player can pick which one to replace.
     */
    fun handleMoveSelection(packet: ClientboundMoveSelectionPacket) {
        ArreglandoCobblemon.LOGGER.info("Client received Move Selection packet for ${packet.newMove} (Pokemon: ${packet.pokemonSpecies})")
        val pokemonId = packet.pokemonId
        val pokemonSpecies = packet.pokemonSpecies
        val currentMoves = packet.currentMoves
        val newMove = packet.newMove

        ArreglandoCobblemon.LOGGER.info("Attempting to open MoveSelectionScreen on main thread with pokemonId: $pokemonId, pokemonSpecies: $pokemonSpecies, currentMoves: $currentMoves, newMove: $newMove")
        try {
            class_310.method_1551().method_1507(MoveSelectionScreen(pokemonId, pokemonSpecies, currentMoves, newMove))
            ArreglandoCobblemon.LOGGER.info("Successfully requested MoveSelectionScreen to open.")
        } catch (e: Exception) {
            ArreglandoCobblemon.LOGGER.error("Error opening MoveSelectionScreen", e)
        }
    }

    /**
     * Must run during client startup, before the server sends either packet, because each TYPE
     * needs a receiver registered here to be handled on this client.
     */
    fun init() {
        ArreglandoCobblemon.LOGGER.info("Initializing ArreglandoCobblemonClient")
        // Registramos el handler para el paquete de prompt de evolución
        dev.architectury.networking.NetworkManager.registerReceiver(
            dev.architectury.networking.NetworkManager.Side.S2C,
            com.example.cobblemonsidemod.network.packet.ClientboundEvolutionPromptPacket.TYPE,
            com.example.cobblemonsidemod.network.packet.ClientboundEvolutionPromptPacket.CODEC
        ) { packet, context ->
            context.queue { handleEvolutionPrompt(packet) }
        }

        // Registramos el handler para el paquete de selección de movimiento
        dev.architectury.networking.NetworkManager.registerReceiver(
            dev.architectury.networking.NetworkManager.Side.S2C,
            com.example.cobblemonsidemod.network.packet.ClientboundMoveSelectionPacket.TYPE,
            com.example.cobblemonsidemod.network.packet.ClientboundMoveSelectionPacket.CODEC
        ) { packet, context ->
            context.queue { handleMoveSelection(packet) }
        }
        ArreglandoCobblemon.LOGGER.info("=== ARREGLANDO COBBLEMON CLIENT INITIALIZED ===")
    }
}
