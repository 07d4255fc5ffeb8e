/*
 * Shows a choice of whether a Pokémon should evolve and reports the answer to the server. The
 * setup override creates 40 drifting particles once, then adds a continue button, a cancel button
 * and a credit link; each decision button sends a ServerboundEvolutionDecisionPacket carrying the
 * Pokémon's UUID before calling method_25419. Every background draw advances animationTick, moves
 * the particles tinted by the evolution's first type, and draws a pulsing title, two species
 * panels with an arrow between them and a question line. Panels look the species up by its display
 * name through PokemonSpecies, drawing a sprite and type icons when found and falling back to the
 * plain name.
 */
package com.example.cobblemonsidemod.client.gui

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.types.ElementalType
import com.example.cobblemonsidemod.network.packet.ServerboundEvolutionDecisionPacket
import dev.architectury.networking.NetworkManager
import java.net.URI
import java.util.Random
import java.util.UUID
import kotlin.math.sin
import net.minecraft.class_156
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_437

/**
 * pokemonId is only used in the decision packet, while both names serve as display text and as the
 * key for the species lookups below.
 */
class EvolutionConfirmationScreen(
    private val pokemonId: UUID,
    private val pokemonName: String,
    private val evolutionName: String
) : class_437(class_2561.method_43471("arreglandocobblemon.gui.evolution.title")) {

    /**
     * Grows by one per background draw, so the title and arrow animations run per frame rather
     * than per unit of time.
     */
    private var animationTick = 0
    /**
     * Filled only while empty, so running the setup override again does not stack more particles.
     */
    private val particles = mutableListOf<Particle>()

    // Colors
    companion object {
        private const val COLOR_BACKGROUND = 0xFF2A2A2A.toInt() // Not used directly
        private const val COLOR_PANEL = 0xFF1A1A1A.toInt()
        private const val COLOR_BORDER = 0xFF555555.toInt()
        private const val COLOR_TITLE = 0xFFFFAA00.toInt() // Gold
        
        // Types Texture
        private val TYPES_TEXTURE = class_2960.method_60655("cobblemon", "textures/gui/types.png")
        
        // Index of each type in the types texture
        private val TYPE_INDICES = mapOf(
            "normal" to 0, "fire" to 1, "water" to 2, "grass" to 3, "electric" to 4, "ice" to 5,
            "fighting" to 6, "poison" to 7, "ground" to 8, "flying" to 9, "psychic" to 10,
            "bug" to 11, "rock" to 12, "ghost" to 13, "dragon" to 14, "dark" to 15,
            "steel" to 16, "fairy" to 17
        )
        
        // Type Colors for particles
        private val TYPE_COLORS = mapOf(
            "normal" to 0xFF9FA19F.toInt(),
            "fire" to 0xFFE62829.toInt(),
            "water" to 0xFF2980EF.toInt(),
            "grass" to 0xFF3FA129.toInt(),
            "electric" to 0xFFFAC000.toInt(),
            "ice" to 0xFF3DCEF3.toInt(),
            "fighting" to 0xFFFF8000.toInt(),
            "poison" to 0xFF9141CB.toInt(),
            "ground" to 0xFF915121.toInt(),
            "flying" to 0xFF81B9EF.toInt(),
            "psychic" to 0xFFEF4179.toInt(),
            "bug" to 0xFF91A119.toInt(),
            "rock" to 0xFFAFA981.toInt(),
            "ghost" to 0xFF704170.toInt(),
            "dragon" to 0xFF5060E1.toInt(),
            "dark" to 0xFF624D4E.toInt(),
            "steel" to 0xFF60A1B8.toInt(),
            "fairy" to 0xFFEF70EF.toInt()
        )
    }

    override fun method_25426() {
        super.method_25426()

        // Initialize particles
        if (particles.isEmpty()) {
            val rand = Random()
            // Particle reads the screen size in reset, so the particles are created here, where
            // field_22789 and field_22790 are read for the button layout, not when the screen
            // object is built.
            repeat(40) { particles.add(Particle(rand)) }
        }

        val centerX = field_22789 / 2
        val centerY = field_22790 / 2

        // Buttons
        val buttonWidth = 140
        val buttonHeight = 32
        val buttonY = centerY + 100
        val spacing = 30

        // Continue Button
        val continueX = centerX - buttonWidth - (spacing / 2)
        // Both decision buttons send their packet before calling method_25419, so the answer goes
        // out even if that call ends the screen.
        method_37063(StyledButton(
            continueX, buttonY, buttonWidth, buttonHeight,
            class_2561.method_43471("arreglandocobblemon.gui.evolution.continue"),
            { sendDecision(true); method_25419() },
            true // isContinue
        ))

        // Cancel Button
        val cancelX = centerX + (spacing / 2)
        method_37063(StyledButton(
            cancelX, buttonY, buttonWidth, buttonHeight,
            class_2561.method_43471("arreglandocobblemon.gui.evolution.cancel"),
            { sendDecision(false); method_25419() },
            false // isContinue
        ))
        
        // Credit Button
        val creditAuthor = "SampleAuthor"
        val creditString = class_2561.method_43469("arreglandocobblemon.gui.credit", creditAuthor).string
        val creditWidth = field_22793.method_1727(creditString)
        // The button is exactly as wide as the measured text and sits 10 px from the right edge
        // and 15 px from the bottom, so only the text itself is clickable.
        val creditX = field_22789 - creditWidth - 10
        val creditY = field_22790 - 15
        
        method_37063(CreditButton(
            creditX, creditY, creditWidth, 10,
            class_2561.method_43469("arreglandocobblemon.gui.credit", creditAuthor),
            { 
                // A failure to open the link is only printed; this handler does not call
                // method_25419, so the screen stays up.
                try {
                    class_156.method_668().method_673(URI("https://sampleauthor.example/"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        ))
    }

    /**
     * accept is true for continue and false for cancel; the server receives only the UUID and this
     * flag, not the names.
     */
    private fun sendDecision(accept: Boolean) {
        val packet = ServerboundEvolutionDecisionPacket(pokemonId, accept)
        NetworkManager.sendToServer(packet)
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        // The background is drawn before the super call, so it lies beneath whatever super draws.
        method_25420(guiGraphics, mouseX, mouseY, partialTick)
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun method_25420(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Semi-transparent background
        guiGraphics.method_25294(0, 0, field_22789, field_22790, 0xE0000000.toInt())

        val centerX = field_22789 / 2
        val centerY = field_22790 / 2

        // Animate
        animationTick++

        // Get color from evolution target type (first type)
        val evolutionTypes = getPokemonTypes(evolutionName)
        // Only the first type of the evolution colours the particles; an unknown species, or a
        // type missing from TYPE_COLORS, gives the default.
        val baseColor = if (evolutionTypes.isNotEmpty()) {
            // The fallback has no alpha byte, which is harmless because renderParticles discards
            // the top byte and supplies its own alpha.
            TYPE_COLORS[evolutionTypes[0].name.lowercase()] ?: 0xFFAA00
        } else {
            0xFFAA00 // Default orange
        }

        // Draw particles with type color
        renderParticles(guiGraphics, baseColor)

        // Animated Title (Pulse)
        val titleY = centerY - 130
        // sin stays within -1..1, so the scale swings between 3.7 and 4.3, while titlePulse moves
        // the title up to 5 px up or down at a slightly different rate.
        val titleScale = 4.0f + (sin(animationTick * 0.04) * 0.3).toFloat()
        val titlePulse = (sin(animationTick * 0.05) * 5).toInt()
        
        guiGraphics.method_51448().method_22903()
        guiGraphics.method_51448().method_22904(centerX.toDouble(), (titleY + titlePulse).toDouble(), 0.0)
        guiGraphics.method_51448().method_22905(titleScale, titleScale, 1.0f)
        val title = class_2561.method_43471("arreglandocobblemon.gui.evolution.title")
        val titleWidth = field_22793.method_27525(title)
        // The origin was set at centerX, so drawing at minus half the unscaled width keeps the
        // title centred at any scale.
        guiGraphics.method_51439(field_22793, title, -titleWidth / 2, 0, COLOR_TITLE, true)
        guiGraphics.method_51448().method_22909()

        // Player/Current Card
        renderPokemonPanel(guiGraphics, centerX - 130, centerY - 60, pokemonName, false)
        
        // Arrow (Animated)
        val arrowPulse = (sin(animationTick * 0.1) * 5).toInt()
        // The arrow swings up to 5 px either side of centerX, in the 20 px gap between the left
        // panel, which ends at centerX-10, and the right one, which starts at centerX+10.
        guiGraphics.method_25300(field_22793, "▶", centerX + arrowPulse, centerY - 10, 0xFFFFDD00.toInt())
        
        // Evolution Card
        renderPokemonPanel(guiGraphics, centerX + 10, centerY - 60, evolutionName, true)
        
        // Bottom Text
        val question = class_2561.method_43471("arreglandocobblemon.gui.evolution.question")
        guiGraphics.method_27534(field_22793, question, centerX, centerY + 80, 0xFFE0E0E0.toInt())
    }

    private fun renderParticles(guiGraphics: class_332, baseColor: Int) {
        // Particles move as they are drawn, so their speed depends on how often the background is
        // drawn.
        particles.forEach { p ->
            p.update()
            // Adjust alpha based on life
            val alpha = (p.life * 255).toInt()
            // Alpha comes from the remaining life: life 0.5 gives 127, so the colour becomes
            // 0x7F000000 combined with the type's RGB.
            val color = (alpha shl 24) or (baseColor and 0x00FFFFFF)
            guiGraphics.method_25294(p.x.toInt(), p.y.toInt(), p.x.toInt() + 3, p.y.toInt() + 3, color)
        }
    }

    /**
     * Draws a 120 by 110 card inside a 1 px border; the evolution card gets a green header strip,
     * the current one a grey strip.
     */
    private fun renderPokemonPanel(guiGraphics: class_332, x: Int, y: Int, speciesName: String, isEvolution: Boolean) {
        val panelWidth = 120
        val panelHeight = 110
        
        // Panel Background
        guiGraphics.method_25294(x - 1, y - 1, x + panelWidth + 1, y + panelHeight + 1, COLOR_BORDER)
        guiGraphics.method_25294(x, y, x + panelWidth, y + panelHeight, COLOR_PANEL)
        
        // Header
        val headerColor = if (isEvolution) 0xFF2A5A2A.toInt() else 0xFF3A3A3A.toInt()
        guiGraphics.method_25294(x, y, x + panelWidth, y + 24, headerColor)
        
        val types = getPokemonTypes(speciesName)
        
        // Name (Header)
        val nameY = y + 8
        guiGraphics.method_25300(field_22793, speciesName, x + panelWidth / 2, nameY, 0xFFFFFFFF.toInt())
        
        // Pokemon Sprite (Center)
        val spriteY = y + 55
        renderPokemonSprite(guiGraphics, x + panelWidth / 2, spriteY, speciesName)
        
        // Types (Bottom)
        val typeY = y + panelHeight - 22
        val iconSize = 16
        val iconSpacing = 2
        
        // For two types, totalWidth is 2 * 18 - 2 = 34 and startX = x + 43; for one type, 16 and x
        // + 52; with no types the loop draws nothing.
        val totalWidth = (types.size * (iconSize + iconSpacing)) - iconSpacing
        val startX = x + (panelWidth - totalWidth) / 2
        
        types.forEachIndexed { index, type ->
            val typeX = startX + (index * (iconSize + iconSpacing))
            renderTypeIcon(guiGraphics, type.name, typeX, typeY)
        }
    }

    /**
     * Draws a 64 px sprite centred on the point, bobbing up to 3 px on a wall-clock sine with a
     * period of about 1.6 s; any failure along the way falls through to the plain name.
     */
    private fun renderPokemonSprite(guiGraphics: class_332, centerX: Int, centerY: Int, speciesName: String) {
        try {
            // Get Pokemon species from Cobblemon API
            val species = PokemonSpecies.getByName(
                speciesName.lowercase().trim().replace(" ", "")
            )
            
            if (species != null) {
                val dexNumber = species.nationalPokedexNumber
                val speciesId = speciesName.lowercase().replace(" ", "")
                
                // Path: textures/pokemon/<dex>_<species>/sprite.png
                val spritePath = class_2960.method_60655(
                    "arreglandocobblemon",
                    "textures/pokemon/${String.format("%03d", dexNumber)}_${speciesId}/sprite.png" 
                )
                
                // Check if resource exists
                val resourceOpt = class_310.method_1551().method_1478().method_14486(spritePath)
                // Drawing only when the resource lookup finds the file avoids binding a missing
                // texture.
                if (resourceOpt.isPresent) {
                    // Floating Animation
                    val time = System.currentTimeMillis()
                    val floatOffset = (sin((time / 250.0)) * 3.0).toInt()
                    val spriteSize = 64
                    
                    // Render sprite
                    guiGraphics.method_51448().method_22903()
                    guiGraphics.method_51448().method_22904((centerX - spriteSize / 2).toDouble(), (centerY - spriteSize / 2 + floatOffset).toDouble(), 0.0)
                    
                    guiGraphics.method_25290(spritePath, 0, 0, 0f, 0f, spriteSize, spriteSize, spriteSize, spriteSize)
                    
                    guiGraphics.method_51448().method_22909()
                    // Returning here is what skips the name fallback below.
                    return // Success
                }
            }
        } catch (e: Exception) {
            // Sprite loading failed, fallback to name
        }
        
        // Fallback: Render species name
        renderPokemonName(guiGraphics, centerX, centerY, speciesName)
    }

    private fun renderPokemonName(guiGraphics: class_332, centerX: Int, centerY: Int, speciesName: String) {
        guiGraphics.method_51448().method_22903()
        guiGraphics.method_51448().method_22904(centerX.toDouble(), centerY.toDouble(), 0.0)
        guiGraphics.method_51448().method_22905(1.5f, 1.5f, 1.0f)
        
        // The name is upper-cased and drawn at 1.5 times size, centred on the point with a 4 px
        // upward offset.
        val displayName = speciesName.uppercase()
        val textWidth = field_22793.method_1727(displayName)
        
        // Draw Text with shadow
        guiGraphics.method_51433(field_22793, displayName, -textWidth / 2, -4, 0xFFFFFFFF.toInt(), true)
        
        guiGraphics.method_51448().method_22909()
    }

    /**
     * Returns the primary type first and then the secondary, so index 0 is always the primary; an
     * unknown name or a thrown lookup gives an empty list.
     */
    private fun getPokemonTypes(speciesName: String): List<ElementalType> {
        val types = mutableListOf<ElementalType>()
        
        try {
            val speciesId = speciesName.lowercase().trim().replace(" ", "")
            val species = PokemonSpecies.getByName(speciesId)
            
            if (species != null) {
                species.primaryType?.let { types.add(it) }
                species.secondaryType?.let { types.add(it) }
            }
        } catch (e: Exception) {
            // Pokemon not found or invalid name, return empty list
        }
        
        return types
    }

    private fun renderTypeIcon(guiGraphics: class_332, typeName: String, x: Int, y: Int) {
        // Each type occupies an 18 px cell in a single-row atlas: fire gives u = 18, and fairy, at
        // index 17, gives u = 306, which ends exactly at the 324 px texture width. Unknown names
        // fall back to the first cell.
        val index = TYPE_INDICES[typeName.lowercase()] ?: 0
        val iconWidth = 18 // Cobblemon uses 18px in atlas
        val iconHeight = 18
        val textureWidth = 324 // Total width of types.png
        val textureHeight = 18
        
        // Calculate U offset
        val u = (index * iconWidth).toFloat()
        val v = 0f
        
        guiGraphics.method_25290(TYPES_TEXTURE, x, y, u, v, iconWidth, iconHeight, textureWidth, textureHeight)
    }

    override fun method_25421(): Boolean {
        return false
    }

    /**
     * Each particle holds a position within the screen, a per-axis velocity in -1..1 and a life in
     * 0..1.
     */
    inner class Particle(rand: Random) {
        var x: Float = 0f
        var y: Float = 0f
        var vx: Float = 0f
        var vy: Float = 0f
        var life: Float = 0f

        init {
            reset(rand)
        }

        fun reset(rand: Random) {
            x = rand.nextInt(field_22789).toFloat()
            y = rand.nextInt(field_22790).toFloat()
            vx = (rand.nextFloat() - 0.5f) * 2
            vy = (rand.nextFloat() - 0.5f) * 2
            life = rand.nextFloat()
        }

        /**
         * Life falls by 0.01 per update, so a particle lasts at most 100 updates before it is
         * respawned at a random spot; leaving the screen also respawns it.
         */
        fun update() {
            x += vx
            y += vy
            life -= 0.01f
            if (life <= 0 || x < 0 || x > field_22789 || y < 0 || y > field_22790) {
                reset(Random())
            }
        }
    }

    /**
     * Draws its own filled box and outline: green shades for continue, red for cancel, with
     * lighter shades and white text while field_22762 is set.
     */
    inner class StyledButton(
        x: Int, y: Int, width: Int, height: Int,
        message: class_2561,
        onPress: class_4185.class_4241,
        private val isContinue: Boolean
    ) : class_4185(x, y, width, height, message, onPress, class_4185.field_40754) {

        override fun method_48579(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
            // Base colors
            var colorBg = 0x00000000
            var colorBorder = 0x00000000
            
            if (isContinue) {
                colorBg = if (field_22762) 0xFF3A7A3A.toInt() else 0xFF2A5A2A.toInt() // Green-ish
                colorBorder = if (field_22762) 0xFF66FF66.toInt() else 0xFF44CC44.toInt()
            } else {
                colorBg = if (field_22762) 0xFF8A3A3A.toInt() else 0xFF6A2A2A.toInt() // Red-ish
                colorBorder = if (field_22762) 0xFFFF6666.toInt() else 0xFFCC4444.toInt()
            }
            
            // Draw Button Background
            guiGraphics.method_25294(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, colorBg)
            guiGraphics.method_49601(method_46426(), method_46427(), field_22758, field_22759, colorBorder)
            
            // Draw Text
            val colorText = if (field_22762) 0xFFFFFFFF.toInt() else 0xFFE0E0E0.toInt()
            // The text is centred horizontally and offset by (height - 8) / 2 vertically, which is
            // 12 px for the 32 px decision buttons.
            guiGraphics.method_27534(field_22793, method_25369(), method_46426() + field_22758 / 2, method_46427() + (field_22759 - 8) / 2, colorText)
        }
    }

    inner class CreditButton(
        x: Int, y: Int, width: Int, height: Int,
        message: class_2561,
        onPress: class_4185.class_4241
    ) : class_4185(x, y, width, height, message, onPress, class_4185.field_40754) {
        
        override fun method_48579(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
            val color = if (field_22762) 0xFFFF5555.toInt() else 0xFFFFFFFF.toInt()
            // The message is drawn first in black, 1 px down and right, and then again in colour
            // on top, which gives a shadow without the built-in shadow flag; field_22762 switches
            // the colour from white to red.
            guiGraphics.method_51439(field_22793, method_25369(), method_46426() + 1, method_46427() + 1, 0xFF000000.toInt(), false) // Shadow
            guiGraphics.method_51439(field_22793, method_25369(), method_46426(), method_46427(), color, false)
        }
    }
}
