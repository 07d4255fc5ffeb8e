/*
 * Drives the mod through Game, a scripted player, and checks how a ready evolution becomes a
 * prompt instead of happening on its own: level-ups, friendship changes and fitting items open an
 * EvolutionConfirmationScreen and store a pending evolution in EvolutionDecisionManager. The
 * player's answer arrives by a click, a decision packet or a direct handler call, and only that
 * answer lets Cobblemon's own evolve go through. Each test builds a fresh Game, runs host
 * commands, then reads the screen, the pending entry, the moves or the chat. Further checks cover
 * the everstone, moves after an answer, the resend timer and the screen's text.
 */
package com.example.cobblemonsidemod

import com.cobblemon.mod.common.api.moves.Learnset
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.types.ElementalType
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.pokemon.evolution.EvolutionRequirement
import com.cobblemon.mod.common.pokemon.evolution.LevelRequirement
import com.cobblemon.mod.common.pokemon.evolution.LevelUpEvolution
import com.cobblemon.mod.common.pokemon.evolution.PokemonProperties
import com.example.cobblemonsidemod.client.gui.EvolutionConfirmationScreen
import com.example.cobblemonsidemod.client.gui.MoveSelectionScreen
import com.example.cobblemonsidemod.managers.EvolutionDecisionManager
import com.example.cobblemonsidemod.network.packet.ClientboundEvolutionPromptPacket
import com.example.cobblemonsidemod.network.packet.ServerboundEvolutionCompletePacket
import com.example.cobblemonsidemod.network.packet.ServerboundEvolutionDecisionPacket
import dev.architectury.event.events.common.InteractionEvent
import dev.architectury.networking.NetworkManager
import net.minecraft.class_1268
import net.minecraft.class_2561
import net.minecraft.class_310
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A requirement whose kind the mod's checks don't know; its own test says it fails. */
data class RainRequirement(val weather: String = "rain") : EvolutionRequirement {
    /**
     * check always fails, so any evolution that carries this requirement never passes
     * Evolution.test.
     */
    override fun check(pokemon: Pokemon) = false
    fun test(pokemon: Pokemon) = check(pokemon)
}

class EvolutionTest {
    @Test
    fun `loading on a client registers the receivers on both sides`() {
        // A default Game is a client, so both the main and the client entrypoints have run.
        val game = Game()
        game.play("give eevee 10 tackle")
        val id = game.pokemon("eevee").uuid
        // The prompt is sent straight to the player without any evolution; one tick runs the
        // queued network tasks, and that is when the screen opens.
        NetworkManager.sendToPlayer(game.player, ClientboundEvolutionPromptPacket(id, "Eevee", "Espeon"))
        game.play("tick 1")
        assertTrue(game.screen is EvolutionConfirmationScreen)
        // After the refusal, the level-10 eevee, which knew only tackle, is expected to have
        // gained quickattack.
        game.send(ServerboundEvolutionDecisionPacket(id, false))
        assertEquals(listOf("tackle", "quickattack"), game.moves("eevee"))
    }

    @Test
    fun `reaching the evolution level prompts instead of evolving`() {
        val game = Game()
        // The level-up takes charmander from 15 to 16. pending looks the Pokémon up by species
        // name, so finding "charmander" shows it did not evolve, while charmeleon is stored as its
        // pending evolution.
        game.play("give charmander 15 scratch,growl,ember", "levelup charmander")
        assertTrue(game.screen is EvolutionConfirmationScreen)
        assertEquals("charmeleon", game.pending("charmander"))
        val rainy = Game()
        // A hand-built charmander whose only evolution needs level 16 and a RainRequirement. The
        // level-up to 16 meets the level, but the rain check is false, so no pending evolution is
        // stored.
        rainy.session.party.add(Pokemon(Species("charmander", 4, ElementalType("fire"), null, FormData(
            listOf(LevelUpEvolution(PokemonProperties("charmeleon"), setOf(LevelRequirement(16), RainRequirement()))), Learnset(emptyMap(), emptyList()))), 15))
        rainy.play("levelup charmander")
        assertNull(rainy.pending("charmander"))
    }

    @Test
    fun `a friendship update that meets an evolution prompts`() {
        val game = Game()
        // At day, with only tackle and friendship 200, eevee's pending evolution is espeon.
        game.play("give eevee 20 tackle", "time day", "friendship eevee 200")
        assertTrue(game.screen is EvolutionConfirmationScreen)
        assertEquals("espeon", game.pending("eevee"))
    }

