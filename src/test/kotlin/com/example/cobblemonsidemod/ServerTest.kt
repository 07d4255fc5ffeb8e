/*
 * Runs on the server side, so only the main entrypoints load, and Game's once-per-JVM loading
 * keeps this class apart from the client tests. A level-up still stores a pending evolution but
 * opens no screen, and sending either clientbound packet to the player must not throw.
 */
package com.example.cobblemonsidemod

import com.example.cobblemonsidemod.network.packet.ClientboundEvolutionPromptPacket
import com.example.cobblemonsidemod.network.packet.ClientboundMoveSelectionPacket
import dev.architectury.networking.NetworkManager
import net.fabricmc.api.EnvType
import org.junit.jupiter.api.Assertions.assertDoesNotThrow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ServerTest {
    @Test
    fun `a dedicated server registers the clientbound payload types, so prompts can be sent`() {
        val game = Game(EnvType.SERVER)
        game.play("give charmander 15 scratch", "levelup charmander")
        assertEquals("charmeleon", game.pending("charmander"))
        assertNull(game.screen)
        val id = game.pokemon("charmander").uuid
        assertDoesNotThrow { NetworkManager.sendToPlayer(game.player, ClientboundEvolutionPromptPacket(id, "Charmander", "Charmeleon")) }
        assertDoesNotThrow { NetworkManager.sendToPlayer(game.player, ClientboundMoveSelectionPacket(id, "charmander", listOf("scratch"), "Ember")) }
    }
}
