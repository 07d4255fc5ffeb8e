/*
 * Builds a client screen where the player chooses which of the current moves to replace with
 * newMove, or declines newMove, and reports that choice to the server. method_25426 lays out one
 * MoveButton per entry in currentMoves, a MoveButton for newMove whose press does nothing, a red
 * CancelButton and a CreditButton, and keeps the move buttons in moveButtons. Each frame,
 * method_25394 draws the backdrop and species panel through method_25420, then the widgets, then
 * scans moveButtons to set selectedMove, which renderMoveDescription reads to fill the right-hand
 * panel. method_25426, method_25420 and renderMoveDescription each recompute the same 600x250
 * panel centred on field_22789 and field_22790, so resizing it means editing every copy.
 */
package com.example.cobblemonsidemod.client.gui

import com.cobblemon.mod.common.api.moves.MoveTemplate
import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.types.ElementalType
import com.example.cobblemonsidemod.network.NetworkHandler
import com.example.cobblemonsidemod.network.packet.ServerboundMoveSelectionPacket

import dev.architectury.networking.NetworkManager

import java.net.URI
import java.util.UUID

import net.minecraft.class_156
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_437

/**
 * pokemonId and newMove go unchanged into the packet. pokemonSpecies is looked up in
 * PokemonSpecies for the sprite and type icons. The title key passed to the superclass is the same
 * key method_25420 draws in the title bar.
 */
