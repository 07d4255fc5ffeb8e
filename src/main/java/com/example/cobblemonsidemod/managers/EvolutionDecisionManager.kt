/*
 * Keeps two process-wide maps keyed by Pokémon UUID: one holds the players' accept or decline
 * answers, the other holds evolutions still waiting for an answer. It also holds one replaceable
 * callback. Recording an answer through handleEvolutionDecision only stores it. Only
 * executeHandler passes the answer on to the callback, and that needs registerHandler to have been
 * called first. The maps are concurrent, but the handler field is a plain var.
 */
package com.example.cobblemonsidemod.managers

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_3222

object EvolutionDecisionManager {
    /**
     * True means accepted and false means declined. A missing key means there is no answer yet, so
     * getDecision returns null.
     */
    private val decisions = ConcurrentHashMap<UUID, Boolean>()
    private val pendingEvolutions = ConcurrentHashMap<UUID, PendingEvolution>()
    /**
     * Only one handler is kept; each call to registerHandler replaces the previous one.
     */
    private var handler: EvolutionHandler? = null

    fun interface EvolutionHandler {
        fun handle(player: class_3222, pokemonId: UUID, accept: Boolean)
    }

    /**
     * The evolution is stored as Any, so callers must cast it back to its real type.
     */
    data class PendingEvolution(
        val evolutionName: String,
        val evolution: Any
    )

    @JvmStatic
    fun setDecision(pokemonId: UUID, accept: Boolean) {
        System.out.println("Decisión de evolución almacenada: Pokemon $pokemonId -> accept=$accept")
        decisions[pokemonId] = accept
    }

    @JvmStatic
    fun getDecision(pokemonId: UUID): Boolean? = decisions[pokemonId]

    @JvmStatic
    fun clearDecision(pokemonId: UUID) {
        decisions.remove(pokemonId)
    }

    @JvmStatic
    fun setPendingEvolution(pokemonId: UUID, evolutionName: String?, evolution: Any?) {
        // An entry is stored only when both the name and the evolution are non-null. A null in
        // either one removes any existing entry for that Pokémon.
        if (evolutionName != null && evolution != null) {
            pendingEvolutions[pokemonId] = PendingEvolution(evolutionName, evolution)
        } else {
            pendingEvolutions.remove(pokemonId)
        }
    }

    @JvmStatic
    fun hasPendingEvolution(pokemonId: UUID): Boolean {
        return pendingEvolutions.containsKey(pokemonId)
    }

    @JvmStatic
    fun getPendingEvolution(pokemonId: UUID): PendingEvolution? {
        return pendingEvolutions[pokemonId]
    }

    @JvmStatic
    fun clearPendingEvolution(pokemonId: UUID) {
        pendingEvolutions.remove(pokemonId)
    }

    @JvmStatic
    fun handleEvolutionDecision(player: class_3222, pokemonId: UUID, accept: Boolean) {
        // This stores the answer and logs it but does not call the registered handler.
        setDecision(pokemonId, accept)
        System.out.println("Player ${player.method_5477().string} made evolution decision for Pokemon $pokemonId: accept=$accept")
    }

    @JvmStatic
    fun registerHandler(h: EvolutionHandler) {
        handler = h
        System.out.println("EvolutionHandler registrado: $h")
    }

    @JvmStatic
    fun executeHandler(player: class_3222, pokemonId: UUID, accept: Boolean) {
        System.out.println("Intentando ejecutar EvolutionHandler para Pokemon $pokemonId con accept=$accept")
        // With no handler registered, the call is dropped: only an error line is printed and no
        // exception is thrown.
        handler?.handle(player, pokemonId, accept) ?: run {
            System.err.println("EvolutionHandler no registrado al intentar ejecutar!")
        }
    }
}
