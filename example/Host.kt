// The start: a stand-in for the game that hosts the mod (plain, not the game). It loads the mod from
// fabric.mod.json as Fabric Loader would, connects one player, and turns the player's actions, read
// one a line from standard input, into the game's events and clicks.
package example

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.pokemon.FriendshipUpdatedEvent
import com.cobblemon.mod.common.api.events.pokemon.LevelUpEvent
import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.google.gson.JsonParser
import dev.architectury.event.events.common.InteractionEvent
import dev.architectury.event.events.common.TickEvent
import dev.architectury.networking.NetworkManager
import java.io.PrintStream
import kotlin.system.exitProcess
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.EnvType
import net.fabricmc.api.ModInitializer
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_1268
import net.minecraft.class_1799
import net.minecraft.class_1937
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_3222
import net.minecraft.class_332
import net.minecraft.class_437
import net.minecraft.class_7923

/**
 * Reads the side from the first argument, loads the mod for that side, then hands each line of
 * standard input to one Session until input runs out.
 */
object Host {
    /** `server` starts a dedicated server; anything else, a client. */
    @JvmStatic
    fun main(args: Array<String>) {
        // An empty argument array also gives a client, because firstOrNull yields null and null is
        // not "server".
        loadMod(if (args.firstOrNull() == "server") EnvType.SERVER else EnvType.CLIENT)
        // The Session prints to standard output, so every echoed command, chat line and screen
        // change appears on the console.
        val session = Session(System.out)
        // readlnOrNull returns null at end of input, which ends the sequence; blank and # lines
        // are passed on too, and Session.run skips them itself.
        generateSequence(::readlnOrNull).forEach(session::run)
        // The mod's timer threads do not end by themselves.
        exitProcess(0)
    }

    /** Runs the mod's `main` entrypoints, then on a client its `client` ones, as Fabric Loader does. */
    fun loadMod(side: EnvType) {
        // The side is set before any entrypoint is created, so mod code that asks FabricLoader for
        // the environment while initializing sees this side.
        FabricLoader.getInstance().environmentType = side
        // The descriptor is read from the classpath; the !! makes a missing fabric.mod.json fail
        // at once, and use closes the reader after parsing.
        val mod = javaClass.classLoader.getResourceAsStream("fabric.mod.json")!!.reader().use { JsonParser.parseReader(it).asJsonObject }
        // create reads the array of class names under entrypoints.<kind> and builds each class
        // through its no-argument constructor; an absent kind array gives an empty list.
        fun create(kind: String) = mod.getAsJsonObject("entrypoints").getAsJsonArray(kind)
            ?.map { Class.forName(it.asString).getDeclaredConstructor().newInstance() } ?: emptyList()
        // Every main initializer runs before any client one; a class listed under main that is not
        // a ModInitializer fails the cast with a ClassCastException.
        create("main").forEach { (it as ModInitializer).onInitialize() }
        // On a server the client entries are never looked up or built.
        if (side == EnvType.CLIENT) create("client").forEach { (it as ClientModInitializer).onInitializeClient() }
    }
}

/** One player in a world with day and night, and what the game does on each of their commands. */
class Session(private val out: PrintStream) {
    val world = class_1937()
    val chat = mutableListOf<String>()
    /**
     * Each class_2561 passed to method_43496 is kept as its string in chat, which tests compare,
     * and echoed with a [chat] prefix.
     */
    val player = object : class_3222("Player", world) {
        override fun method_43496(message: class_2561) {
            chat += message.string
            out.println("[chat] ${message.string}")
        }
    }
    /**
     * getParty uses computeIfAbsent, so there is one store per player, and anything asking for
     * this player's party gets this same store.
     */
    val party = Cobblemon.storage.getParty(player)
    private val client = class_310.method_1551()
    /**
     * The last screen reported, so update prints only when the open screen changes.
     */
    private var shown: class_437? = null

    init {
        // The player is registered as connected and the client's screen is cleared; with both the
        // screen and shown at null, the first update reports nothing about screens.
        NetworkManager.connectedPlayer = player
        client.method_1507(null)
    }

    fun run(line: String) {
        // Splitting the trimmed line on runs of whitespace always gives at least one word; a blank
        // line yields a single empty word.
        val words = line.trim().split(Regex("\\s+"))
        // Blank lines and lines starting with # are skipped without an echo or an update.
        if (words[0].isEmpty() || words[0].startsWith("#")) return
        out.println("> ${line.trim()}")
        // Any exception from a command, such as a missing argument, a bad number or an unknown
        // species, is printed with a [host] prefix and does not end the session.
        try {
            command(words)
        } catch (e: Exception) {
            out.println("[host] ${e.message}")
        }
        // update runs after every command, failed ones included, so queued tasks run and screen
        // changes are reported once per input line.
        update()
    }