class MoveSelectionScreen(
    private val pokemonId: UUID,
    private val pokemonSpecies: String,
    private val currentMoves: List<String>,
    private val newMove: String
) : class_437(class_2561.method_43471("arreglandocobblemon.gui.move_selection.title")) {

    companion object {
        private const val COLOR_BACKGROUND = 0xFF353535.toInt()
        private const val COLOR_PANEL_DARK = 0xFF212121.toInt()
        private const val COLOR_BORDER = 0xFF555555.toInt()
        private const val COLOR_TEXT_TITLE = 0xFFFFFFFF.toInt()
    
        /**
         * Both textures are sprite strips that are sliced by index: renderTypeIcon slices the
         * types strip and renderCategoryIcon slices the categories strip.
         */
        private val TYPES_TEXTURE = class_2960.method_60655("cobblemon", "textures/gui/types.png")
        private val CATEGORIES_TEXTURE = class_2960.method_60655("cobblemon", "textures/gui/categories.png")
    
        /**
         * Each value is an icon's position in the 18-icon types strip, so "fire" maps to 1 and is
         * read from U = 1 * 18 = 18.
         */
        private val TYPE_INDICES = mapOf(
            "normal" to 0, "fire" to 1, "water" to 2, "grass" to 3, "electric" to 4,
            "ice" to 5, "fighting" to 6, "poison" to 7, "ground" to 8, "flying" to 9,
            "psychic" to 10, "bug" to 11, "rock" to 12, "ghost" to 13, "dragon" to 14,
            "dark" to 15, "steel" to 16, "fairy" to 17
        )
        /**
         * Keyed by lowercase type name. getTypeColor lowercases its input before the lookup, so
         * "FIRE" and "fire" give the same colour.
         */
        private val TYPE_COLORS = mapOf(
            "normal" to 0xFF9FA19F.toInt(), "fire" to 0xFFE62829.toInt(), "water" to 0xFF2980EF.toInt(), "electric" to 0xFFFAC000.toInt(),
            "grass" to 0xFF3FA129.toInt(), "ice" to 0xFF3DCEF3.toInt(), "fighting" to 0xFFFF8000.toInt(), "poison" to 0xFF9141CB.toInt(),
            "ground" to 0xFF915121.toInt(), "flying" to 0xFF81B9EF.toInt(), "psychic" to 0xFFEF4179.toInt(), "bug" to 0xFF91A119.toInt(),
            "rock" to 0xFFAFA981.toInt(), "ghost" to 0xFF704170.toInt(), "dragon" to 0xFF5060E1.toInt(), "dark" to 0xFF624D4E.toInt(),
            "steel" to 0xFF60A1B8.toInt(), "fairy" to 0xFFEF70EF.toInt()
        )
    
    }

    /**
     * Holds the current-move buttons first and the new-move button last, in creation order. When
     * several buttons report hover, this order decides which one drives the description.
     */
    private val moveButtons = mutableListOf<MoveButton>()
    /**
     * method_25394 clears and resets this every frame, so it never outlives the hover that set it.
     */
    private var selectedMove: MoveTemplate? = null

    override fun method_25426() {
        super.method_25426()
        
        // Worked example: with field_22789 = 854, centerX is 427 and panelX is 427 - 300 = 127.
        val centerX = field_22789 / 2
        val centerY = field_22790 / 2
        val panelWidth = 600
        val panelHeight = 250
        val panelX = centerX - panelWidth / 2
        val panelY = centerY - panelHeight / 2
        
        // Crear botones para cada movimiento actual alineados a la derecha del modelo
        val buttonWidth = 240
        val buttonHeight = 28
        // Centres the 240-wide button column, so with a 600-wide panel the column starts at panelX
        // + 180.
        val buttonX = centerX - buttonWidth / 2
        val buttonStartY = panelY + 35
        val spacingY = 31

        // The list index is the slot number sent to the server. Each slot sits 31 px below the
        // previous one, so index 3 lands at panelY + 35 + 93 = panelY + 128.
        currentMoves.forEachIndexed { index, move ->
            val moveButton = MoveButton(
                x = buttonX,
                y = buttonStartY + index * spacingY,
                width = buttonWidth,
                height = buttonHeight,
                moveName = move,
                onPress = { sendMoveSelection(index) },
                isNew = false
            )
            method_37063(moveButton)
            moveButtons.add(moveButton)
        }
        
        // Agregar el nuevo movimiento debajo de los otros (espacio fijo para cuatro movimientos)
        val newMoveY = buttonStartY + (4 * spacingY) + 20
        // The button is added to moveButtons only so hovering it fills the description panel. Its
        // empty onPress sends nothing.
        val newMoveButton = MoveButton(
            x = buttonX,
            y = newMoveY,
            width = buttonWidth,
            height = buttonHeight,
            moveName = newMove,
            onPress = { /* No hacer nada al clickear el nuevo movimiento */ },
            isNew = true
        )
        method_37063(newMoveButton)
        moveButtons.add(newMoveButton)
        
        // Botón de cancelar/olvidar
        val cancelButtonY = newMoveY + 35
        // Joins three translated parts: a prefix, the localized name of newMove (from its
        // lowercase move key), and a suffix.
        val forgetMessage = class_2561.method_43471("arreglandocobblemon.gui.move_selection.forget_prefix")
            .method_10852(class_2561.method_43471("cobblemon.move.${newMove.lowercase()}"))
            .method_10852(class_2561.method_43471("arreglandocobblemon.gui.move_selection.new_suffix"))
        
        // Sits at panelY + 214 and sends NetworkHandler.DONT_LEARN_INDEX instead of a slot number.
        val cancelButton = CancelButton(
            x = buttonX,
            y = cancelButtonY,
            width = buttonWidth,
            height = buttonHeight,
            message = forgetMessage,
            onPress = { sendMoveSelection(NetworkHandler.DONT_LEARN_INDEX) }
        )
        method_37063(cancelButton)
        
        // Botón de crédito en la esquina inferior derecha
        val creditAuthor = "ModAuthor"
        // The width is measured from the string of the same translated component the button shows,
        // so the clickable area matches the drawn text. The x value places its right edge 10 px
        // from the screen's right side.
        val creditMessage = class_2561.method_43469("arreglandocobblemon.gui.credit", creditAuthor).string
        val textWidth = field_22793.method_1727(creditMessage)
        val creditX = field_22789 - textWidth - 10
        val creditY = field_22790 - 15
        val creditButton = CreditButton(
            x = creditX,
            y = creditY,
            width = textWidth,
            height = 10,
            message = class_2561.method_43469("arreglandocobblemon.gui.credit", creditAuthor),
            onPress = {
                try {
                    // A failure is only printed, and the screen stays open.
                    class_156.method_668().method_673(URI("https://www.youtube.com/@ModAuthor"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        )
        method_37063(creditButton)
    }

    /**
     * Every press that reaches here sends exactly one packet carrying pokemonId, the chosen index
     * and newMove, and only then calls method_25419.
     */
    private fun sendMoveSelection(selectedIndex: Int) {
        val packet = ServerboundMoveSelectionPacket(pokemonId, selectedIndex, newMove)
        NetworkManager.sendToServer(packet)
        method_25419()
    }

    /**
     * Drawing order matters: the backdrop comes first, then the widgets, and the description panel
     * last so it paints over them.
     */
    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Renderizar fondo
        method_25420(guiGraphics, mouseX, mouseY, partialTick)
        
        // Renderizar widgets (botones)
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick)
        
        // found makes the first hovered entry in moveButtons win. A hovered button whose moveData
        // is null still sets selectedMove to null, which shows the hint instead.
        var found = false
        selectedMove = null
        
        moveButtons.forEach { button ->
            if (button.method_25367() && !found) {
                selectedMove = button.moveData
                found = true
            }
        }
        
        // Renderizar descripción del movimiento seleccionado alineada a la derecha
        renderMoveDescription(guiGraphics)
    }

    /**
     * The first fill covers the whole screen with semi-transparent black before the panel is drawn
     * on top.
     */
    override fun method_25420(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Overlay oscuro semi-transparente
        guiGraphics.method_25294(0, 0, field_22789, field_22790, 0xD0000000.toInt())
        
        val centerX = field_22789 / 2
        val centerY = field_22790 / 2
        val panelWidth = 600
        val panelHeight = 250
        val panelX = centerX - panelWidth / 2
        val panelY = centerY - panelHeight / 2
        
        // Borde exterior
        guiGraphics.method_25294(panelX - 1, panelY - 1, panelX + panelWidth + 1, panelY + panelHeight + 1, COLOR_BORDER)
        
        // Fondo del panel
        guiGraphics.method_25294(panelX, panelY, panelX + panelWidth, panelY + panelHeight, COLOR_BACKGROUND)
        
        // Barra del título
        guiGraphics.method_25294(panelX, panelY, panelX + panelWidth, panelY + 24, COLOR_PANEL_DARK)
        
        // Título
        guiGraphics.method_27534(
            field_22793,
            class_2561.method_43471("arreglandocobblemon.gui.move_selection.title"),
            centerX,
            panelY + 8,
            COLOR_TEXT_TITLE
        )
        
        // Etiqueta antes del movimiento nuevo
        val newMoveSectionY = panelY + 35 + (4 * 31) + 5
        guiGraphics.method_51439(
            field_22793,
            class_2561.method_43471("arreglandocobblemon.gui.move_selection.new_move_label"),
            centerX - 120,
            newMoveSectionY,
            0xFF55FF55.toInt(),
            false
        )
        
        // Renderizar panel izquierdo
        val pokemonPanelX = panelX + 30
        val pokemonPanelY = panelY + 35
        renderPokemonPanel(
            guiGraphics = guiGraphics,
            x = pokemonPanelX,
            y = pokemonPanelY
        )
    }

    /**
     * Draws a bordered 125x180 box, then the capitalized species name at y + 15, the sprite
     * centred at y + 80 and the type icons at y + 135.
     */
    private fun renderPokemonPanel(
        guiGraphics: class_332,
        x: Int,
        y: Int
    ) {
        val panelWidth = 125
        val panelHeight = 180
        
        // Fondo del panel con borde
        guiGraphics.method_25294(x - 1, y - 1, x + panelWidth + 1, y + panelHeight + 1, COLOR_BORDER)
        guiGraphics.method_25294(x, y, x + panelWidth, y + panelHeight, COLOR_PANEL_DARK)
        
        // Renderizar nombre del Pokémon
        val displayName = if (pokemonSpecies.isNotEmpty()) {
            pokemonSpecies[0].uppercase() + pokemonSpecies.substring(1)
        } else {
            pokemonSpecies
        }
        
        guiGraphics.method_25300(
            field_22793,
            displayName,
            x + panelWidth / 2,
            y + 15,
            COLOR_TEXT_TITLE
        )
        
        // Posición del sprite del Pokémon
        val pokemonCenterX = x + panelWidth / 2
        val pokemonCenterY = y + 80
        
        // Intentar renderizar el sprite 2D
        renderPokemonSprite(guiGraphics, pokemonCenterX, pokemonCenterY, pokemonSpecies)
        
        // Renderizar tipos del Pokémon abajo
        renderPokemonTypes(guiGraphics, x + panelWidth / 2, y + 135, pokemonSpecies)
    }
    
    /**
     * Resolves the species by its trimmed lowercase name and builds a sprite path from the dex
     * number and the name. It draws the sprite only if the resource manager reports that the
     * texture exists. A missing species, a missing texture or any exception all end in the
     * uppercase-name text fallback.
     */
    private fun renderPokemonSprite(
        guiGraphics: class_332,
        centerX: Int,
        centerY: Int,
        speciesName: String
    ) {
        try {
            val species = PokemonSpecies.getByName(speciesName.lowercase().trim())
            species?.let {
                val nationalDexNumber = it.nationalPokedexNumber
                // Formato 001_bulbasaur
                val number = "%03d".format(nationalDexNumber)
                // Uses speciesName as passed rather than the species record, with spaces removed,
                // so "mr mime" becomes "mrmime".
                val formattedName = speciesName.lowercase().replace(" ", "")
                
                val spriteLocation = class_2960.method_60655(
                    "arreglandocobblemon",
                    "textures/pokemon/${number}_${formattedName}/sprite.png"
                )
                
                // Verificar si la textura existe
                val resourceManager = class_310.method_1551().method_1478()
                // Checking first lets a missing texture drop to the text fallback instead of
                // drawing the missing texture.
                val resourceExists = resourceManager.method_14486(spriteLocation).isPresent
                
                if (resourceExists) {
                    // Tamaño GRANDE del sprite - 80x80 píxeles
                    val spriteSize = 80
                    
                    // Animación de "respiración" sutil
                    val time = System.currentTimeMillis()
                    // The sprite bobs vertically with a sine of the clock in milliseconds divided
                    // by 250, with amplitude 4. One cycle takes about 1571 ms, and toInt truncates
                    // the offset toward zero.
                    val bobAmount = (kotlin.math.sin(time / 250.0) * 4).toInt()
                    
                    // Renderizar sprite con animación
                    guiGraphics.method_51448().method_22903()
                    guiGraphics.method_51448().method_22904(
                        (centerX - spriteSize / 2).toDouble(),
                        (centerY - spriteSize / 2 + bobAmount).toDouble(),
                        0.0
                    )
                    
                    guiGraphics.method_25290(
                        spriteLocation,
                        0,
                        0,
                        0f,
                        0f,
                        spriteSize,
                        spriteSize,
                        spriteSize,
                        spriteSize
                    )
                    guiGraphics.method_51448().method_22909()
                    return
                }
            }
        } catch (e: Exception) {
            // Si ocurre un error, volver al fallback
        }
        
        // Fallback: nombre del Pokémon en mayúsculas
        guiGraphics.method_25300(
            field_22793,
            speciesName.uppercase(),
            centerX,
            centerY,
            COLOR_TEXT_TITLE
        )
    }

    /**
     * Collects the primary type and, when present, the secondary type, then centres a row of 18 px
     * icons with 2 px gaps on centerX. Any exception leaves the type row empty.
     */
    private fun renderPokemonTypes(
        guiGraphics: class_332,
        centerX: Int,
        y: Int,
        speciesName: String
    ) {
        try {
            val species = PokemonSpecies.getByName(speciesName.lowercase().trim())
            species?.let {
                val types = mutableListOf<ElementalType>()
                it.primaryType?.let { type -> types.add(type) }
                it.secondaryType?.let { type -> types.add(type) }

                val iconSize = 18
                val spacing = 2
                // Two types give 2 * 20 - 2 = 38, so drawing starts at centerX - 19. One type
                // gives 18, starting at centerX - 9. With no types the loop draws nothing.
                val totalWidth = types.size * (iconSize + spacing) - spacing
                var currentX = centerX - totalWidth / 2

                for (type in types) {
                    renderTypeIcon(guiGraphics, type.name, currentX, y)
                    currentX += iconSize + spacing
                }
            }
        } catch (e: Exception) {
            // Manejo silencioso del error
        }
    }

    /**
     * Draws the bordered description box, its title and separator, then either selectedMove's
     * wrapped description or a grey hover hint.
     */
    private fun renderMoveDescription(guiGraphics: class_332) {
        val centerX = field_22789 / 2
        val centerY = field_22790 / 2
        val panelWidth = 600
        val panelHeight = 250
        val panelX = centerX - panelWidth / 2
        val panelY = centerY - panelHeight / 2
        
        // Panel de descripción del movimiento a la derecha del modelo
        val descPanelX = panelX + panelWidth - 175
        val descPanelY = panelY + 35
        val descPanelWidth = 150
        val descPanelHeight = 205

        // Fondo del panel de descripción con borde
        guiGraphics.method_25294(descPanelX - 1, descPanelY - 1, descPanelX + descPanelWidth + 1, descPanelY + descPanelHeight + 1, COLOR_BORDER)
        guiGraphics.method_25294(descPanelX, descPanelY, descPanelX + descPanelWidth, descPanelY + descPanelHeight, COLOR_PANEL_DARK)
        
        // Título de la descripción
        val titleComponent = class_2561.method_43471("arreglandocobblemon.gui.move_selection.description_title")
        guiGraphics.method_51439(
            field_22793,
            titleComponent,
            descPanelX + 5,
            descPanelY + 8,
            0xFFFFAA00.toInt(),
            false
        )
        
        // Línea separadora
        guiGraphics.method_25294(
            descPanelX + 5,
            descPanelY + 20,
            descPanelX + descPanelWidth - 5,
            descPanelY + 21,
            COLOR_BORDER
        )

        // The description key is built from the move's lowercase name.
        selectedMove?.let { move ->
            val description = class_2561.method_43471(
                "cobblemon.move.${move.name.lowercase()}.desc"
            )

            // Text is wrapped to 140 px, the box width less 5 px padding on each side.
            val lines = field_22793.method_1728(description, descPanelWidth - 10)
            var yOffset = descPanelY + 10 + 20  // Espacio adicional después del título

            for (line in lines) {
                guiGraphics.method_51430(
                    field_22793,
                    line,
                    descPanelX + 5,
                    yOffset,
                    0xFFE0E0E0.toInt(),
                    false
                )
                yOffset += 10

                // Lines are drawn at +30, +40 and so on. After the line at +190, yOffset reaches
                // 200, which exceeds the limit of 195, so at most 17 lines are shown.
                if (yOffset > descPanelY + descPanelHeight - 10) break
            }
        } ?: run {
            // Mensaje cuando no hay movimiento seleccionado
            val hintMessage = class_2561.method_43471("arreglandocobblemon.gui.move_selection.hover_hint")
            // Hint lines are not capped like description lines.
            val hintLines = field_22793.method_1728(hintMessage, descPanelWidth - 10)
            var yOffset = descPanelY + 30
            for (line in hintLines) {
                guiGraphics.method_51430(
                    field_22793,
                    line,
                    descPanelX + 5,
                    yOffset,
                    0xFF888888.toInt(),
                    false
                )
                yOffset += 10
            }
        }
    }

    override fun method_25422(): Boolean = false

    override fun method_25421(): Boolean = false

    /**
     * An unknown type name gets the same grey as "normal".
     */
    private fun getTypeColor(typeName: String): Int {
        return TYPE_COLORS[typeName.lowercase()] ?: 0xFF9FA19F.toInt()
    }

    private fun renderTypeIcon(guiGraphics: class_332, typeName: String, x: Int, y: Int) {
        // An unknown type name falls back to index 0, the first icon.
        val typeIndex = TYPE_INDICES[typeName.lowercase()] ?: 0
        
        // Cada icono mide 18x18, y hay 18 íconos -> 324x18
        val iconWidth = 18
        val iconHeight = 18
        val textureWidth = 324  // 18 * 18
        val textureHeight = 18  // Una sola fila

        // Dibuja el tipo desde types.png
        guiGraphics.method_25290(
            TYPES_TEXTURE,
            x, y, // Posición en pantalla
            (typeIndex * iconWidth).toFloat(), // U inicial
            0f, // V (solo una fila)
            iconWidth, // Ancho del fragmento
            iconHeight, // Alto del fragmento
            textureWidth, // Ancho total de la textura
            textureHeight // Alto total (una fila)
        )
    }



    private fun renderCategoryIcon(guiGraphics: class_332, categoryName: String, x: Int, y: Int) {
        val lower = categoryName.lowercase()
        // Matching is by substring, so "PHYSICAL" and "physical_attack" both map to 0. Anything
        // unmatched, including "status", maps to 2.
        val categoryIndex = when {
            lower == "physical" || lower.contains("physical") || lower == "físico" || lower == "fisico" || lower == "física" || lower == "fisica" -> 0
            lower == "special" || lower.contains("special") || lower == "especial" -> 1
            lower == "status" || lower.contains("status") || lower == "estado" -> 2
            else -> 2
        }

        val iconWidth = 18
        val iconHeight = 18
        // categories.png tiene una sola columna: 18x54
        val textureWidth = 18
        val textureHeight = 54

        // Only V moves with the category: special (1) reads from V = 18 and status (2) from V =
        // 36, inside an 18x54 strip.
        guiGraphics.method_25290(
            CATEGORIES_TEXTURE,
            x, y,
            0f, // U inicial (todos en la primera columna)
            (categoryIndex * iconHeight).toFloat(), // V inicial según el ícono
            iconWidth,         // Ancho visible
            iconHeight,        // Alto visible
            textureWidth,      // Ancho total de la textura
            textureHeight      // Alto total (3 filas × 18)
        )
    }

    /**
     * Scales each colour channel while keeping alpha. The fire colour 0xFFE62829 with factor 0.3
     * gives red 230 -> 69, green 40 -> 12 and blue 41 -> 12.
     */
    private fun darkenColor(color: Int, factor: Float): Int {
        val a = (color shr 24) and 0xFF
        val r = ((color shr 16) and 0xFF) * factor
        val g = ((color shr 8) and 0xFF) * factor
        val b = (color and 0xFF) * factor
        return (a shl 24) or (r.toInt() shl 16) or (g.toInt() shl 8) or b.toInt()
    }
    
    /**
     * Multiplies each channel by 1 + factor and clamps it at 255. With factor 0.2, red 230 -> 276
     * is clamped to 255 and green 40 -> 48.
     */
    private fun lightenColor(color: Int, factor: Float): Int {
        val a = (color shr 24) and 0xFF
        val r = minOf(255, (((color shr 16) and 0xFF) * (1 + factor)).toInt())
        val g = minOf(255, (((color shr 8) and 0xFF) * (1 + factor)).toInt())
        val b = minOf(255, ((color and 0xFF) * (1 + factor)).toInt())
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }

    /**
     * Draws its own reddish box and centred label. The fill, border and text colours switch to
     * brighter values when field_22762 is set.
     */
    inner class CancelButton(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        message: class_2561,
        onPress: class_4185.class_4241
    ) : class_4185(
        x,
        y,
        width,
        height,
        message,
        onPress,
        class_4185.field_40754
    ) {
        override fun method_48579(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTicks: Float) {
            // Fondo y borde rojizos para la acción de olvidar
            val backgroundColor = if (this.field_22762) 0xFF702020.toInt() else 0xFF501515.toInt()
            val borderColor = if (this.field_22762) 0xFFFF5555.toInt() else 0xFFAA3333.toInt()

            guiGraphics.method_25294(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, backgroundColor)
            guiGraphics.method_49601(method_46426(), method_46427(), field_22758, field_22759, borderColor)

            val textColor = if (this.field_22762) 0xFFFFFFFF.toInt() else 0xFFE0E0E0.toInt()
            guiGraphics.method_27534(
                field_22793,
                this.method_25369(),
                method_46426() + field_22758 / 2,
                method_46427() + (field_22759 - 8) / 2,
                textColor
            )
        }
    }

    /**
     * The label comes from the lowercase move key, and moveData is looked up from moveName. isNew
     * swaps the type-based colours for fixed greens.
     */
    inner class MoveButton(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        val moveName: String,
        onPress: class_4185.class_4241,
        val isNew: Boolean = false
    ) : class_4185(
        x,
        y,
        width,
        height,
        class_2561.method_43471("cobblemon.move.${moveName.lowercase()}"),
        onPress,
        class_4185.field_40754
    ) {
        /**
         * Resolved once, when the button is built. A null result makes every frame use
         * renderFallbackButton.
         */
        val moveData: MoveTemplate? = Moves.getByName(moveName)

        override fun method_48579(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTicks: Float) {
            // Si el moveData es null, renderizar un botón simple
            val moveData = this.moveData ?: run {
                renderFallbackButton(guiGraphics)
                return
            }

            val elementalType = moveData.elementalType
            val typeName = elementalType.name
            val baseColor = getTypeColor(typeName)

            // Oscurecer el color del tipo para el fondo
            val darkerColor = darkenColor(baseColor, if (this.field_22762) 0.4f else 0.3f)
            val borderColor = if (this.field_22762) lightenColor(baseColor, 0.2f) else baseColor

            // Si es el nuevo movimiento, usar un color especial
            val finalBackgroundColor = if (isNew) {
                if (this.field_22762) 0xFF2A5A2A.toInt() else 0xFF1A4A1A.toInt()
            } else {
                darkerColor
            }

            val finalBorderColor = if (isNew) {
                if (this.field_22762) 0xFF55FF55.toInt() else 0xFF33AA33.toInt()
            } else {
                borderColor
            }

            // Fondo del botón con borde
            guiGraphics.method_25294(
                method_46426(), method_46427(),
                method_46426() + field_22758, method_46427() + field_22759,
                finalBackgroundColor
            )
            guiGraphics.method_49601(
                method_46426(), method_46427(),
                field_22758, field_22759,
                finalBorderColor
            )

            // Dimensiones del icono según categories.png
            val categoryIconSize = 18
            val spacing = 3

            // Determinar la categoría del movimiento
            val categoryName = try {
                val damageCategory = moveData.damageCategory
                val categoryNameStr = try {
                    val nameMethod = damageCategory.javaClass.methods.firstOrNull {
                        it.name == "name" || it.name == "getName"
                    }
                    nameMethod?.invoke(damageCategory)?.toString() ?: damageCategory.toString()
                } catch (e: Exception) {
                    damageCategory.toString()
                }.lowercase()

                // A string containing "@" looks like the default ClassName@hash form, so the
                // category's simple class name is used instead.
                if (categoryNameStr.contains("@")) {
                    damageCategory.javaClass.simpleName.lowercase()
                } else {
                    categoryNameStr
                }
            } catch (e: Exception) {
                "status"
            }

            // === Icono de categoría (derecha) ===
            val categoryIconX = method_46426() + field_22758 - categoryIconSize - 5
            val categoryIconY = method_46427() + 5
            renderCategoryIcon(guiGraphics, categoryName, categoryIconX, categoryIconY)

            // === Icono del tipo (justo a la izquierda de la categoría) ===
            val typeIconSize = 18
            val typeIconX = categoryIconX - typeIconSize - spacing
            val typeIconY = method_46427() + 5
            renderTypeIcon(guiGraphics, typeName, typeIconX, typeIconY)

            // Nombre del movimiento
            val textColor = if (this.field_22762) 0xFFFFFFFF.toInt() else 0xFFE0E0E0.toInt()
            guiGraphics.method_51439(
                field_22793,
                this.method_25369(),
                method_46426() + 8,
                method_46427() + 4,
                textColor,
                false
            )

            // Información de PP y precisión en la misma línea
            val ppText = class_2561.method_43469("arreglandocobblemon.gui.move_selection.pp", moveData.pp)
            
            // Precisión 0 o negativa se muestra sin valor numérico
            val accuracyText = when {
                // A positive accuracy such as 95.0 reads as "95.0%". Zero or less uses the
                // translated "none" text.
                moveData.accuracy > 0.0 -> "${moveData.accuracy}%"
                else -> class_2561.method_43471("arreglandocobblemon.gui.move_selection.accuracy_none").string
            }
            
            val accuracyComponent = class_2561.method_43469("arreglandocobblemon.gui.move_selection.accuracy", accuracyText)

            // Primera línea: PP y Precisión
            guiGraphics.method_51439(
                field_22793,
                ppText,
                method_46426() + 8,
                method_46427() + 16,
                0xFFCCCCCC.toInt(),
                false
            )

            guiGraphics.method_51439(
                field_22793,
                accuracyComponent,
                method_46426() + 70,
                method_46427() + 16,
                0xFFCCCCCC.toInt(),
                false
            )

            // Información de poder en la misma línea
            if (moveData.power > 0.0) {
                val powerComponent = class_2561.method_43469("arreglandocobblemon.gui.move_selection.power", moveData.power)
                guiGraphics.method_51439(
                    field_22793,
                    powerComponent,
                    method_46426() + 145,
                    method_46427() + 16,
                    0xFFFFDD55.toInt(),
                    false
                )
            }
        }

        /**
         * Grey box with the translated label centred. With a 28 px height, the 8 px text is offset
         * (28 - 8) / 2 = 10 px down.
         */
        private fun renderFallbackButton(guiGraphics: class_332) {
            val baseColor = if (this.field_22762) 0xFF454545.toInt() else 0xFF2A2A2A.toInt()
            val borderColor = if (this.field_22762) 0xFFAAAAAA.toInt() else 0xFF333333.toInt()
            
            guiGraphics.method_25294(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, baseColor)
            guiGraphics.method_49601(method_46426(), method_46427(), field_22758, field_22759, borderColor)
            
            val textColor = if (this.field_22762) 0xFFFFFFFF.toInt() else 0xFFE0E0E0.toInt()
            guiGraphics.method_27534(
                field_22793,
                this.method_25369(),
                method_46426() + field_22758 / 2,
                method_46427() + (field_22759 - 8) / 2,
                textColor
            )
        }
    }

    /**
     * Has no box, only text. The message is drawn first in black offset by 1 px, then in the state
     * colour on top, to form a shadow.
     */
    inner class CreditButton(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        message: class_2561,
        onPress: class_4185.class_4241
    ) : class_4185(
        x,
        y,
        width,
        height,
        message,
        onPress,
        class_4185.field_40754
    ) {
        override fun method_48579(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTicks: Float) {
            // Color del texto: Blanco por defecto, rojo claro al pasar el mouse
            val textColor = if (this.field_22762) 0xFFFF5555.toInt() else 0xFFFFFFFF.toInt()
            
            // Dibuja el texto con sombra para que se vea bien sobre cualquier fondo
            guiGraphics.method_51439(field_22793, this.method_25369(), method_46426() + 1, method_46427() + 1, 0xFF000000.toInt(), false) // Sombra negra
            guiGraphics.method_51439(field_22793, this.method_25369(), method_46426(), method_46427(), textColor, false)
        }
    }
}