    @Test
    fun `eevee's friendship evolution follows its moves and the time of day`() {
        fun offered(time: String, moves: String, friendship: Int) =
            Game().run { play("give eevee 20 $moves", "time $time", "friendship eevee $friendship"); pending("eevee") }
        // Knowing babydolleyes gives sylveon at day or night, night without it gives umbreon, and
        // friendship 159 gives nothing where 200 is enough.
        assertEquals("sylveon", offered("day", "tackle,babydolleyes", 200))
        assertEquals("sylveon", offered("night", "tackle,babydolleyes", 200))
        assertEquals("umbreon", offered("night", "tackle", 200))
        assertNull(offered("day", "tackle,babydolleyes", 159))
    }

    @Test
    fun `cobblemon's own evolution is replaced by the prompt, and the player's answer decides only that one`() {
        val game = Game()
        // At level 36 the evolve command finds a ready evolution and calls evolve, yet the species
        // stays charmander. The accepted event was therefore canceled, and a prompt opened in its
        // place.
        game.play("give charmander 36 scratch", "evolve charmander")
        assertEquals("charmander", game.pokemon("charmander").species.name)
        assertTrue(game.screen is EvolutionConfirmationScreen)
        // Exactly one chat line appears: the translated evolution_detected message with the
        // species name.
        assertEquals(listOf(class_2561.method_43469("arreglandocobblemon.message.evolution_detected", "charmander").string), game.session.chat)
        // Button 2 is Cancel, and three ticks let the reply be handled. A second evolve is still
        // held, and charmeleon stays pending.
        game.play("click 2", "tick 3", "evolve charmander")
        assertEquals("charmander", game.pokemon("charmander").species.name)
        assertEquals("charmeleon", game.pending("charmander"))
        // Button 1 is Continue, which evolves to charmeleon; the next evolve is held again, now
        // with charizard pending.
        game.play("click 1", "tick 3", "evolve charmeleon")
        assertEquals("charmeleon", game.pokemon("charmeleon").species.name)
        assertEquals("charizard", game.pending("charmeleon"))
    }

    @Test
    fun `a stored answer decides cobblemon's evolution, and a late evolution-complete does nothing`() {
        val game = Game()
        game.play("give charmander 16 scratch")
        val charmander = game.pokemon("charmander")
        // A stored false answer, given before any prompt, makes Cobblemon's evolve do nothing and
        // records no pending entry; a stored true then lets the same call evolve without opening a
        // screen.
        EvolutionDecisionManager.handleEvolutionDecision(game.player, charmander.uuid, false)
        game.play("evolve charmander")
        assertEquals("charmander", charmander.species.name)
        assertNull(game.pending("charmander"))
        EvolutionDecisionManager.handleEvolutionDecision(game.player, charmander.uuid, true)
        game.play("evolve charmander")
        assertEquals("charmeleon", charmander.species.name)
        assertNull(game.screen)
        // An evolution-complete packet arriving after the evolution leaves no decision stored.
        game.send(ServerboundEvolutionCompletePacket(charmander.uuid))
        assertNull(EvolutionDecisionManager.getDecision(charmander.uuid))
    }

    @Test
    fun `a fitting stone used on the pokemon prompts, and a pokemon waiting for an answer can't be used`() {
        val game = Game()
        // A fire stone used on growlithe interrupts the interaction and makes arcanine pending.
        assertTrue("[use] interrupted" in game.play("give growlithe 20 bite", "use fire_stone growlithe"))
        // The held stack is kept so that the end of the test can check it was used up.
        val stone = game.player.method_6047()
        assertTrue(game.screen is EvolutionConfirmationScreen)
        assertEquals("arcanine", game.pending("growlithe"))
        // A second use while an answer is awaited is also interrupted. The chat then holds only
        // the evolution_warning line, so the first use added none.
        assertTrue("[use] interrupted" in game.play("use fire_stone growlithe"))
        assertEquals(listOf(class_2561.method_43469("arreglandocobblemon.message.evolution_warning", "growlithe").string), game.session.chat)
        game.play("click 1")
        assertEquals("arcanine", game.pokemon("arcanine").species.name)
        assertTrue(stone.method_7960())
        // A growlithe in no party: using the interaction on it passes through and stores no
        // pending evolution.
        val wild = Pokemon(PokemonSpecies.getByName("growlithe")!!, 20)
        assertFalse(InteractionEvent.INTERACT_ENTITY.invoker().interact(game.player, PokemonEntity(wild), class_1268.field_5808).interruptsFurtherEvaluation())
        assertNull(EvolutionDecisionManager.getPendingEvolution(wild.uuid))
    }

