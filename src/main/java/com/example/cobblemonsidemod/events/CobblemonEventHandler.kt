/*
 * Intercepts Cobblemon evolutions so that each one waits for a yes or no answer from the owning
 * player, and offers new moves after level-ups and evolutions. Four triggers lead to the same
 * step: level-ups, friendship changes, item use on a Pokémon, and Cobblemon's own
 * evolution-accepted event. That step records a pending evolution in EvolutionDecisionManager,
 * snapshots the moves the Pokémon already had, and sends a prompt packet. The answer comes back
 * through handleEvolutionDecision, which forces or drops the evolution and then checks for moves.
 * A new move is added straight to a moveset with fewer than four entries; otherwise it is queued
 * in PendingMovesManager and offered through a selection packet.
 */
package com.example.cobblemonsidemod.events

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.pokemon.FriendshipUpdatedEvent
import com.cobblemon.mod.common.api.events.pokemon.LevelUpEvent
import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionAcceptedEvent
import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionCompleteEvent
import com.example.cobblemonsidemod.ArreglandoCobblemon
import com.example.cobblemonsidemod.managers.EvolutionDecisionManager
import com.example.cobblemonsidemod.managers.PendingMovesManager
import com.example.cobblemonsidemod.network.NetworkHandler
import com.example.cobblemonsidemod.network.packet.ClientboundEvolutionPromptPacket
import com.example.cobblemonsidemod.network.packet.ClientboundMoveSelectionPacket

import dev.architectury.event.EventResult
import dev.architectury.event.events.common.InteractionEvent
import dev.architectury.event.events.common.TickEvent

import java.util.TimerTask
import java.util.UUID

import net.minecraft.class_1268
import net.minecraft.class_1297
import net.minecraft.class_1657
import net.minecraft.class_1792
import net.minecraft.class_1799
import net.minecraft.class_1856
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_7923

/**
 * All state lives in this object's concurrent maps, keyed by Pokémon uuid, plus one timer. Every
 * listener hooked up in register() shares this state, so entries written by one path, such as item
 * use, are read by another, such as the decision handler.
 */
object CobblemonEventHandler {

    /**
     * Holds a snapshot of the move names a Pokémon had before an evolution, as returned by
     * getMoveHistory. Each of the three detection paths writes it. handleEvolutionDecision reads
     * it without removing it. Only handleEvolution, on EVOLUTION_COMPLETE, removes it.
     * processNewMoves uses it as the skip list, so moves from before the evolution are not offered
     * again.
     */
    private val preEvolutionHistory = java.util.concurrent.ConcurrentHashMap<UUID, Set<String>>()

    /**
     * The stack whose item started a pending evolution, keyed by Pokémon uuid. One item of it is
     * used up when the player accepts; the entry goes once the player has answered.
     */
    private val pendingItemStacks = java.util.concurrent.ConcurrentHashMap<UUID, class_1799>()

    /** One daemon thread waits out the delay before each post-evolution move prompt. */
    private val movePromptTimer = java.util.Timer(true)

    /**
     * Fallback table used only by handleEntityInteract, when no requirement of an evolution
     * matched the held item. It maps an item key to a lowercase species name, and that to a target
     * species. Values are Strings, except under dawn_stone, where they are single-element lists;
     * the matching code accepts both forms. The lookup picks the first key that the item name
     * contains, in this map's insertion order. Example: water_stone used on a shellder matches the
     * evolution whose result species text contains cloyster.
     */
    private val EVOLUTION_MAP = mapOf(
        "fire_stone" to mapOf(
            "vulpix" to "ninetales", "growlithe" to "arcanine",
            "eevee" to "flareon", "pansear" to "simisear", "capsakid" to "scovillain"
        ),
        "water_stone" to mapOf(
            "poliwhirl" to "poliwrath", "shellder" to "cloyster", "staryu" to "starmie",
            "eevee" to "vaporeon", "lombre" to "ludicolo", "panpour" to "simipour"
        ),
        "thunder_stone" to mapOf(
            "pikachu" to "raichu", "eevee" to "jolteon", "eelektrik" to "eelektross", "tadbulb" to "bellibolt"
        ),
        "leaf_stone" to mapOf(
            "gloom" to "vileplume", "weepinbell" to "victreebel", "exeggcute" to "exeggutor",
            "nuzleaf" to "shiftry", "pansage" to "simisage", "eevee" to "leafeon"
        ),
        "moon_stone" to mapOf(
            "nidorina" to "nidoqueen", "nidorino" to "nidoking", "clefairy" to "clefable",
            "jigglypuff" to "wigglytuff", "skitty" to "delcatty", "munna" to "musharna"
        ),
        "sun_stone" to mapOf(
            "gloom" to "bellossom", "sunkern" to "sunflora", "cottonee" to "whimsicott",
            "petilil" to "lilligant", "helioptile" to "heliolisk"
        ),
        "shiny_stone" to mapOf(
            "togetic" to "togekiss", "roselia" to "roserade", "minccino" to "cinccino", "floette" to "florges"
        ),
        "dusk_stone" to mapOf(
            "murkrow" to "honchkrow", "misdreavus" to "mismagius", "lampent" to "chandelure", "doublade" to "aegislash"
        ),
        "dawn_stone" to mapOf(
            "kirlia" to listOf("gallade"), "snorunt" to listOf("froslass")
        ),
        "ice_stone" to mapOf(
            "sandshrew" to "sandslash", "vulpix" to "ninetales", "eevee" to "glaceon", "cetoddle" to "cetitan"
        ),
        "link_cable" to mapOf(
            "kadabra" to "alakazam", "machoke" to "machamp", "graveler" to "golem",
            "haunter" to "gengar", "boldore" to "gigalith", "gurdurr" to "conkeldurr",
            "phantump" to "trevenant", "pumpkaboo" to "gourgeist"
        )
    )

