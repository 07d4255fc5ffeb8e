/*
 * Connects the mod's client-to-server packets to server-side handlers and sends prompts back to a
 * single player. register() installs three receivers. Each one defers its work through
 * context.queue, casts the sender, and passes the packet to EvolutionDecisionManager or to the
 * move-selection logic. Move selection and the follow-up prompt share PendingMovesManager's
 * per-Pokémon queue. A reply takes the offered move with getNextPendingMove, may write it into a
 * slot, and then the next queued move, if there is one, goes out as a new
 * ClientboundMoveSelectionPacket. register() has to run before any of these packets arrive, or
 * they have no receiver.
 */
package com.example.cobblemonsidemod.network

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.moves.MoveSet
import com.cobblemon.mod.common.api.moves.Moves
import com.example.cobblemonsidemod.ArreglandoCobblemon
import com.example.cobblemonsidemod.managers.EvolutionDecisionManager
import com.example.cobblemonsidemod.managers.PendingMovesManager
import com.example.cobblemonsidemod.network.packet.ClientboundEvolutionPromptPacket
import com.example.cobblemonsidemod.network.packet.ClientboundMoveSelectionPacket
import com.example.cobblemonsidemod.network.packet.ServerboundEvolutionCompletePacket
import com.example.cobblemonsidemod.network.packet.ServerboundEvolutionDecisionPacket
import com.example.cobblemonsidemod.network.packet.ServerboundMoveSelectionPacket
import dev.architectury.networking.NetworkManager
import java.util.UUID
import net.minecraft.class_3222

object NetworkHandler {

    // Índice que indica que el jugador no quiere aprender el movimiento
    const val DONT_LEARN_INDEX = -1

    /**
     * Each receiver is registered for the C2S side only. Its body runs inside context.queue
     * instead of directly in the network callback, so party and moveset changes happen on the task
     * the context schedules.
     */
    fun register() {
        ArreglandoCobblemon.LOGGER.info("[DEBUG] NetworkHandler.register() called")
        // --- 1. Listener Packet Evolución ---
        NetworkManager.registerReceiver(
            NetworkManager.Side.C2S,
            ServerboundEvolutionDecisionPacket.TYPE,
            ServerboundEvolutionDecisionPacket.CODEC
        ) { packet, context ->
            context.queue {
                val player = context.player as class_3222
                EvolutionDecisionManager.executeHandler(player, packet.pokemonId, packet.accept)
            }
        }

        // --- 2. Listener Confirmación de Fin de Evolución ---
        NetworkManager.registerReceiver(
            NetworkManager.Side.C2S,
            ServerboundEvolutionCompletePacket.TYPE,
            ServerboundEvolutionCompletePacket.CODEC
        ) { packet, context ->
            context.queue {
                ArreglandoCobblemon.LOGGER.info("[DEBUG] Received Evolution Complete Confirmation for ${packet.pokemonId}")
                val player = context.player as class_3222

                // Verificar si el Pokemon todavía está en el gestor (y por tanto en espera de éxito)
                val pending = EvolutionDecisionManager.getPendingEvolution(packet.pokemonId)
                // A confirmation for a Pokémon with no pending entry is ignored. Otherwise the
                // evolution is executed as accepted, whatever any earlier decision packet said.
                if (pending != null) {
                    // Forzar la ejecución exitosa de todas formas
                    EvolutionDecisionManager.executeHandler(player, packet.pokemonId, true)
                }
            }
        }

        // --- 3. Listener Packet Selección de Movimiento ---
        NetworkManager.registerReceiver(
            NetworkManager.Side.C2S,
            ServerboundMoveSelectionPacket.TYPE,
            ServerboundMoveSelectionPacket.CODEC
        ) { packet, context ->
            context.queue {
                val player = context.player as class_3222
                handleServerMoveSelection(player, packet.pokemonId, packet.selectedIndex, packet.newMoveName)
            }
        }
    }

