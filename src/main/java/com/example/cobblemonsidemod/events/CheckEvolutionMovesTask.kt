/*
 * Runs as a timer task that reads, without removing, the first queued move for one Pokémon and, if
 * there is one, sends the player a move-selection packet. The packet carries the species name, the
 * names of the current moves and that queued move.
 */
package com.example.cobblemonsidemod.events

import com.cobblemon.mod.common.pokemon.Pokemon
import com.example.cobblemonsidemod.ArreglandoCobblemon
import com.example.cobblemonsidemod.managers.PendingMovesManager
import com.example.cobblemonsidemod.network.NetworkHandler
import com.example.cobblemonsidemod.network.packet.ClientboundMoveSelectionPacket
import net.minecraft.class_3222
import java.util.TimerTask

/**
 * Tarea que, si el Pokémon tiene movimientos pendientes, envía al jugador
 * la selección del siguiente movimiento de la cola.
 */
class CheckEvolutionMovesTask(
    private val pokemon: Pokemon,
    private val player: class_3222
) : TimerTask() {
    override fun run() {
        val pokemonId = pokemon.uuid
        // This peeks rather than takes, so the move stays queued. Running this task again resends
        // the same move until something else removes it.
        val nextMove = PendingMovesManager.peekNextPendingMove(pokemonId)
        
        // If the Pokémon has no queue or an empty queue, nothing is sent.
        if (nextMove != null) {
            ArreglandoCobblemon.LOGGER.info("[DEBUG] Delayed GUI trigger for $nextMove")
            NetworkHandler.sendMoveSelection(player, ClientboundMoveSelectionPacket(
                pokemonId = pokemonId,
                pokemonSpecies = pokemon.species.name,
                currentMoves = pokemon.moveSet.getMoves().map { it.name },
                newMove = nextMove
            ))
        }
    }
}
