// Stand-in for Cobblemon (plain, not the mod): the species of the small data set that the example
// and the tests use: a level-up line with a move at its evolution level and an evolution move,
// Eevee with its friendship, time, fairy-move and stone evolutions, Growlithe with its stone and
// Kadabra with its trade.
package com.cobblemon.mod.common.api.pokemon

import com.cobblemon.mod.common.api.moves.Learnset
import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.api.types.ElementalType
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.pokemon.evolution.Evolution
import com.cobblemon.mod.common.pokemon.evolution.EvolutionRequirement
import com.cobblemon.mod.common.pokemon.evolution.FriendshipRequirement
import com.cobblemon.mod.common.pokemon.evolution.ItemInteractionEvolution
import com.cobblemon.mod.common.pokemon.evolution.LevelRequirement
import com.cobblemon.mod.common.pokemon.evolution.LevelUpEvolution
import com.cobblemon.mod.common.pokemon.evolution.MoveTypeRequirement
import com.cobblemon.mod.common.pokemon.evolution.PokemonProperties
import com.cobblemon.mod.common.pokemon.evolution.TimeRange
import com.cobblemon.mod.common.pokemon.evolution.TimeRangeRequirement
import com.cobblemon.mod.common.pokemon.evolution.TradeEvolution

/**
 * Builds a fixed table of sixteen species, each with only a standard form carrying its learnset
 * and evolutions, unlike Cobblemon, which loads its species from data files, so any name outside
 * this table gives null here; the stone evolutions name no stone, so any item the caller uses
 * stands for it.
 */
object PokemonSpecies {
    private val friends = FriendshipRequirement(160)
    private val all = listOf(
        species("charmander", 4, "fire", null,
            mapOf(1 to "scratch growl", 4 to "ember", 8 to "smokescreen", 12 to "dragonbreath", 16 to "firefang"),
            evolutions = listOf(LevelUpEvolution(PokemonProperties("charmeleon"), setOf(LevelRequirement(16))))),
        species("charmeleon", 5, "fire", null, mapOf(1 to "scratch growl ember smokescreen", 24 to "slash"),
            evolutions = listOf(LevelUpEvolution(PokemonProperties("charizard"), setOf(LevelRequirement(36))))),
        species("charizard", 6, "fire", "flying", mapOf(1 to "scratch growl"), evolutionMoves = "airslash"),
        species("eevee", 133, "normal", null,
            mapOf(1 to "tackle tailwhip", 5 to "sandattack", 10 to "quickattack", 15 to "babydolleyes", 20 to "swift", 25 to "bite"),
            evolutions = listOf(
                LevelUpEvolution(PokemonProperties("espeon"), setOf(friends, TimeRangeRequirement(TimeRange("day", 0L..11999L)))),
                LevelUpEvolution(PokemonProperties("umbreon"), setOf(friends, TimeRangeRequirement(TimeRange("night", 12000L..23999L)))),
                LevelUpEvolution(PokemonProperties("sylveon"), setOf(friends, MoveTypeRequirement(ElementalType("fairy")))),
                item("vaporeon"), item("jolteon"), item("flareon"), item("leafeon"), item("glaceon")
            )),
        species("espeon", 196, "psychic", null, evolutionMoves = "confusion"),
        species("umbreon", 197, "dark", null, evolutionMoves = "snarl"),
        species("sylveon", 700, "fairy", null, evolutionMoves = "fairywind"),
        species("vaporeon", 134, "water", null),
        species("jolteon", 135, "electric", null),
        species("flareon", 136, "fire", null),
        species("leafeon", 470, "grass", null),
        species("glaceon", 471, "ice", null),
        species("growlithe", 58, "fire", null, mapOf(1 to "bite ember"), evolutions = listOf(item("arcanine"))),
        species("arcanine", 59, "fire", null, evolutionMoves = "extremespeed"),
        species("kadabra", 64, "psychic", null, mapOf(1 to "confusion"),
            evolutions = listOf(TradeEvolution(PokemonProperties("alakazam"), emptySet()))),
        species("alakazam", 65, "psychic", null)
    ).associateBy { it.name }

    /** A stone evolution: the stone is what the player uses on the Pokémon. */
    private fun item(result: String) = ItemInteractionEvolution(PokemonProperties(result), emptySet<EvolutionRequirement>())

    private fun species(
        name: String, dex: Int, primary: String, secondary: String?, levelUp: Map<Int, String> = emptyMap(),
        evolutionMoves: String = "", evolutions: List<Evolution> = emptyList()
    ) = Species(name, dex, ElementalType(primary), secondary?.let(::ElementalType), FormData(evolutions,
        Learnset(levelUp.mapValues { (_, moves) -> templates(moves) }, templates(evolutionMoves))))

    private fun templates(names: String) = names.split(' ').filter { it.isNotEmpty() }.map { Moves.getByName(it)!! }

    @JvmStatic
    fun getByName(name: String) = all[name]
}