    /**
     * Hooks up every entry point; none of the handlers run until this is called. Each Cobblemon
     * subscription wraps its handler in try/catch, so an exception is printed instead of escaping
     * into Cobblemon's event dispatch.
     */
    fun register() {
        ArreglandoCobblemon.LOGGER.info("[DEBUG] CobblemonEventHandler.register() called")
        // The GUI answer is routed through EvolutionDecisionManager to handleEvolutionDecision,
        // with the player, the Pokémon uuid and the accept flag.
        EvolutionDecisionManager.registerHandler { player, pokemonId, accept ->
            handleEvolutionDecision(player, pokemonId, accept)
        }

        // Entity interaction is where a held stone or link cable is matched to an evolution. The
        // EventResult returned by the handler decides whether the normal interaction goes on.
        InteractionEvent.INTERACT_ENTITY.register { player, entity, hand ->
            handleEntityInteract(player, entity, hand)
        }

        // Called for every player after each tick. handlePlayerTick narrows this to class_3222
        // players on a 20-tick cadence, and re-sends prompts for evolutions that are still
        // pending.
        TickEvent.PLAYER_POST.register { player ->
            handlePlayerTick(player)
        }

        // A level-up both checks for a newly possible evolution and offers the moves learned at
        // the new level.
        CobblemonEvents.LEVEL_UP_EVENT.subscribe { event -> 
            try {
                handleLevelUp(event)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
        
        // Uses Priority.HIGHEST, the same as the completion listener below. The handler may cancel
        // the event, which holds Cobblemon's own evolution until the player has answered in the
        // prompt.
        CobblemonEvents.EVOLUTION_ACCEPTED.subscribe(Priority.HIGHEST) { event -> 
            try {
                handleEvolutionAccepted(event)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
        
        // On completion, the snapshot taken before evolving is removed from preEvolutionHistory.
        // It is then used to look for moves that the new form brings.
        CobblemonEvents.EVOLUTION_COMPLETE.subscribe(Priority.HIGHEST) { event -> 
            try {
                handleEvolution(event)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }

        // Escuchar cambios de amistad para chequear evoluciones por felicidad
        CobblemonEvents.FRIENDSHIP_UPDATED.subscribe { event ->
            try {
                val pokemon = event.pokemon
                // Friendship changes can make happiness-based evolutions ready without a level-up,
                // so the check runs with isLevelUp false. As a result, any requirement whose text
                // contains level_up fails in isEvolutionReadyByTest. A Pokémon with no owner
                // player is skipped, and any exception here is dropped without logging.
                val player = pokemon.ownerPlayer ?: return@subscribe
                // Chequear evolución sin necesidad de subir de nivel
                checkAndMarkEvolution(pokemon, player, pokemon.level, false)
            } catch (e: Exception) {
            }
        }

        ArreglandoCobblemon.LOGGER.info("[DEBUG] Cobblemon events registered successfully")
        ArreglandoCobblemon.LOGGER.info("=== CobblemonEventHandler (Common) Registered ===")
    }

    /**
     * Holds the time in milliseconds when the evolution prompt was last sent for each Pokémon
     * uuid. sendEvolutionGUI refuses a new send within 100 ms of the last one. handlePlayerTick
     * re-sends only after more than 2000 ms. Entries are written but never removed in this object.
     */
    private val lastGuiSent = java.util.concurrent.ConcurrentHashMap<UUID, Long>()

    /**
     * While a party Pokémon still has a pending evolution, its prompt is sent again, so a player
     * who closed or missed it sees it once more. Example with checks one second apart: the prompt
     * is sent at t=0. The checks at 1 s and 2 s do nothing, because 2000 is not greater than 2000.
     * The check at 3 s sends again.
     */
    private fun handlePlayerTick(player: class_1657) {
        try {
            if (player is class_3222) {
                // Solo cada 20 ticks (1 segundo)
                if (player.field_6012 % 20 == 0) {
                    // Escudo total: No hacer nada si la API de Cobblemon no responde
                    try {
                        // A failure while reading the party is swallowed, and so is any Throwable
                        // in the outer try. This handler therefore never throws out of the tick
                        // event.
                        val party = com.cobblemon.mod.common.Cobblemon.storage.getParty(player)
                        for (pokemon in party) {
                            // The current time is read fresh for each Pokémon. lastSent defaults
                            // to 0, which makes a Pokémon that was never prompted eligible at
                            // once.
                            val currentTime = System.currentTimeMillis()
                            val lastSent = lastGuiSent[pokemon.uuid] ?: 0L
                            val pendingEvo = EvolutionDecisionManager.getPendingEvolution(pokemon.uuid)
                            if (pendingEvo != null && (currentTime - lastSent > 2000)) {
                                sendEvolutionGUI(player, pokemon, pendingEvo.evolutionName)
                            }
                        }
                    } catch (e: Exception) {}
                }
            }
        } catch (e: Throwable) {}
    }

    // Escuchar el inicio de la evolución para abrir la GUI inmediatamente
    fun handleEvolutionAccepted(event: EvolutionAcceptedEvent) {
        // Acts as a gate on evolutions that Cobblemon starts itself. A stored true lets this one
        // event through. A stored false cancels it. No stored decision turns the event into a
        // pending prompt and cancels it. Both stored cases clear the decision, so it applies to
        // one event only. Without an owner player, the event is left untouched.
        try {
            val pokemon = event.pokemon
            val player = pokemon.ownerPlayer
            val evolution = event.evolution

            if (player != null) {
                // Verificar si el jugador ya tomó la decisión en la GUI
                val decision = EvolutionDecisionManager.getDecision(pokemon.uuid)
                
                // The code falls through to the prompt only when the decision is neither true nor
                // false, that is, when the player has not answered yet.
                if (decision == true) {
                    // ¡EL JUGADOR YA ACEPTÓ EN LA GUI!
                    // Dejamos que la evolución siga adelante y limpiamos el rastro
                    EvolutionDecisionManager.clearDecision(pokemon.uuid)
                    return
                } else if (decision == false) {
                    // EL JUGADOR RECHAZÓ EN LA GUI
                    // Cancelamos el evento para detener la evolución
                    event.cancel()
                    EvolutionDecisionManager.clearDecision(pokemon.uuid)
                    return
                }

                // Si no hay decisión, registrar la evolución pendiente y abrir la GUI
                var evolutionName = "Evolución"
                // The result species is read by reflection as getResult().getSpecies().toString().
                // If any step fails, the placeholder Evolución stays and is shown in the prompt.
                try {
                    val evolutionClass = evolution.javaClass
                    val getResultMethod = evolutionClass.getMethod("getResult")
                    val evolutionResult = getResultMethod.invoke(evolution)
                    val resultClass = evolutionResult.javaClass
                    val getSpeciesMethod = resultClass.getMethod("getSpecies")
                    val evolutionSpecies = getSpeciesMethod.invoke(evolutionResult)
                    evolutionName = evolutionSpecies.toString()
                } catch (e: Exception) {}

                // The Evolution object is stored along with the name. handleEvolutionDecision
                // later calls forceEvolve or evolve on this stored object.
                EvolutionDecisionManager.setPendingEvolution(pokemon.uuid, evolutionName, evolution)
                // History is captured at this point because the Pokémon still has its
                // pre-evolution moves. handleEvolution and handleEvolutionDecision later skip
                // these names when offering moves.
                val history = getMoveHistory(pokemon)
                preEvolutionHistory[pokemon.uuid] = history
                ArreglandoCobblemon.LOGGER.info("[DEBUG] Captured history in handleEvolutionAccepted for ${pokemon.species.name}: $history")
                
                // The prompt is sent before the event is cancelled. The 100 ms guard in
                // sendEvolutionGUI may skip this send if another path prompted for the same
                // Pokémon just before. In that case the earlier prompt stands.
                sendEvolutionGUI(player, pokemon, evolutionName)
                
                // Cancelar el evento hasta que el jugador decida en la GUI
                event.cancel()
                
                // Mensaje de aviso
                player.method_43496(class_2561.method_43469("arreglandocobblemon.message.evolution_detected", pokemon.species.name))
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Works out the new level, then takes one of two routes. If an evolution is already pending,
     * it only adds or queues moves, silently. Otherwise it checks for a new evolution and offers
     * moves. When an evolution is found, the move offer is silent, so no move-selection packet
     * competes with the evolution prompt.
     */
    private fun handleLevelUp(event: LevelUpEvent) {
        try {
            val pokemon = event.pokemon
            val player = pokemon.ownerPlayer

            // Obtener el nuevo nivel de forma robusta (por campo o método)
            var newLevel = pokemon.level
            // The new level is probed first as a private field named newLevel, then through a
            // getNewLevel() getter. If both fail, it is taken as pokemon.level + 1. Example: a
            // level 15 Pokémon whose event exposes neither gives 16. A value that is not an Int
            // makes the cast throw, which moves on to the next attempt.
            try {
                val newLevelField = event.javaClass.getDeclaredField("newLevel")
                newLevelField.isAccessible = true
                newLevel = newLevelField.get(event) as Int
            } catch (e: Exception) {
                try {
                    val getNewLevel = event.javaClass.getMethod("getNewLevel")
                    newLevel = getNewLevel.invoke(event) as Int
                } catch (e2: Exception) {
                    ArreglandoCobblemon.LOGGER.warn("[DEBUG] Could not find newLevel field or getter, using pokemon.level + 1 as fallback")
                    newLevel = pokemon.level + 1
                }
            }
            
            ArreglandoCobblemon.LOGGER.info("[DEBUG] LevelUp event triggered for ${pokemon.species.name}: Old=${pokemon.level}, New=$newLevel")

            if (player != null) {
                // Prioridad a la evolución: Si ya hay una evolución pendiente o se detecta una nueva
                // exactamente cuando sube el nivel.
                
                val uuid = pokemon.uuid
                val pending = EvolutionDecisionManager.getPendingEvolution(uuid)

                // While a prompt is outstanding, no second evolution check is made, so a later
                // level-up cannot replace the pending evolution. Moves at the new level are still
                // added or queued, but silently.
                if (pending != null) {
                    ArreglandoCobblemon.LOGGER.info("[DEBUG] Evolution pending, checking move selection silently")
                    // Si ya hay evolución pendiente, solo añadir movimientos (sin abrir GUI todavía)
                    checkAndOfferMoveSelection(pokemon, player, newLevel, true)
                    return
                }
                
                // Chequear si la subida de nivel permite evolucionar
                val isEvolutionPending = checkAndMarkEvolution(pokemon, player, newLevel, true)
                ArreglandoCobblemon.LOGGER.info("[DEBUG] Evolution check result: $isEvolutionPending")
                
                // Pasamos el resultado: si hay evolución, el checkAndOfferMoveSelection será silencioso
                checkAndOfferMoveSelection(pokemon, player, newLevel, isEvolutionPending)
            } else {
                ArreglandoCobblemon.LOGGER.warn("[DEBUG] Player is not ServerPlayer, type: null")
            }
        } catch (t: Throwable) {
            ArreglandoCobblemon.LOGGER.error("[DEBUG] Error in handleLevelUp", t)
        }
    }

    /**
     * Builds and sends the evolution prompt packet, at most once per 100 ms for each Pokémon. The
     * timestamp is stored before sending, so even a failed send holds off another attempt for that
     * window, and for the tick handler's 2000 ms.
     */
    private fun sendEvolutionGUI(player: class_3222, pokemon: com.cobblemon.mod.common.pokemon.Pokemon, rawEvoName: String) {
        try {
            // Evitar envíos repetidos del mismo paquete en pocos milisegundos
            val currentTime = System.currentTimeMillis()
            val lastSent = lastGuiSent[pokemon.uuid] ?: 0L
            if (currentTime - lastSent < 100) return
            lastGuiSent[pokemon.uuid] = currentTime

            // Capitalize for better display
            val pokemonDisplayName = pokemon.species.name.replaceFirstChar { it.uppercase() }
            
            // Limpiar el nombre de la evolución (ej: cobblemon:espeon -> Espeon)
            val cleanEvoName = if (rawEvoName.all { it.isLowerCase() || it.isDigit() || it == ':' || it == '_' }) {
                 // A name made only of lowercase letters, digits, colons and underscores is
                 // treated as an id and reformatted. Anything else passes through unchanged,
                 // including the placeholder Evolución with its capital E and any text containing
                 // a space. Example: cobblemon:mr_mime becomes Mr Mime.
                 rawEvoName.replace("cobblemon:", "").replace("_", " ").split(" ").joinToString(" ") { it.replaceFirstChar { it.uppercase() } }
            } else rawEvoName

            ArreglandoCobblemon.LOGGER.info("[DEBUG] Sending evolution GUI for ${pokemon.species.name} -> ${cleanEvoName}")
            
            try {
                // Send failures are logged here and not rethrown. Callers therefore still return
                // true or interrupt the interaction even when no prompt reached the client.
                NetworkHandler.sendEvoPrompt(
                    player,
                    ClientboundEvolutionPromptPacket(pokemon.uuid, pokemonDisplayName, cleanEvoName)
                )
                ArreglandoCobblemon.LOGGER.info("[DEBUG] Evolution prompt packet sent successfully")
            } catch (e: Exception) {
                ArreglandoCobblemon.LOGGER.error("[DEBUG] Failed to send evolution prompt packet", e)
            }
        } catch (e: Exception) {
            ArreglandoCobblemon.LOGGER.error("Error sending GUI", e)
        }
    }

    /**
     * Walks the current form's evolutions in order and marks the first one that
     * isEvolutionReadyByTest accepts. Marking means: snapshot the history, record it as pending,
     * send the prompt and return true. The method returns false when no evolution is ready, when
     * the held item text contains everstone, or on any reflection failure. handleLevelUp passes
     * isLevelUp true and the friendship listener passes false.
     */
    fun checkAndMarkEvolution(pokemon: com.cobblemon.mod.common.pokemon.Pokemon, player: class_3222, currentLevel: Int, isLevelUp: Boolean = false): Boolean {
        try {
            ArreglandoCobblemon.LOGGER.info("[DEBUG] Checking evolution for ${pokemon.species.name} (Level: $currentLevel, LevelUp: $isLevelUp)")
            // The held item is compared by its toString() text, so any held stack whose text
            // contains everstone blocks every evolution checked here. Stone and cable evolutions
            // started in handleEntityInteract do not pass through this check.
            if (pokemon.heldItem().toString().contains("everstone")) return false
            val form = pokemon.form
            // getEvolutions is found by reflection and its result is cast to Collection<Any>. Any
            // other return type makes the cast throw, and the catch turns that into false.
            val getEvolutionsMethod = form.javaClass.getMethod("getEvolutions")
            @Suppress("UNCHECKED_CAST")
            val evolutions = getEvolutionsMethod.invoke(form) as Collection<Any>
            
            for (evolution in evolutions) {
                val canEvolve = isEvolutionReadyByTest(evolution, pokemon, isLevelUp)
                
                if (canEvolve) {
                    // ¡EVOLUCIÓN LISTA!
                    var evoName = "Evolución"
                    try {
                        val getResultMethod = evolution.javaClass.getMethod("getResult")
                        val result = getResultMethod.invoke(evolution)
                        val getSpecies = result.javaClass.getMethod("getSpecies")
                        evoName = getSpecies.invoke(result).toString()
                    } catch (e: Exception) {}
                    
                    // CAPTURAR HISTORIAL ANTES DE QUE OCURRA LA EVOLUCIÓN
                    val history = getMoveHistory(pokemon)
                    preEvolutionHistory[pokemon.uuid] = history
                    ArreglandoCobblemon.LOGGER.info("[DEBUG] Evolution detected in checkAndMarkEvolution for ${pokemon.species.name}, captured history: $history")
                    
                    EvolutionDecisionManager.setPendingEvolution(pokemon.uuid, evoName, evolution)
                    sendEvolutionGUI(player, pokemon, evoName)
                    return true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Decides whether one evolution can run on its own, without an item. First, classes whose
     * simple name contains Item, Trade, Interact or Exchange are refused. Next, the evolution's
     * own test(pokemon) is tried, and true ends the check. Otherwise each entry of the
     * requirements field is walked and counted. Eevee heading to Espeon or Umbreon is refused
     * whenever a Fairy move is found. Any exception returns false.
     */
    private fun isEvolutionReadyByTest(evolution: Any, pokemon: com.cobblemon.mod.common.pokemon.Pokemon, isLevelUp: Boolean): Boolean {
        val evolutionClass = evolution.javaClass.simpleName
        var resultSpecies = ""
        try {
            val getResultMethod = evolution.javaClass.getMethod("getResult")
            val result = getResultMethod.invoke(evolution)
            val getSpecies = result.javaClass.getMethod("getSpecies")
            resultSpecies = getSpecies.invoke(result).toString().lowercase()
        } catch (e: Exception) {}

        ArreglandoCobblemon.LOGGER.info("[DEBUG] Testing evolution: $evolutionClass for ${pokemon.species.name} -> $resultSpecies")

        // Item, trade and interaction evolutions are left to handleEntityInteract, so this
        // automatic path never offers them.
        if (evolutionClass.contains("Item") || evolutionClass.contains("Trade") || evolutionClass.contains("Interact") || evolutionClass.contains("Exchange")) {
            ArreglandoCobblemon.LOGGER.info("[DEBUG] BLOCKING: Manual evolution type ($evolutionClass)")
            return false
        }
        
        try {
            // Intenta el método test(Pokemon) directamente
            try {
                // Uses the first public method named test with one parameter, whatever its
                // parameter type. If the Pokémon does not fit that type, invoke throws and the
                // error is logged, and the manual check below runs.
                val testMethod = evolution.javaClass.methods.firstOrNull { 
                    it.name == "test" && it.parameterCount == 1
                }
                
                if (testMethod != null) {
                    val result = testMethod.invoke(evolution, pokemon) as? Boolean
                    if (result == true) {
                        ArreglandoCobblemon.LOGGER.info("[DEBUG] Evolution test(pokemon) PASSED for $resultSpecies")
                        
                        // resultSpecies is the lowercased species text, so a match anywhere inside
                        // it counts. The Fairy rule runs only after test() passes, and turns that
                        // pass into a refusal.
                        if (pokemon.species.name.lowercase() == "eevee" && (resultSpecies.contains("espeon") || resultSpecies.contains("umbreon"))) {
                            if (eeveeHasFairyMove(pokemon)) {
                                ArreglandoCobblemon.LOGGER.info("[DEBUG] BLOCKING: Eevee has Fairy move, skipping $resultSpecies in favor of Sylveon")
                                return false
                            }
                        }
                        
                        return true
                    } else if (result == false) {
                         ArreglandoCobblemon.LOGGER.info("[DEBUG] Evolution test(pokemon) FAILED for $resultSpecies")
                         // No retornamos todavía, probaremos los requirements manuales como fallback o verificación extra
                    }
                }
            } catch (e: Exception) {
                ArreglandoCobblemon.LOGGER.error("[DEBUG] Error calling test(pokemon)", e)
            }

            // Fallback: verificación manual de requirements
            var requirementsField: java.lang.reflect.Field? = null
            // The requirements field is searched up the class chain, stopping before Any, because
            // it may be declared on a superclass of the concrete evolution class. The first class
            // that declares it wins.
            var currentClass: Class<*>? = evolution.javaClass
            while (currentClass != null && currentClass != Any::class.java) {
                requirementsField = currentClass.declaredFields.find { it.name == "requirements" }
                if (requirementsField != null) break
                currentClass = currentClass.superclass
            }

            // If no requirements field exists, or its value is not a Collection, the method skips
            // the walk and ends with false at the bottom.
            if (requirementsField != null) {
                requirementsField.isAccessible = true
                val requirements = requirementsField.get(evolution) as? Collection<*>
                
                if (requirements != null) {
                    ArreglandoCobblemon.LOGGER.info("[DEBUG] Manual requirements check for $resultSpecies (${requirements.size} reqs)")

                    // Sin requisitos: solo se sigue evaluando si es una evolución por nivel
                    if (requirements.isEmpty() && !evolutionClass.contains("Level")) {
                        // An empty list goes on to the loop only when the class name contains
                        // Level. Then satisfiedCount 0 >= size 0 gives true, so a bare level
                        // evolution with no requirements counts as ready.
                        return false
                    }
                    
                    // Counts the requirements treated as met. A requirement that explicitly fails
                    // in a branch below returns false for the whole evolution at once, so the
                    // count only matters when nothing failed outright.
                    var satisfiedCount = 0
                    
                    for (req in requirements) {
                        // Null entries are skipped without being counted, but requirements.size
                        // still includes them. Example: one null among two requirements caps the
                        // count at 1 of 2, and the check fails.
                        if (req == null) continue
                        val reqClass = req.javaClass.simpleName
                        val reqStr = req.toString().lowercase()
                        
                        ArreglandoCobblemon.LOGGER.info("[DEBUG] Inspecting req: $reqClass | String: $reqStr")
                        
                        // 1. Chequeo Genérico: Método test(Pokemon) en la condición misma
                        var failedTest = false
                        // A requirement with a one-argument test method is asked first. True
                        // counts it and skips the name checks through continue. False only sets
                        // failedTest; the name branches below still run and may count the
                        // requirement anyway.
                        try {
                            val testReq = req.javaClass.methods.find { it.name == "test" && it.parameterCount == 1 }
                            if (testReq != null) {
                                val result = testReq.invoke(req, pokemon) as? Boolean
                                if (result == true) {
                                    ArreglandoCobblemon.LOGGER.info("[DEBUG] Req $reqClass PASSED test()")
                                    satisfiedCount++
                                    continue
                                } else if (result == false) {
                                    ArreglandoCobblemon.LOGGER.info("[DEBUG] Req $reqClass FAILED test()")
                                    failedTest = true
                                }
                            }
                        } catch (e: Exception) {}

                        // handled is false only for the else branch. Every matched branch either
                        // returns false early or evaluates to true, so an unrecognised requirement
                        // is still counted as satisfied further down, unless its own test() failed.
                        val handled = when {
                            // 2. Chequeos específicos por nombre de clase o texto del requisito
                            reqClass.contains("Time") || reqStr.contains("time") -> {
                                // Day and night are taken from the requirement's text and fields.
                                // Boolean fields whose name contains night or day set the flags
                                // directly. A field named range, or whose class name contains
                                // TimeRange, has its text and its own field values scanned for day
                                // and night. The flags are then compared with the world's
                                // method_8530() result, stored as isDay.
                                val player = pokemon.ownerPlayer
                                val world = player?.method_37908()
                                if (world != null) {
                                    val isDay = world.method_8530()
                                    var isDayReq = reqStr.contains("day")
                                    var isNightReq = reqStr.contains("night")
                                    
                                    req.javaClass.declaredFields.forEach { f ->
                                        try {
                                            f.isAccessible = true
                                            val v = f.get(req)
                                            val n = f.name.lowercase()
                                            // Si encontramos el campo, seguimos "pelando" si es un contenedor (TimeRange)
                                            if (v != null) {
                                                ArreglandoCobblemon.LOGGER.info("[DEBUG] Time Req Field: $n = $v")
                                                if (v is Boolean) {
                                                    if (n.contains("night")) isNightReq = v
                                                    if (n.contains("day")) isDayReq = v
                                                } else if (n == "range" || v.javaClass.name.contains("TimeRange")) {
                                                    val rangeStr = v.toString().lowercase()
                                                    if (rangeStr.contains("day")) isDayReq = true
                                                    if (rangeStr.contains("night")) isNightReq = true
                                                    
                                                    v.javaClass.declaredFields.forEach { rf ->
                                                        try {
                                                            rf.isAccessible = true
                                                            val rv = rf.get(v).toString().lowercase()
                                                            if (rv.contains("day")) isDayReq = true
                                                            if (rv.contains("night")) isNightReq = true
                                                        } catch(e: Exception) {}
                                                    }
                                                }
                                            }
                                        } catch(e: Exception) {}
                                    }
                                    
                                    // Si no detectamos caso, intentamos desde el string
                                    if (!isDayReq && !isNightReq) {
                                        // Used only when nothing above set a flag. Since the same
                                        // text already set the initial values, this only matters
                                        // when Boolean fields reset both flags to false.
                                        if (reqStr.contains("day")) isDayReq = true
                                        if (reqStr.contains("night")) isNightReq = true
                                    }

                                    ArreglandoCobblemon.LOGGER.info("[DEBUG] Time Check: isDay=$isDay | isDayReq=$isDayReq | isNightReq=$isNightReq")
                                    
                                    // Example: a night requirement checked while isDay is true
                                    // returns false for the whole evolution. If both flags end up
                                    // true, this branch always returns false, because each value
                                    // of isDay fails one of the two checks.
                                    if (isDayReq && !isDay) return false
                                    if (isNightReq && isDay) return false
                                    satisfiedCount++
                                    true
                                } else {
                                    // Without an owner player or world, the branch counts nothing
                                    // but still reports handled. The last-chance increment is then
                                    // skipped, so the total cannot be reached and the manual check
                                    // returns false.
                                    true
                                }
                            }
                            reqClass.contains("Move") || reqStr.contains("move") || reqClass.contains("Type") -> {
                                // Covers requirements about moves or types. If the text or any
                                // field value mentions fairy, or a field value contains had, the
                                // Pokémon needs a move whose type text contains fairy or hada.
                                // Otherwise a specific move name is taken from the fields, and one
                                // known move must match it.
                                val moves = pokemon.moveSet.getMoves()
                                // Extraer tipo (ej: FAIRY)
                                var targetType: String? = null
                                if (reqStr.contains("fairy")) targetType = "fairy"
                                req.javaClass.declaredFields.forEach { f ->
                                    try {
                                        f.isAccessible = true
                                        val v = f.get(req).toString().lowercase()
                                        if (v.contains("fairy")) targetType = "fairy"
                                        if (v.contains("had")) targetType = "fairy"
                                    } catch(e: Exception) {}
                                }

                                if (targetType != null) {
                                    val hasType = moves.any { m ->
                                        try {
                                            // The move's type is read from
                                            // getTemplate().getType(), then from getType() on the
                                            // move, then from the move's own text. Each step is
                                            // used only if the one before it throws.
                                            val typeName = try {
                                                val getTemplate = m.javaClass.getMethod("getTemplate")
                                                val template = getTemplate.invoke(m)
                                                val getType = template.javaClass.getMethod("getType")
                                                getType.invoke(template).toString().lowercase()
                                            } catch (e: Exception) {
                                                try {
                                                    m.javaClass.getMethod("getType").invoke(m).toString().lowercase()
                                                } catch (e2: Exception) {
                                                    m.toString().lowercase()
                                                }
                                            }
                                            ArreglandoCobblemon.LOGGER.info("[DEBUG] Checking move type: $typeName against $targetType")
                                            typeName.contains(targetType) || (targetType == "fairy" && typeName.contains("hada"))
                                        } catch(e: Exception) { false }
                                    }
                                    if (!hasType) return false
                                    satisfiedCount++
                                    true
                                } else {
                                    // Si es movimiento específico
                                    var moveName = ""
                                    // moveName becomes the last field value visited whose text
                                    // contains a colon or is longer than 3 characters. If there is
                                    // none, the requirement's whole text is used.
                                    req.javaClass.declaredFields.forEach { f ->
                                        try {
                                            f.isAccessible = true
                                            val v = f.get(req).toString().lowercase()
                                            if (v.contains(":") || v.length > 3) moveName = v
                                        } catch(e: Exception) {}
                                    }
                                    if (moveName.isEmpty()) moveName = reqStr
                                    
                                    // The test is whether moveName contains the move's text with
                                    // cobblemon: removed. Example: a moveName of cobblemon:tackle
                                    // and a move whose text is tackle match.
                                    val knowsMove = moves.any { m ->
                                        val s = m.toString().lowercase()
                                        moveName.contains(s.replace("cobblemon:", ""))
                                    }
                                    if (!knowsMove) return false
                                    satisfiedCount++
                                    true
                                }
                            }
                            reqClass.contains("Friendship") || reqStr.contains("friendship") -> {
                                // Umbral por defecto si no se encuentra el campo
                                var threshold = 160
                                // threshold starts at 160 and is overwritten by every Number
                                // field, so the last numeric field visited wins. Example:
                                // friendship 150 against a threshold of 160 returns false for the
                                // whole evolution.
                                req.javaClass.declaredFields.forEach { f ->
                                    try {
                                        f.isAccessible = true
                                        val v = f.get(req)
                                        if (v is Number) threshold = v.toInt()
                                    } catch(e: Exception) {}
                                }
                                if (pokemon.friendship < threshold) {
                                    ArreglandoCobblemon.LOGGER.info("[DEBUG] BLOCKING: Friendship ${pokemon.friendship} < $threshold")
                                    return false
                                }
                                satisfiedCount++
                                true
                            }
                            reqClass.contains("Level") || reqStr.contains("level") -> {
                                var minLevel = 0
                                // minLevel is likewise the last numeric field visited, or 0 when
                                // there is none. Example: a level 20 Pokémon facing a requirement
                                // holding 22 returns false.
                                req.javaClass.declaredFields.forEach { f ->
                                    try {
                                        f.isAccessible = true
                                        val v = f.get(req)
                                        if (v is Number) minLevel = v.toInt()
                                    } catch(e: Exception) {}
                                }
                                
                                if (pokemon.level < minLevel) return false
                                
                                // Un requisito de subida de nivel solo cuenta si venimos de un level up
                                if (reqStr.contains("level_up") && !isLevelUp) return false
                                
                                satisfiedCount++
                                true
                            }
                            reqClass.contains("Held") || reqStr.contains("held") -> {
                                // targetItem is the last field value visited whose text contains a
                                // colon or is longer than 3 characters, with cobblemon: removed.
                                // An empty target accepts any held item. Otherwise the held
                                // stack's text must contain the target.
                                val held = pokemon.heldItem().toString().lowercase()
                                var targetItem = ""
                                req.javaClass.declaredFields.forEach { f ->
                                    try {
                                        f.isAccessible = true
                                        val v = f.get(req).toString().lowercase()
                                        if (v.contains(":") || v.length > 3) targetItem = v.replace("cobblemon:", "")
                                    } catch(e: Exception) {}
                                }
                                if (targetItem.isNotEmpty() && !held.contains(targetItem)) return false
                                satisfiedCount++
                                true
                            }
                            else -> false
                        }

                        // 3. Última oportunidad para lo no identificado
                        if (!handled && !failedTest) {
                            // Si llegamos aquí y no lo analizamos por nombre/string, 
                            // lo tratamos como satisfecho para no bloquear evoluciones de items raros
                            satisfiedCount++
                        }
                    }
                    
                    // Applies the same Fairy-move rule as after test(), so the Eevee exclusion
                    // also holds when the result comes from the manual walk.
                    if (pokemon.species.name.lowercase() == "eevee" && (resultSpecies.contains("espeon") || resultSpecies.contains("umbreon"))) {
                        if (eeveeHasFairyMove(pokemon)) {
                            ArreglandoCobblemon.LOGGER.info("[DEBUG] BLOCKING: Eevee has Fairy move, blocking $resultSpecies in favor of Sylveon")
                            return false
                        }
                    }
                    
                    val totalRequirements = requirements.size
                    // Uses >= so that unrecognised requirements, which are counted as satisfied
                    // unless their own test() failed, still allow a pass. For example, 2
                    // requirements with 1 matched by test() and 1 unhandled gives 2/2.
                    val finalResult = satisfiedCount >= totalRequirements
                    ArreglandoCobblemon.LOGGER.info("[DEBUG] Final manual check result for $resultSpecies: $finalResult ($satisfiedCount/$totalRequirements)")
                    return finalResult
                }
            }
        } catch (e: Exception) {
            // Any exception in the walk makes this evolution count as not ready.
            // checkAndMarkEvolution then moves on to the next evolution in the list.
            ArreglandoCobblemon.LOGGER.error("[DEBUG] Error testing evolution", e)
            return false
        }
        return false
    }

    /**
     * Runs when the player answers a prompt. On accept, the pending Evolution is run against the
     * party member through forceEvolve, or evolve if that is absent. The triggering item is then
     * used up, and evolution moves are checked against the pre-evolution snapshot. On reject, the
     * pending record is dropped and moves for the current level are offered non-silently. Both
     * paths end by clearing the decision and the stored stack.
     */
    fun handleEvolutionDecision(player: class_3222, pokemonId: UUID, accept: Boolean) {
        try {
            // The decision is stored before the evolution is forced. If handleEvolutionAccepted
            // fires again during forceEvolve, it finds true, clears it and lets the event proceed
            // instead of cancelling. Once this answer is handled, it is cleared, so it never
            // decides a later evolution.
            EvolutionDecisionManager.setDecision(pokemonId, accept)
            
            if (accept) {
                // El jugador aceptó en la GUI, ahora ejecutamos la evolución manualmente
                val pending = EvolutionDecisionManager.getPendingEvolution(pokemonId)
                // With no pending record, for example after an earlier answer already cleared it,
                // the accept path does nothing beyond the common cleanup.
                if (pending != null) {
                    val evolution = pending.evolution
                    try {
                        // Obtener el Pokemon del jugador
                        val party = com.cobblemon.mod.common.Cobblemon.storage.getParty(player)
                        val pokemon = party.find { it.uuid == pokemonId }
                        
                        if (pokemon != null) {
                            // Forzar la evolución
                            val evolutionClass = evolution.javaClass
                            val methods = evolutionClass.methods
                            
                            // Buscar método 'forceEvolve' o intentar 'evolve'
                            val method = methods.find { it.name == "forceEvolve" } 
                                ?: methods.find { it.name == "evolve" }
                            
                            // The first public method named forceEvolve is used, otherwise the
                            // first named evolve. It is invoked with the Pokémon as its only
                            // argument. If neither exists, nothing evolves and no item is used,
                            // but the pending record is still cleared below.
                            if (method != null) {
                                // Ejecutar la evolución con el Pokemon actual
                                method.invoke(evolution, pokemon)
                                // The stone or item that started the evolution is used up.
                                pendingItemStacks[pokemonId]?.method_7934(1)
                                
                                // Intentar forzar la sincronización del Pokemon con los clientes
                                try {
                                    // sendUpdateToPlayers is looked up with no parameters and
                                    // invoked. If it is missing or fails, the error is ignored.
                                    pokemon.javaClass.getMethod("sendUpdateToPlayers").invoke(pokemon)
                                } catch (e2: Exception) {
                                    // No crítico
                                }

                                // preEvolutionHistory is read here but not removed. If the forced
                                // evolution raises EVOLUTION_COMPLETE, handleEvolution removes the
                                // snapshot and runs the same move check. processNewMoves then
                                // skips the moves already known or queued by this first run.
                                ArreglandoCobblemon.LOGGER.info("[DEBUG] Evolution accepted, checking moves for ${pokemon.species.name}")
                                
                                // Recuperar el historial capturado antes de la evolución
                                val historyToSkip = preEvolutionHistory[pokemon.uuid]
                                
                                // Verificar nuevos movimientos tras la evolución, pasando el historial
                                checkEvolutionMoves(pokemon, player, historyToSkip)
                            }
                        } else {
                            player.method_43496(class_2561.method_43471("arreglandocobblemon.message.pokemon_not_found"))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Cleared after the attempt whether or not the Pokémon was found, so the tick
                // handler stops re-sending the prompt.
                EvolutionDecisionManager.clearPendingEvolution(pokemonId)
            } else {
                // Rechazo: limpiar la evolución pendiente
                EvolutionDecisionManager.clearPendingEvolution(pokemonId)
                
                // Si rechazó, ofrecemos movimientos del nivel actual si toca
                val party = com.cobblemon.mod.common.Cobblemon.storage.getParty(player)
                // party.get(uuid) is used here, while the accept path searches with find. In both
                // cases, a Pokémon that is not in the party gets no move offer.
                val pokemon = party.get(pokemonId)
                if (pokemon != null) {
                    checkAndOfferMoveSelection(pokemon, player, pokemon.level, false)
                }
            }
            // This cleanup runs for both answers, but only when nothing threw first. An exception
            // from the reject path, such as from getParty, reaches the outer catch and skips it.
            EvolutionDecisionManager.clearDecision(pokemonId)
            pendingItemStacks.remove(pokemonId)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Listens for EVOLUTION_COMPLETE: after any evolution of an owned Pokémon, it checks for moves
     * granted by evolving. remove returns null when no snapshot was taken, and processNewMoves
     * then reads the current history instead.
     */
    private fun handleEvolution(event: EvolutionCompleteEvent) {
        try {
            val pokemon = event.pokemon
            val player = pokemon.ownerPlayer ?: return
            
            // Recuperar el historial que capturamos antes de la evolución
            val historyToSkip = preEvolutionHistory.remove(pokemon.uuid)
            ArreglandoCobblemon.LOGGER.info("[DEBUG] Evolution complete for ${pokemon.species.name}. History to skip: $historyToSkip")
            
            checkEvolutionMoves(pokemon, player, historyToSkip)
        } catch (e: Exception) {
            ArreglandoCobblemon.LOGGER.error("[DEBUG] Error in handleEvolution", e)
        }
    }

    /**
     * Captures the Pokémon and player at scheduling time. The timer hands it to the server thread,
     * which runs it with its other tasks.
     */
    private class CheckEvolutionMovesTask(private val pokemon: com.cobblemon.mod.common.pokemon.Pokemon, private val player: class_3222) : TimerTask() {
        /**
         * Checks the queue again when it runs, because it may have been emptied during the
         * one-second delay. Only the move returned by peekNextPendingMove is sent, together with
         * the current move names taken from each move's name property. Errors are ignored.
         */
        override fun run() {
            val uuid = pokemon.uuid
            if (PendingMovesManager.hasPendingMoves(uuid)) {
                ArreglandoCobblemon.LOGGER.info("[DEBUG] Forcing GUI after evolution moves check for ${pokemon.species.name}")
                try {
                    val nextMove = PendingMovesManager.peekNextPendingMove(uuid)
                    if (nextMove != null) {
                        val currentMoves = pokemon.moveSet.getMoves().map { it.name }
                        NetworkHandler.sendMoveSelection(
                            player,
                            ClientboundMoveSelectionPacket(
                                uuid,
                                pokemon.species.name,
                                currentMoves,
                                nextMove
                            )
                        )
                    }
                } catch (e: Exception) {
                    // Ignorar error en la tarea diferida
                }
            }
        }
    }

    /**
     * Collects the moves an evolved Pokémon should gain: the level-up entries for levels 0 and 1
     * and for its current level, plus getEvolutionMoves when the learnset has it. Every batch goes
     * through processNewMoves silently. If anything ended up queued, one selection packet is
     * scheduled on the timer. If getMoves or getLevelUpMoves is missing, the method returns
     * without checking anything.
     */
    private fun checkEvolutionMoves(pokemon: com.cobblemon.mod.common.pokemon.Pokemon, player: class_3222, historyToSkip: Set<String>? = null) {
        try {
            val form = pokemon.form
            // getMoves is found by name alone and invoked with no arguments. A null learnset ends
            // the method.
            val method = form.javaClass.methods.find { it.name == "getMoves" } ?: return
            val learnset = method.invoke(form) ?: return
            
            // 1. CHEQUEAR LEVEL 0 (movimientos que se aprenden al evolucionar)
            val levelUpMethod = learnset.javaClass.methods.find { it.name == "getLevelUpMoves" } ?: return
            @Suppress("UNCHECKED_CAST")
            val movesMap = levelUpMethod.invoke(learnset) as Map<Int, Collection<Any>>
            
            ArreglandoCobblemon.LOGGER.info("[DEBUG] checkEvolutionMoves for ${pokemon.species.name} level ${pokemon.level}")
            ArreglandoCobblemon.LOGGER.info("[DEBUG] Available levels in map: ${movesMap.keys}")
            
            // The level 0 and level 1 entries are processed on every evolution, whatever the
            // current level. At level 1, the level-1 list is processed twice, and the second pass
            // skips moves already added or queued by the first.
            movesMap[0]?.let { 
                ArreglandoCobblemon.LOGGER.info("[DEBUG] Level 0 moves found: ${it.size}")
                processNewMoves(it, pokemon, player, "evolución nivel 0", silent = true, historyToSkip = historyToSkip) 
            }

            // 2. CHEQUEAR LEVEL 1 (Movimientos de evolución alternativa)
            movesMap[1]?.let { 
                ArreglandoCobblemon.LOGGER.info("[DEBUG] Level 1 moves found: ${it.size}")
                processNewMoves(it, pokemon, player, "evolución nivel 1", silent = true, historyToSkip = historyToSkip) 
            }
            
            // 3. CHEQUEAR MOVIMIENTOS DEL NIVEL ACTUAL (por si la evolución ocurre justo en el nivel que toca)
            movesMap[pokemon.level]?.let { 
                processNewMoves(it, pokemon, player, "evolución nivel ${pokemon.level}", silent = true, historyToSkip = historyToSkip) 
            }
            
            // Intento secundario: buscar métodos específicos de movimientos de evolución si existen
            val getEvolutionMovesMethod = learnset.javaClass.methods.find { it.name == "getEvolutionMoves" }
            if (getEvolutionMovesMethod != null) {
                @Suppress("UNCHECKED_CAST")
                val evoMoves = getEvolutionMovesMethod.invoke(learnset) as? Collection<Any>
                if (evoMoves != null && evoMoves.isNotEmpty()) {
                    ArreglandoCobblemon.LOGGER.info("[DEBUG] Found ${evoMoves.size} evolution-specific moves")
                    processNewMoves(evoMoves, pokemon, player, "evolución especial", silent = true, historyToSkip = historyToSkip)
                }
            }

            // Disparar GUI siempre al final como seguro si quedaron movimientos pendientes
            if (PendingMovesManager.hasPendingMoves(pokemon.uuid)) {
                ArreglandoCobblemon.LOGGER.info("[DEBUG] Forcing GUI after evolution moves check for ${pokemon.species.name}")
                // Abrir la GUI tras un retraso de 1 segundo
                movePromptTimer.schedule(kotlin.concurrent.timerTask { player.field_13995.execute(CheckEvolutionMovesTask(pokemon, player)) }, 1000)
            }
            
        } catch (e: Exception) {
            ArreglandoCobblemon.LOGGER.error("[DEBUG] Error in checkEvolutionMoves", e)
        }
    }

    /**
     * Offers only the level-up moves listed exactly at the given level; other levels are not
     * looked at. silent false lets processNewMoves send a selection packet when anything is
     * queued. No history is passed, so processNewMoves reads the current history itself.
     */
    fun checkAndOfferMoveSelection(pokemon: com.cobblemon.mod.common.pokemon.Pokemon, player: class_3222, level: Int, silent: Boolean) {
        try {
            ArreglandoCobblemon.LOGGER.info("[DEBUG] Checking move selection for ${pokemon.species.name} at level $level, silent=$silent, moveSet size: ${pokemon.moveSet.count()}")
            val form = pokemon.form
            val method = form.javaClass.methods.find { it.name == "getMoves" } ?: return
            val learnset = method.invoke(form) ?: return
            
            val levelUpMethod = learnset.javaClass.methods.find { it.name == "getLevelUpMoves" } ?: return
            @Suppress("UNCHECKED_CAST")
            val movesMap = levelUpMethod.invoke(learnset) as Map<Int, Collection<Any>>
            
            // Map keys are levels. A missing key means there is nothing to learn, which is only
            // logged.
            val moves = movesMap[level]
            ArreglandoCobblemon.LOGGER.info("[DEBUG] Moves at level $level: ${moves?.size ?: 0}")
            moves?.let { 
                processNewMoves(it, pokemon, player, "nivel $level", silent = silent) 
            } ?: ArreglandoCobblemon.LOGGER.info("[DEBUG] No moves to learn at level $level")
        } catch (e: Exception) {
            ArreglandoCobblemon.LOGGER.error("[DEBUG] Error in checkAndOfferMoveSelection", e)
        }
    }

    /**
     * Builds the set of lowercase move names the Pokémon was taught before. It tries each of seven
     * method names on both the Pokémon and its moveSet, invoking them with no arguments, and pools
     * every name that comes out. A name that does not exist, or throws, is skipped. If none match,
     * the result is an empty set, not an error.
     */
    private fun getMoveHistory(pokemon: com.cobblemon.mod.common.pokemon.Pokemon): Set<String> {
        val history = mutableSetOf<String>()
        try {
            // Buscamos en Pokemon y MoveSet
            val objectsToTry = listOf(pokemon, pokemon.moveSet)
            val historyMethods = listOf(
                "getRecallMoves", "getBenchedMoves", "getLearnedMoves", 
                "getBenched", "getHistory", "getExtraMoves", "getRelearnableMoves"
            )
            
            for (obj in objectsToTry) {
                for (methodName in historyMethods) {
                    try {
                        val method = obj.javaClass.methods.find { it.name == methodName }
                        if (method != null) {
                            val result = method.invoke(obj) ?: continue
                            
                            // Collections and other Iterables are read element by element. Both
                            // branches do the same work, with Collection tried first.
                            if (result is Collection<*>) {
                                result.forEach { move ->
                                    extractMoveName(move)?.let { history += it }
                                }
                            } else if (result is Iterable<*>) {
                                result.forEach { move ->
                                    extractMoveName(move)?.let { history += it }
                                }
                            } else {
                                // Si devuelve un MoveSet u otro objeto, intentamos ver si tiene un "moves" o similar
                                val getMovesMethod = result.javaClass.methods.find { it.parameterCount == 0 && (it.returnType.isAssignableFrom(Collection::class.java) || it.name == "getMoves") }
                                // For any other result, the first zero-argument method named
                                // getMoves, or declared to return Collection or one of its
                                // supertypes such as Iterable or Object, is used. Its result is
                                // read only if it is Iterable.
                                if (getMovesMethod != null) {
                                    val movesList = getMovesMethod.invoke(result) as? Iterable<*>
                                    movesList?.forEach { move ->
                                        extractMoveName(move)?.let { history += it }
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Continuar con el siguiente método
                    }
                }
            }
        } catch (e: Exception) {
        }
        return history
    }

    /**
     * Turns a move, template or name into a lowercase name, or null. Strings are lowercased as
     * they are. Other objects are tried in order: getTemplate().getName() if it is a String, then
     * getName() if it is a String. Next comes the text of the first zero-argument method whose
     * name contains DisplayName, then the first declared field whose name contains name if it
     * holds a String. Any reflection error gives null.
     */
    private fun extractMoveName(move: Any?): String? {
        if (move == null) return null
        if (move is String) return move.lowercase()
        
        return try {
            // Intentar obtener template.name
            val getTemplate = move.javaClass.methods.find { it.name == "getTemplate" && it.parameterCount == 0 }
            val template = getTemplate?.invoke(move)
            if (template != null) {
                val getNameTemplate = template.javaClass.methods.find { it.name == "getName" && it.parameterCount == 0 }
                val templateName = getNameTemplate?.invoke(template) as? String
                if (templateName != null) return templateName.lowercase()
            }
            
            // Intentar obtener move.name (caso de Move directo)
            val getName = move.javaClass.methods.find { it.name == "getName" && it.parameterCount == 0 }
            val name = getName?.invoke(move) as? String
            if (name != null) return name.lowercase()
            
            // Intentar por un método de nombre visible (DisplayName)
            val getDisplayName = move.javaClass.methods.find { it.name.contains("DisplayName") && it.parameterCount == 0 }
            // Once a DisplayName method is found, its toString() is returned in whatever form it
            // has, so names from this step may differ from those returned by getName.
            val dispName = getDisplayName?.invoke(move)?.toString()
            if (dispName != null) return dispName.lowercase()
            
            // Como último recurso, intentar por un campo cuyo nombre contenga "name"
            val nameField = move.javaClass.declaredFields.find { it.name.lowercase().contains("name") }
            if (nameField != null) {
                nameField.isAccessible = true
                (nameField.get(move) as? String)?.lowercase()
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * For each candidate move, skips it when its name is in the current moveset, in the history
     * set, or already pending. Otherwise the move is added straight to a moveset with fewer than
     * four moves. It is queued in PendingMovesManager when the set is full or adding fails. When
     * silent is false and anything is queued, one selection packet for the next queued move is
     * sent.
     */
    private fun processNewMoves(moves: Collection<Any>, pokemon: com.cobblemon.mod.common.pokemon.Pokemon, player: class_3222, source: String, silent: Boolean, historyToSkip: Set<String>? = null) {
        try {
            // currentMoves is computed once before the loop, so a move added earlier in this call
            // is not seen as known by a later duplicate in the same list. learnedMoves is read
            // fresh only when historyToSkip is null. An empty snapshot is used as is, so then
            // nothing is skipped because of history.
            val currentMoves = pokemon.moveSet.getMoves().mapNotNull { extractMoveName(it) }.toSet()
            
            // Usar el historial pre-evolución capturado o, si no hay, el historial de Cobblemon
            val learnedMoves = historyToSkip ?: getMoveHistory(pokemon)
            
            ArreglandoCobblemon.LOGGER.info("[DEBUG] Current moves: $currentMoves")
            ArreglandoCobblemon.LOGGER.info("[DEBUG] Learned moves history to skip: $learnedMoves")
            
            val moveSet = pokemon.moveSet
            
            ArreglandoCobblemon.LOGGER.info("[DEBUG] Processing ${moves.size} moves for ${pokemon.species.name} (Source: $source, Silent: $silent)")
            moves.forEach { moveT ->
                try {
                    val name = extractMoveName(moveT) ?: return@forEach
                    val capitalizedName = name.replaceFirstChar { it.uppercase() }
                    
                    val alreadyKnows = currentMoves.contains(name)
                    val inHistory = learnedMoves.contains(name)
                    // isMovePending is asked with the capitalised name, which is how
                    // addPendingMove stores it below. Known and history checks compare lowercase
                    // names, while the queue check compares the capitalised form. Example: tackle
                    // is looked up in the queue as Tackle.
                    val isPending = PendingMovesManager.isMovePending(pokemonId = pokemon.uuid, moveName = capitalizedName)

                    if (!alreadyKnows && !inHistory && !isPending) {
                        ArreglandoCobblemon.LOGGER.info("[DEBUG] Found new move to learn: $name")
                        // count() is read again on each pass. Example: with 3 moves, the first new
                        // move is added if add succeeds, and the next one is queued.
                        if (moveSet.count() < 4) {
                            ArreglandoCobblemon.LOGGER.info("[DEBUG] Adding move $name automatically (set size: ${moveSet.count()})")
                            try {
                                // 1. Crear la instancia del movimiento
                                val move = try {
                                    // An instance is made by calling create() on the candidate. If
                                    // that fails, create() is called on its getTemplate() result.
                                    // null means there was no template. If the template has no
                                    // create method, the throw is caught below and the move is
                                    // queued.
                                    moveT.javaClass.getMethod("create").invoke(moveT)
                                } catch (e: Exception) {
                                    // Si el objeto es un Move (no template), intentar obtener el template primero
                                    val getTemplate = moveT.javaClass.methods.find { it.name == "getTemplate" }
                                    val template = getTemplate?.invoke(moveT)
                                    if (template != null) {
                                        val createMethod = template.javaClass.getMethod("create")
                                        createMethod.invoke(template)
                                    } else null
                                }
                                
                                if (move != null) {
                                    // 2. Usar el método add(Move)
                                    val addMethod = moveSet.javaClass.methods.find { 
                                        // add is taken as the first one-argument method whose
                                        // parameter type name contains Move. If none matches, the
                                        // move is queued rather than dropped.
                                        it.name == "add" && it.parameterCount == 1 && it.parameterTypes[0].name.contains("Move")
                                    }
                                    
                                    if (addMethod != null) {
                                        addMethod.invoke(moveSet, move)
                                        ArreglandoCobblemon.LOGGER.info("[DEBUG] Move $name added successfully")
                                    } else {
                                        ArreglandoCobblemon.LOGGER.warn("[DEBUG] Could not find add(Move) method in MoveSet")
                                        PendingMovesManager.addPendingMove(pokemon.uuid, capitalizedName)
                                    }
                                } else {
                                    ArreglandoCobblemon.LOGGER.warn("[DEBUG] Could not create move instance for $name")
                                    PendingMovesManager.addPendingMove(pokemon.uuid, capitalizedName)
                                }
                            } catch (e: Exception) {
                                ArreglandoCobblemon.LOGGER.error("[DEBUG] Failed to add move $name automatically, adding to pending", e)
                                PendingMovesManager.addPendingMove(pokemon.uuid, capitalizedName)
                            }
                        } else {
                            ArreglandoCobblemon.LOGGER.info("[DEBUG] Move set full, adding $name to pending moves")
                            PendingMovesManager.addPendingMove(pokemon.uuid, capitalizedName)
                        }
                    } else {
                        ArreglandoCobblemon.LOGGER.info("[DEBUG] Skipping $name: knows=$alreadyKnows, history=$inHistory, pending=$isPending")
                    }
                } catch (e: Exception) {
                    ArreglandoCobblemon.LOGGER.error("[DEBUG] Error processing move item", e)
                }
            }

            // AVISAR AL CLIENTE SI HAY MOVIMIENTOS PENDIENTES PARA QUE ABRA EL GUI
            if (!silent) {
                // One packet is sent per call, for the result of peekNextPendingMove, with the
                // current move names taken from each move's name property.
                if (PendingMovesManager.hasPendingMoves(pokemon.uuid)) {
                    val nextMove = PendingMovesManager.peekNextPendingMove(pokemon.uuid)
                    if (nextMove != null) {
                        ArreglandoCobblemon.LOGGER.info("[DEBUG] Sending move selection GUI for $nextMove")
                        val currentMoveNames = moveSet.getMoves().map { it.name }
                        NetworkHandler.sendMoveSelection(
                            player,
                            ClientboundMoveSelectionPacket(
                                pokemon.uuid, 
                                pokemon.species.name, 
                                currentMoveNames, 
                                nextMove
                            )
                        )
                    }
                }
            }
        } catch (t: Throwable) {
            ArreglandoCobblemon.LOGGER.error("[DEBUG] Error in processNewMoves", t)
        }
    }

    /**
     * Handles a player using something on an entity. Only class_3222 players and the
     * class_1268.field_5808 hand are considered; everything else passes. A Pokémon with a pending
     * evolution blocks the interaction with a warning. Otherwise, if the owner holds an item that
     * matches one of the current form's evolutions, that evolution is made pending. The stack is
     * then remembered for consumption on accept, the prompt is sent and the interaction is
     * interrupted.
     */
    private fun handleEntityInteract(player: class_1657, target: class_1297, hand: class_1268): EventResult {
        if (player !is class_3222) return EventResult.pass()
        if (hand != class_1268.field_5808) return EventResult.pass()

        try {
            // Verificar si el objetivo es un PokemonEntity
            // Usamos una comprobación por nombre de clase
            val isPokemon = target.javaClass.name.contains("PokemonEntity")
            
            // The entity is recognised by its class name containing PokemonEntity. Its Pokémon is
            // read through getPokemon() and cast; a failed lookup or cast is caught, and the
            // interaction passes.
            if (isPokemon) {
                // Acceder a la propiedad 'pokemon' de forma reflectiva
                val getPokemon = target.javaClass.getMethod("getPokemon")
                // The pending-evolution block below applies to whichever player interacts, not
                // only the owner. The item check after it requires the owner.
                val pokemon = getPokemon.invoke(target) as com.cobblemon.mod.common.pokemon.Pokemon
                
                // BLOQUEO: Si el Pokémon tiene una evolución pendiente, impedir la interacción
                if (EvolutionDecisionManager.getPendingEvolution(pokemon.uuid) != null) {
                    player.method_43496(class_2561.method_43469("arreglandocobblemon.message.evolution_warning", pokemon.species.name))
                    return EventResult.interruptTrue()
                }

                // 2. APLICAR PIEDRA O CABLE DE LINK (Soluciona Eevee, Gloom, etc.)
                // Only the owner's stone or cable can start an evolution of the Pokémon.
                val heldItemStack = player.method_6047()
                // When method_7960() is true for the held stack, the item check is skipped and the
                // interaction passes.
                if (!heldItemStack.method_7960() && pokemon.ownerPlayer == player) {
                    // The id text is split on colons and the last part kept. Example:
                    // cobblemon:fire_stone gives fire_stone, and an id without a colon is used
                    // whole.
                    val itemId = class_7923.field_41178.method_10221(heldItemStack.method_7909()).toString()
                    val itemName = itemId.split(":").last()
                    
                    // Buscar en la lista de evoluciones de la forma actual
                    val form = pokemon.form
                    val getEvolutionsMethod = form.javaClass.getMethod("getEvolutions")
                    @Suppress("UNCHECKED_CAST")
                    val evolutions = getEvolutionsMethod.invoke(form) as Collection<Any>
                    
                    // Evolutions are tried in list order and the first match wins. Each evolution
                    // gets three chances to match: checkRequirementMatch on any requirement, then
                    // the water and trade text shortcuts, then EVOLUTION_MAP.
                    for (evolution in evolutions) {
                        var matchesItem = false
                        
                        // Búsqueda genérica en los requirements de la evolución
                        try {
                            // Unlike isEvolutionReadyByTest, this looks only at the concrete
                            // class's own requirements field, not its superclasses. When that
                            // field is absent, the requirement checks find nothing, and only the
                            // map fallback can match.
                            val requirementsField = evolution.javaClass.declaredFields.find { it.name == "requirements" }
                            requirementsField?.isAccessible = true
                            val requirements = requirementsField?.get(evolution) as? Collection<*>
                            
                            requirements?.forEach { req ->
                                // Si el ítem en la mano es el que pide la evolución
                                if (checkRequirementMatch(req, heldItemStack.method_7909(), itemName)) {
                                    matchesItem = true
                                }

                                // CASOS ESPECIALES DE PIEDRAS Y TRADES
                                if (itemName == "water_stone" && req.toString().lowercase().contains("water")) matchesItem = true
                                // These shortcuts test only the requirement's text. water_stone
                                // matches any requirement mentioning water, and link_cable any
                                // requirement mentioning trade.
                                if (itemName == "link_cable" && req.toString().lowercase().contains("trade")) matchesItem = true
                            }

                            // Si no match, usar nuestro mapa de respaldo para especies que cambian con piedras
                            if (!matchesItem) {
                                // find picks the first key that itemName contains, so item names
                                // with text around a key still match. Example: vulpix with
                                // fire_stone has the target ninetales. The evolution matches only
                                // if its result species text contains that name. Any reflection
                                // failure in this fallback is caught, and the evolution counts as
                                // no match.
                                val possibleTargets = EVOLUTION_MAP.entries.find { itemName.contains(it.key) }?.value
                                if (possibleTargets != null) {
                                    val baseSpecies = pokemon.species.name.lowercase()
                                    val target = possibleTargets[baseSpecies]
                                    if (target != null) {
                                        val getResultMethod = evolution.javaClass.getMethod("getResult")
                                        val result = getResultMethod.invoke(evolution)
                                        val getSpecies = result.javaClass.getMethod("getSpecies")
                                        val species = getSpecies.invoke(result).toString().lowercase()
                                        
                                        // The dawn_stone entries are lists, so any listed name
                                        // found in the species text counts as a match.
                                        if ((target is String && species.contains(target)) || (target is List<*> && target.any { species.contains(it.toString()) })) {
                                            matchesItem = true
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {}

                        if (matchesItem) {
                            var evoName = "Evolución"
                            try {
                                val getResultMethod = evolution.javaClass.getMethod("getResult")
                                val result = getResultMethod.invoke(evolution)
                                val getSpecies = result.javaClass.getMethod("getSpecies")
                                evoName = getSpecies.invoke(result).toString()
                            } catch (e: Exception) {}
                            
                            // CAPTURAR HISTORIAL ANTES DE QUE OCURRA LA EVOLUCIÓN
                            val history = getMoveHistory(pokemon)
                            preEvolutionHistory[pokemon.uuid] = history
                            ArreglandoCobblemon.LOGGER.info("[DEBUG] Stone evolution detected in handleEntityInteract for ${pokemon.species.name}, captured history: $history")

                            // Si detectamos evolución con piedra, abrimos la GUI
                            EvolutionDecisionManager.setPendingEvolution(pokemon.uuid, evoName, evolution)
                            // handleEvolutionDecision calls method_7934(1) on this stack when the
                            // player accepts, and removes the entry after either answer. A later
                            // interaction cannot overwrite it in the meantime, because the pending
                            // check above interrupts first.
                            pendingItemStacks[pokemon.uuid] = heldItemStack
                            sendEvolutionGUI(player, pokemon, evoName)
                            // Interrupting stops the item from being used normally while the
                            // prompt is open; the item is used up only if the player accepts.
                            return EventResult.interruptTrue()
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return EventResult.pass()
    }

    /**
     * Returns true when a requirement points at the held item. That is the case when its text
     * contains itemName, or when any field up its class chain matches. A field matches if it is
     * the same class_1792, a class_1799 whose method_7909() is it, or a String containing itemName
     * (or trade, for link_cable). It also matches if it is a class_2960 whose text contains
     * itemName, a class_1856 whose method_8093 accepts class_1799(heldItem), or a Collection
     * containing it.
     */
    private fun checkRequirementMatch(req: Any?, heldItem: class_1792, itemName: String): Boolean {
        if (req == null) return false
        val reqStr = req.toString().lowercase()
        if (reqStr.contains(itemName)) return true

        // Inspección profunda de campos privados (ítems, identificadores o trades)
        var currentClass: Class<*>? = req.javaClass
        while (currentClass != null && currentClass != Any::class.java) {
            try {
                for (f in currentClass.declaredFields) {
                    f.isAccessible = true
                    // Null field values are skipped, and the first matching field returns at once.
                    // An exception ends the scan of the current class only; the loop then moves on
                    // to its superclass.
                    val v = f.get(req) ?: continue

                    if (v is class_1792 && v == heldItem) return true
                    if (v is class_1799 && v.method_7909() == heldItem) return true
                    
                    // Para detectar intercambios (Trade)
                    if (v is String && (v.contains(itemName) || (itemName == "link_cable" && v.contains("trade")))) return true
                    
                    // Si el campo parece un ID de ítem
                    if (v is class_2960 && v.toString().contains(itemName)) return true
                    
                    // Si el campo es un Ingrediente
                    if (v is class_1856 && v.method_8093(class_1799(heldItem))) return true
                    
                    // Si el campo es una colección de ítems
                    if (v is Collection<*>) {
                        // The return inside forEach leaves checkRequirementMatch itself, because
                        // forEach is an inline function.
                        v.forEach { item ->
                            if (item is class_1792 && item == heldItem) return true
                        }
                    }
                }
            } catch (e: Exception) {}
            currentClass = currentClass.superclass
        }
        return false
    }

    /**
     * Returns true when any move looks Fairy-related. A move counts if its type text contains
     * fairy or hada; the type comes from getTemplate().getType(), else getType(), else the move
     * name. It also counts if its name contains fairy, hada or one of the listed move names. These
     * are substring tests, so a name that merely contains charm counts as well. An error on a
     * single move counts as not Fairy.
     */
    private fun eeveeHasFairyMove(pokemon: com.cobblemon.mod.common.pokemon.Pokemon): Boolean {
        val moves = pokemon.moveSet.getMoves()
        ArreglandoCobblemon.LOGGER.info("[DEBUG] Checking Fairy move for Eevee. Move count: ${moves.size}")
        return moves.any { m ->
            try {
                val moveName = extractMoveName(m) ?: m.toString().lowercase()
                
                // Obtener el tipo del movimiento
                val typeName = try {
                    // 1. Intentar por Template
                    val getTemplate = m.javaClass.getMethod("getTemplate")
                    val template = getTemplate.invoke(m)
                    val getType = template.javaClass.getMethod("getType")
                    getType.invoke(template).toString().lowercase()
                } catch (e: Exception) {
                    try {
                        // 2. Intentar directo
                        m.javaClass.getMethod("getType").invoke(m).toString().lowercase()
                    } catch (e2: Exception) {
                        // 3. Fallback: usar el nombre del movimiento
                        moveName
                    }
                }

                ArreglandoCobblemon.LOGGER.info("[DEBUG] Move: $moveName | Type: $typeName")

                val isFairy = typeName.contains("fairy") || typeName.contains("hada") ||
                             moveName.contains("fairy") || moveName.contains("hada") ||
                             moveName.contains("baby_doll_eyes") || moveName.contains("babydolleyes") ||
                             moveName.contains("ojitos_tiernos") || moveName.contains("ojitostiernos") ||
                             moveName.contains("charm") || moveName.contains("encanto")
                
                if (isFairy) {
                    ArreglandoCobblemon.LOGGER.info("[DEBUG] Fairy move DETECTED: $moveName ($typeName)")
                }
                
                isFairy
            } catch (e: Exception) {
                false
            }
        }
    }
}
