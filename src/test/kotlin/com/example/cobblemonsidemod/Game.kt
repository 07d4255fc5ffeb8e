package com.example.cobblemonsidemod

import com.example.cobblemonsidemod.managers.EvolutionDecisionManager
import dev.architectury.networking.NetworkManager
import example.Host
import example.Session
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import net.fabricmc.api.EnvType
import net.minecraft.class_310
import net.minecraft.class_8710

/**
 * A player in a game that loaded the mod through fabric.mod.json, as the game does. The mod loads
 * once a JVM, and Surefire gives each test class a JVM of its own.
 */
class Game(side: EnvType = EnvType.CLIENT) {
    /**
     * Each game has its own buffer, so its output never mixes with another game's.
     */
    private val printed = ByteArrayOutputStream()
    val session: Session

    init {
        // The mod is loaded before the session exists.
        load(side)
        session = Session(PrintStream(printed, true))
    }

    val player get() = session.player
    val screen get() = class_310.method_1551().field_1755

    /** Plays the commands as the player would; returns what the host printed. */
    fun play(vararg commands: String): String {
        // Only this call's output is returned.
        printed.reset()
        commands.forEach(session::run)
        return printed.toString()
    }

    /** Sends a payload from the client, then lets a tick pass. */
    fun send(payload: class_8710) {
        NetworkManager.sendToServer(payload)
        // The tick runs the server task the payload queued, and sends any reply.
        play("tick 1")
    }

    fun pokemon(species: String) = session.party.first { it.species.name == species }
    fun moves(species: String) = pokemon(species).moveSet.getMoves().map { it.name }
    fun pending(species: String) = EvolutionDecisionManager.getPendingEvolution(pokemon(species).uuid)?.evolutionName

    companion object {
        /**
         * One load per JVM, so the first Game's side holds for every later game in it.
         */
        private var loaded = false

        @Synchronized
        private fun load(side: EnvType) {
            if (!loaded) Host.loadMod(side)
            loaded = true
        }

        /** What the block printed to standard output. */
        fun stdout(block: () -> Unit): String {
            val out = System.out
            val captured = ByteArrayOutputStream()
            // Autoflush makes everything printed reach the buffer before it is read.
            System.setOut(PrintStream(captured, true))
            try {
                block()
            } finally {
                System.setOut(out)
            }
            return captured.toString()
        }
    }
}