    /**
     * Missing words throw IndexOutOfBoundsException and bad numbers throw NumberFormatException;
     * run catches both and prints them.
     */
    private fun command(words: List<String>) {
        when (words[0]) {
            "give" -> party.add(Pokemon(PokemonSpecies.getByName(words[1]) ?: error("No species ${words[1]}"), words[2].toInt()).apply {
                // The optional fourth word is a comma-separated move list, for example `give
                // charmander 15 scratch,growl`. An unknown move throws inside apply, before
                // party.add, so nothing is added.
                words.getOrNull(3)?.split(',')?.forEach { moveSet.add((Moves.getByName(it) ?: error("No move $it")).create()) }
            })
            "levelup" -> pokemon(words[1]).let {
                // The level is raised before posting, so the event carries old level - 1 and new
                // level; from 15 it posts 15 to 16.
                it.level++
                CobblemonEvents.LEVEL_UP_EVENT.post(LevelUpEvent(it, it.level - 1, it.level))
            }
            "friendship" -> pokemon(words[1]).let {
                // Friendship is set to the given value rather than added to, and only then is the
                // update event posted.
                it.friendship = words[2].toInt()
                CobblemonEvents.FRIENDSHIP_UPDATED.post(FriendshipUpdatedEvent(it))
            }
            "evolve" -> pokemon(words[1]).let { p ->
                p.form.evolutions.firstOrNull { it.test(p) }?.evolve(p) ?: out.println("[host] No evolution of ${p.species.name} is ready")
            }
            "hold" -> pokemon(words[2]).swapHeldItem(class_1799(item(words[1])))
            "use" -> {
                // The item goes into the player's main hand before the interaction, so mod code
                // that reads the hand sees it.
                player.method_6122(class_1268.field_5808, class_1799(item(words[1])))
                // A new PokemonEntity wraps the party member, and INTERACT_ENTITY is fired through
                // its invoker with the main hand.
                val result = InteractionEvent.INTERACT_ENTITY.invoker().interact(player, PokemonEntity(pokemon(words[2])), class_1268.field_5808)
                // Only whether the result interrupts further evaluation is reported; tests look
                // for `[use] interrupted` or `[use] pass`.
                out.println("[use] ${if (result.interruptsFurtherEvaluation()) "interrupted" else "pass"}")
            }
            "time" -> world.timeOfDay = if (words[1] == "night") 13000 else 1000
            "tick" -> repeat(words[1].toInt()) {
                // Each tick advances the player's tick counter, posts the player's post-tick
                // event, runs queued tasks and sleeps 50 ms, so `tick 20` lasts about one second
                // of real time.
                player.field_6012++
                TickEvent.PLAYER_POST.invoker().tick(player)
                update()
                Thread.sleep(50)
            }
            "screen" -> screen().let { screen ->
                val hovered = words.getOrNull(1)?.let { screen.method_25396()[it.toInt() - 1] }
                // A new draw context is used for each command, so its texts hold only what this
                // render drew.
                val context = class_332()
                // With a 1-based index the mouse sits one pixel inside that widget's top-left
                // corner (x+1, y+1) so it is hovered; without one, (-1, -1) hovers nothing. For
                // example, `screen 5` hovers the fifth child.
                screen.method_25394(context, hovered?.let { it.method_46426() + 1 } ?: -1, hovered?.let { it.method_46427() + 1 } ?: -1, 0f)
                out.println("[screen] ${screen.javaClass.simpleName}")
                // A text drawn twice in a row is its shadow.
                context.texts.filterIndexed { i, text -> i == 0 || context.texts[i - 1] != text }.forEach { out.println("  $it") }
                // Children are numbered from 1, the same numbering that `click N` and `screen N`
                // use.
                screen.method_25396().forEachIndexed { i, button -> out.println("  (${i + 1}) ${button.method_25369().string}") }
            }
            "click" -> screen().method_25396()[words[1].toInt() - 1].method_25306()
            "escape" -> screen().method_25404(256, 0, 0)
            "hand" -> player.method_6047().let { out.println("[hand] ${if (it.method_7960()) "empty" else it}") }
            "party" -> party.forEach { out.println("[party] ${it.species.name} lv${it.level}: ${it.moveSet.getMoves().joinToString { m -> m.name }}") }
            else -> out.println("[host] Unknown command ${words[0]}")
        }
    }

    /** Runs what the network and the server queued, as the game's main threads do each tick, and tells what screen that opened. */
    private fun update() {
        // Network tasks run before server tasks, so server work queued by a packet handler can be
        // run in this same update.
        NetworkManager.runQueuedTasks()
        player.field_13995.runTasks()
        val screen = client.field_1755
        // The comparison is by identity, so a new screen of the same class still counts as a
        // change and is reported.
        if (screen !== shown) out.println(if (screen == null) "[screen] closed" else "[screen] opened ${screen.javaClass.simpleName}")
        shown = screen
    }

    /**
     * Commands that need a screen fail with "No screen is open", which run prints.
     */
    private fun screen() = client.field_1755 ?: error("No screen is open")

    /**
     * Species names must match exactly, for example lowercase `charmander`, and only the first
     * party member of that species is used.
     */
    private fun pokemon(species: String) = party.firstOrNull { it.species.name == species } ?: error("No $species in the party")

    /**
     * A bare name is looked up in the cobblemon namespace, so `fire_stone` becomes
     * cobblemon:fire_stone; a name with a colon is split at its first colon.
     */
    private fun item(name: String) = class_7923.field_41178.method_10223(
        if (':' in name) class_2960(name.substringBefore(':'), name.substringAfter(':')) else class_2960("cobblemon", name)
    )
}