    /**
     * Applies a player's answer to a move-learning prompt. It returns silently if the Pokémon is
     * not in the sender's party. Any exception is logged and swallowed so it does not leave the
     * queued task.
     */
    fun handleServerMoveSelectionPublic(player: class_3222, pokemonId: UUID, selectedIndex: Int, newMoveName: String) {
        try {
            val party = Cobblemon.storage.getParty(player)
            val pokemon = party.find { it.uuid == pokemonId } ?: return
            val moveSet = pokemon.moveSet

            // Procesar el siguiente movimiento pendiente
            var expectedMoveName: String? = null
            // The pending move is fetched before the answer is examined, so every path, including
            // skip and rejection, goes through getNextPendingMove. The name it returns is the only
            // move the client is allowed to learn.
            if (PendingMovesManager.hasPendingMoves(pokemonId)) {
                val processedMove = PendingMovesManager.getNextPendingMove(pokemonId)
                expectedMoveName = processedMove
                ArreglandoCobblemon.LOGGER.info("[DEBUG] Processed pending move: $processedMove for ${pokemon.species.name}")
            }

            // Lógica para el botón "DON'T LEARN" (Saltar)
            if (selectedIndex == DONT_LEARN_INDEX) {
                ArreglandoCobblemon.LOGGER.info("[DEBUG] Player chose NOT to learn $newMoveName")

                // Intentar enviar el siguiente movimiento pendiente inmediatamente
                sendNextMoveIfExists(player, pokemonId, moveSet)
                return
            }

            // Lógica de Reemplazo
            val moves = moveSet.getMoves()
            // Indices other than DONT_LEARN_INDEX that fall outside the current moves leave the
            // moveset untouched and send no further prompt. For example, index 4 with four moves
            // (0..3) does this.
            if (selectedIndex in moves.indices) {
                // Solo se puede aprender el movimiento que el servidor ofreció
                if (expectedMoveName == null || !expectedMoveName.equals(newMoveName, ignoreCase = true)) {
                    ArreglandoCobblemon.LOGGER.warn("Move selection for $newMoveName does not match the offered move $expectedMoveName")
                    sendNextMoveIfExists(player, pokemonId, moveSet)
                    return
                }
                // An unknown move name returns here without sending the next prompt.
                val newMove = Moves.getByName(newMoveName) ?: return
                // The selected slot is overwritten with a freshly created instance of the move.
                moveSet.setMove(selectedIndex, newMove.create())

                // Intentar enviar el siguiente movimiento pendiente
                sendNextMoveIfExists(player, pokemonId, moveSet)
            }

        } catch (e: Exception) {
            ArreglandoCobblemon.LOGGER.error("Error handling move selection", e)
        }
    }

    // Wrapper privado
    private fun handleServerMoveSelection(player: class_3222, pokemonId: UUID, selectedIndex: Int, newMoveName: String) {
        handleServerMoveSelectionPublic(player, pokemonId, selectedIndex, newMoveName)
    }

    // Función auxiliar para no repetir código de envío
    private fun sendNextMoveIfExists(player: class_3222, pokemonId: UUID, moveSet: MoveSet) {
        // This only peeks at the queue, so the move stays pending for the next reply to take. With
        // nothing queued, nothing is sent.
        val nextMove = PendingMovesManager.peekNextPendingMove(pokemonId) ?: return

        // The names are read after any replacement, so the client sees the updated slots in the
        // same order that setMove indexes them.
        val moveNames = moveSet.getMoves().map { it.name }
        val party = Cobblemon.storage.getParty(player)
        // Returns without sending if the Pokémon is no longer in the party.
        val pokemon = party.find { it.uuid == pokemonId } ?: return
        val speciesName = pokemon.species.name

        NetworkManager.sendToPlayer(player, ClientboundMoveSelectionPacket(pokemonId, speciesName, moveNames, nextMove))
    }

    /**
     * Sends the evolution prompt to one player. A send failure is logged, not thrown, so the
     * caller continues.
     */
    fun sendEvoPrompt(player: class_3222, packet: ClientboundEvolutionPromptPacket) {
        try {
            ArreglandoCobblemon.LOGGER.info("[DEBUG] NetworkHandler.sendEvoPrompt: Sending to ${player.method_5477().string} - ${packet.pokemonName} -> ${packet.evolutionName}")
            NetworkManager.sendToPlayer(player, packet)
            ArreglandoCobblemon.LOGGER.info("[DEBUG] NetworkHandler.sendEvoPrompt: sendToPlayer called successfully")
        } catch (e: Exception) {
            ArreglandoCobblemon.LOGGER.error("[DEBUG] NetworkHandler.sendEvoPrompt: ERROR", e)
        }
    }

    /**
     * Same pattern as sendEvoPrompt, for move-learning prompts.
     */
    fun sendMoveSelection(player: class_3222, packet: ClientboundMoveSelectionPacket) {
        try {
            ArreglandoCobblemon.LOGGER.info("[DEBUG] NetworkHandler.sendMoveSelection: Sending to ${player.method_5477().string} for ${packet.pokemonSpecies} new move ${packet.newMove}")
            NetworkManager.sendToPlayer(player, packet)
            ArreglandoCobblemon.LOGGER.info("[DEBUG] NetworkHandler.sendMoveSelection: sendToPlayer called successfully")
        } catch (e: Exception) {
            ArreglandoCobblemon.LOGGER.error("[DEBUG] NetworkHandler.sendMoveSelection: ERROR", e)
        }
    }
}
