/*
 * Checks how the mod deals with moves a Pokémon may learn. With fewer than four moves known, a
 * move is learned at once; with four, a move screen offers each slot plus a don't-learn button,
 * fed from a per-Pokémon queue in PendingMovesManager. Tests drive a Game with commands, clicks
 * and serverbound packets, then read the known moves and the screen's text. Others call the public
 * openers and handlers directly, and every packet is round-tripped through its codec.
 */
package com.example.cobblemonsidemod

import com.example.cobblemonsidemod.client.ClientEvolutionScreen
import com.example.cobblemonsidemod.client.ClientMoveSelectionScreen
import com.example.cobblemonsidemod.client.gui.EvolutionConfirmationScreen
import com.example.cobblemonsidemod.client.gui.MoveSelectionScreen
import com.example.cobblemonsidemod.events.CheckEvolutionMovesTask
import com.example.cobblemonsidemod.managers.EvolutionDecisionManager
import com.example.cobblemonsidemod.managers.PendingMovesManager
import com.example.cobblemonsidemod.network.packet.ClientboundEvolutionPromptPacket
import com.example.cobblemonsidemod.network.packet.ClientboundMoveSelectionPacket
import com.example.cobblemonsidemod.network.packet.ServerboundEvolutionCompletePacket
import com.example.cobblemonsidemod.network.packet.ServerboundEvolutionDecisionPacket
import com.example.cobblemonsidemod.network.packet.ServerboundMoveSelectionPacket
import java.util.UUID
import net.minecraft.class_310
import net.minecraft.class_9129
import net.minecraft.class_9139
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MoveTest {
    @Test
    fun `a level-up move is learned with fewer than four moves, and offered with four`() {
        val game = Game()
        // The level-up from 11 to 12 with three moves known adds dragonbreath as the fourth, and
        // no screen opens.
        game.play("give charmander 11 scratch,growl,ember", "levelup charmander")
        assertEquals(listOf("scratch", "growl", "ember", "dragonbreath"), game.moves("charmander"))
        assertNull(game.screen)
        // Eevee, with four moves, goes from 9 to 10; its moves stay the same and quickattack is
        // offered instead.
        game.play("give eevee 9 tackle,tailwhip,sandattack,bite", "levelup eevee")
        assertEquals(listOf("tackle", "tailwhip", "sandattack", "bite"), game.moves("eevee"))
        assertTrue("Don't learn Quick Attack" in game.play("screen"))
    }

    @Test
    fun `a chosen slot takes the new move, the next queued move follows, and don't-learn skips it`() {
        val game = Game()
        // Six level-ups take eevee from 14 to 20. Button 1 puts babydolleyes into the first slot
        // in place of tackle, and the next queued move, swift, is offered after it.
        game.play("give eevee 14 tackle,tailwhip,sandattack,quickattack", *Array(6) { "levelup eevee" }, "click 1")
        assertEquals(listOf("babydolleyes", "tailwhip", "sandattack", "quickattack"), game.moves("eevee"))
        assertTrue("Don't learn Swift" in game.play("screen"))
        // Button 6 is don't-learn, after four slots and the new move; the moves stay the same and,
        // with nothing left in the queue, the screen closes.
        game.play("click 6")
        assertEquals(listOf("babydolleyes", "tailwhip", "sandattack", "quickattack"), game.moves("eevee"))
        assertNull(game.screen)
    }

    @Test
    fun `the move queue keeps its order without duplicates, and each reply moves it on`() {
        val game = Game()
        game.play("give eevee 30 tackle,tailwhip,sandattack,quickattack")
        val id = game.pokemon("eevee").uuid
        // Five adds with one repeated Swift leave four queued moves.
        listOf("Swift", "Bite", "Swift", "Babydolleyes", "Confusion").forEach { PendingMovesManager.addPendingMove(id, it) }
        assertEquals(4, PendingMovesManager.getPendingMovesCount(id))
        val known = game.moves("eevee")
        // Slot -1 declines Swift, and the next queued move, Bite, is offered.
        game.send(ServerboundMoveSelectionPacket(id, -1, "Swift"))
        assertTrue("Don't learn Bite" in game.play("screen"))
        // The screen is closed here so the next check shows whether the reply opens a new one.
        class_310.method_1551().method_1507(null)
        game.send(ServerboundMoveSelectionPacket(id, 4, "Bite"))
        assertNull(game.screen)
        game.send(ServerboundMoveSelectionPacket(id, 0, "Swift"))
        assertTrue("Don't learn Confusion" in game.play("screen"))
        // Three replies take the queue from four to one, yet none of them changed the known moves,
        // including the reply that named slot 4.
        assertEquals(known, game.moves("eevee"))
        assertEquals(1, PendingMovesManager.getPendingMovesCount(id))
    }

    @Test
    fun `after an evolution its new moves are offered about a second later`() {
        val game = Game()
        // Continue evolves charmeleon into charizard and the screen closes at once; the move
        // screen for airslash appears only after 30 ticks, about 1.5 s.
        game.play("give charmeleon 35 scratch,growl,ember,smokescreen", "levelup charmeleon", "click 1")
        assertEquals("charizard", game.session.party.single().species.name)
        assertNull(game.screen)
        game.play("tick 30")
        assertTrue("Don't learn Air Slash" in game.play("screen"))
    }

    @Test
    fun `the move screen shows each move's details, the new move, its description on hover and the credit link, and stays on escape`() {
        val game = Game()
        game.play("give eevee 9 tackle,tailwhip,swift,bite", "levelup eevee")
        assertTrue("Hover over a move" in game.play("screen"))
        // `screen 5` hovers the fifth button, the new move, so its description is drawn as well.
        val shown = game.play("screen 5")
        listOf("Tackle", "PP: 35", "Acc: 100.0%", "Pow: 40.0", "Tail Whip", "Swift", "Acc: --", "Bite", "New move:",
            "(5) Quick Attack", "The user lunges", "(6) Don't learn Quick Attack (new move)", "(7) Made by ModAuthor")
            .forEach { assertTrue(it in shown, it) }
        assertFalse("arreglandocobblemon." in shown)
        // Button 7 is the credit button; its link is printed to standard output.
        assertTrue("https://www.youtube.com/@ModAuthor" in Game.stdout { game.play("click 7") })
        // escape sends key code 256, and the move screen stays open.
        game.play("escape")
        assertTrue(game.screen is MoveSelectionScreen)
    }

    @Test
    fun `the public calls open the screens, send the queued move and store what they are given`() {
        val game = Game()
        game.play("give eevee 9 tackle")
        val eevee = game.pokemon("eevee")
        // Each opener builds its screen straight from a packet, with no network involved.
        ClientEvolutionScreen.open(ClientboundEvolutionPromptPacket(eevee.uuid, "Eevee", "Espeon"))
        assertTrue(game.screen is EvolutionConfirmationScreen)
        ClientMoveSelectionScreen.open(ClientboundMoveSelectionPacket(eevee.uuid, "eevee", listOf("tackle"), "Swift"))
        assertTrue("Don't learn Swift" in game.play("screen"))
        // A selection reply followed by CheckEvolutionMovesTask run by hand leads, after one tick,
        // to a screen offering Bite.
        PendingMovesManager.handleMoveSelection(game.player, eevee.uuid, 0, "Bite")
        CheckEvolutionMovesTask(eevee, game.player).run()
        assertTrue("Don't learn Bite" in game.play("tick 1", "screen"))
        EvolutionDecisionManager.handleEvolutionDecision(game.player, eevee.uuid, false)
        assertEquals(false, EvolutionDecisionManager.getDecision(eevee.uuid))
    }

    @Test
    fun `each packet comes back from its codec with every field, in order`() {
        val id = UUID.randomUUID()
        // roundTrip encodes into a new buffer and decodes from that same buffer; equality holds
        // only if every field is written and read back in the same order.
        fun <T> roundTrip(codec: class_9139<class_9129, T>, packet: T) =
            assertEquals(packet, class_9129().let { codec.encode(it, packet); codec.decode(it) })
        roundTrip(ClientboundEvolutionPromptPacket.CODEC, ClientboundEvolutionPromptPacket(id, "Eevee", "Espeon"))
        roundTrip(ClientboundMoveSelectionPacket.CODEC, ClientboundMoveSelectionPacket(id, "eevee", listOf("tackle", "bite"), "Swift"))
        roundTrip(ServerboundEvolutionCompletePacket.CODEC, ServerboundEvolutionCompletePacket(id))
        roundTrip(ServerboundEvolutionDecisionPacket.CODEC, ServerboundEvolutionDecisionPacket(id, true))
        roundTrip(ServerboundMoveSelectionPacket.CODEC, ServerboundMoveSelectionPacket(id, 3, "Swift"))
    }
}