    @Test
    fun `item and trade evolutions wait for their item, which the stone map finds`() {
        val game = Game()
        // Neither kadabra's level-up nor growlithe's friendship of 255 makes them pending, since
        // their evolutions need an item.
        game.play("give kadabra 30 confusion", "levelup kadabra", "give growlithe 20 bite", "friendship growlithe 255")
        assertNull(game.pending("kadabra"))
        assertNull(game.pending("growlithe"))
        // A water stone fits no growlithe evolution, so the use passes.
        assertTrue("[use] pass" in game.play("use water_stone growlithe"))
        // Eevee gets a water stone and kadabra a link cable; each one makes its matching evolution
        // pending.
        game.play("give eevee 20 tackle", "use water_stone eevee", "use link_cable kadabra")
        assertEquals("vaporeon", game.pending("eevee"))
        assertEquals("alakazam", game.pending("kadabra"))
    }

    @Test
    fun `a pokemon holding an everstone is never marked for evolution`() {
        val game = Game()
        // Holding an everstone before the level-up to 16 leaves no pending entry and no screen.
        game.play("give charmander 15 scratch", "hold everstone charmander", "levelup charmander")
        assertNull(game.pending("charmander"))
        assertNull(game.screen)
    }

    @Test
    fun `continue evolves the pokemon and teaches its evolution moves`() {
        val game = Game()
        // The level-up from 35 to 36 prompts charizard. Continue evolves it, and with only three
        // moves known, airslash fills the fourth slot.
        game.play("give charmeleon 35 scratch,growl,ember", "levelup charmeleon", "click 1")
        assertEquals(listOf("scratch", "growl", "ember", "airslash"), game.moves("charizard"))
        assertNull(game.pending("charizard"))
    }

    @Test
    fun `cancel leaves the pokemon as it is and offers the moves of its level`() {
        val game = Game()
        // With four moves known, Cancel keeps charmander and offers its level-16 move on a move
        // screen, recognized by its "Don't learn Fire Fang" button.
        game.play("give charmander 15 scratch,growl,ember,smokescreen", "levelup charmander", "click 2")
        assertEquals("charmander", game.pokemon("charmander").species.name)
        assertNull(game.pending("charmander"))
        assertTrue("Don't learn Fire Fang" in game.play("screen"))
    }

    @Test
    fun `an evolution-complete confirmation runs the pending evolution`() {
        val game = Game()
        game.play("give charmander 15 scratch", "levelup charmander")
        val charmander = game.pokemon("charmander")
        // The completion packet alone runs the pending evolution, with no click, and no pending
        // entry remains under the new species.
        game.send(ServerboundEvolutionCompletePacket(charmander.uuid))
        assertEquals("charmeleon", charmander.species.name)
        assertNull(game.pending("charmeleon"))
    }

    @Test
    fun `an unanswered prompt is sent again about every two seconds`() {
        val game = Game()
        game.play("give charmander 15 scratch", "levelup charmander")
        // The screen is closed directly on the client. After 20 ticks (about 1 s) it is still
        // closed, and after 40 more (about 3 s in total) it has opened again.
        class_310.method_1551().method_1507(null)
        game.play("tick 20")
        assertNull(game.screen)
        game.play("tick 40")
        assertTrue(game.screen is EvolutionConfirmationScreen)
    }

    @Test
    fun `the evolution screen shows both pokemon, the question, both answers and the credit link`() {
        val game = Game()
        game.play("give charmander 15 scratch", "levelup charmander")
        val shown = game.play("screen")
        // The screen's texts and its 1-based buttons are checked; no raw translation key may
        // appear.
        listOf("Charmander", "Charmeleon", "Do you want your Pokémon to evolve?", "(1) Continue", "(2) Cancel", "(3) Made by SampleAuthor")
            .forEach { assertTrue(it in shown, it) }
        assertFalse("arreglandocobblemon." in shown)
        // Button 3 is the credit button: its link goes to standard output, which Game.stdout
        // captures, and the prompt stays open.
        assertTrue("https://sampleauthor.example/" in Game.stdout { game.play("click 3") })
        assertTrue(game.screen is EvolutionConfirmationScreen)
    }
}
