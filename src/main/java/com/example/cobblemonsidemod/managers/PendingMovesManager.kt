/*
 * Keeps a FIFO queue of move names per Pokémon UUID for moves waiting on a player's choice. Moves
 * are added through addPendingMove or handleMoveSelection, and callers then peek at or take the
 * head of the queue. The outer map is concurrent, but each inner list is an ordinary mutable list.
 */
package com.example.cobblemonsidemod.managers

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_3222

object PendingMovesManager {
    private val pendingMoves = ConcurrentHashMap<UUID, MutableList<String>>()

    @JvmStatic
    fun addPendingMove(pokemonId: UUID, moveName: String) {
        // The list is created on the first add. Duplicates are skipped, so adding "Tackle" twice
        // leaves one entry.
        val moves = pendingMoves.getOrPut(pokemonId) { mutableListOf() }
        if (!moves.contains(moveName)) {
            moves.add(moveName)
            println("Movimiento $moveName añadido a la cola del Pokémon $pokemonId. Total en cola: ${moves.size}")
        } else {
            println("Movimiento $moveName ya está en la cola del Pokémon $pokemonId. Saltando.")
        }
    }

    @JvmStatic
    fun getNextPendingMove(pokemonId: UUID): String? {
        val moves = pendingMoves[pokemonId]
        return if (!moves.isNullOrEmpty()) {
            // This takes the head: a queue of [A, B] returns A and leaves [B]. An emptied list
            // stays in the map until clearPendingMoves is called.
            moves.removeAt(0)
        } else null
    }

    @JvmStatic
    fun peekNextPendingMove(pokemonId: UUID): String? {
        val moves = pendingMoves[pokemonId]
        return if (!moves.isNullOrEmpty()) {
            moves[0]  // Just look at the first item without removing it
        } else null
    }

    @JvmStatic
    fun hasPendingMoves(pokemonId: UUID): Boolean {
        return pendingMoves[pokemonId]?.isNotEmpty() ?: false
    }

    @JvmStatic
    fun isMovePending(pokemonId: UUID, moveName: String): Boolean {
        return pendingMoves[pokemonId]?.contains(moveName) ?: false
    }

    @JvmStatic
    fun clearPendingMoves(pokemonId: UUID) {
        pendingMoves.remove(pokemonId)
    }

    @JvmStatic
    fun getPendingMovesCount(pokemonId: UUID): Int {
        return pendingMoves[pokemonId]?.size ?: 0
    }

    @JvmStatic
    fun handleMoveSelection(player: class_3222, pokemonId: UUID, selectedIndex: Int, newMoveName: String) {
        // Only the move name is queued; selectedIndex is used just in the log line.
        addPendingMove(pokemonId, newMoveName)
        println("Player ${player.method_5477().string} selected move $newMoveName for Pokemon $pokemonId at index $selectedIndex")
    }
}
