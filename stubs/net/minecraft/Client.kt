// Stand-in for Minecraft's client (plain, not a renderer): the client with its screen lifecycle,
// screens, buttons that call their press action, a text renderer that measures and wraps, and a
// DrawContext that keeps the text it is asked to draw and draws nothing else.
package net.minecraft

import java.net.URI
import java.util.Optional

/** MinecraftClient. */
class class_310 private constructor() {
    /** currentScreen */
    var field_1755: class_437? = null
        private set

    /** textRenderer */
    val field_1772 = class_327()

    private val resourceManager = class_3300()

    /** setScreen(screen): sizes the new screen to the window, gives it the text renderer and runs its init. */
    fun method_1507(screen: class_437?) {
        // The screen being replaced does not get its removed() call here, unlike Minecraft, which
        // calls it before showing the next screen.
        field_1755 = screen
        screen?.init(this, WIDTH, HEIGHT)
    }

    /** getResourceManager() */
    fun method_1478() = resourceManager

    companion object {
        /** The window, in scaled GUI pixels. */
        const val WIDTH = 960
        /**
         * Fixed here, unlike Minecraft, where the scaled size follows the window and the GUI
         * scale.
         */
        const val HEIGHT = 540
        private val instance = class_310()

        /** getInstance() */
        @JvmStatic
        fun method_1551() = instance
    }
}

/** ResourceManager: looks assets up on the classpath. */
class class_3300 {
    /** getResource(id) */
    fun method_14486(id: class_2960): Optional<class_3298> =
        Optional.ofNullable(javaClass.classLoader.getResource("assets/${id.namespace}/${id.path}")).map { class_3298() }
}

/** Resource. */
class class_3298

/** Util. */
object class_156 {
    /** getOperatingSystem() */
    fun method_668() = class_158()

    /** OperatingSystem: there is no browser here, so it says what it was asked to open. */
    class class_158 {
        /** open(uri) */
        fun method_673(uri: URI) = println("[browser] asked to open $uri")
    }
}

/** Screen. */
open class class_437(title: class_2561) {
    /** width, height */
    var field_22789 = 0
    var field_22790 = 0

    /** textRenderer */
    lateinit var field_22793: class_327
    private val children = mutableListOf<class_4185>()

    internal fun init(client: class_310, width: Int, height: Int) {
        field_22793 = client.field_1772
        field_22789 = width
        field_22790 = height
        children.clear()
        method_25426()
    }

    /** init() */
    open fun method_25426() {}

    /** addDrawableChild(child) */
    fun <T : class_4185> method_37063(child: T): T = child.also { children += it }

    /** children() */
    fun method_25396(): List<class_4185> = children.toList()

    /** close() */
    open fun method_25419() = class_310.method_1551().method_1507(null)

    /** render(context, mouseX, mouseY, delta): draws the children. */
    open fun method_25394(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        children.forEach { it.method_25394(context, mouseX, mouseY, delta) }
    }

    /** renderBackground(context, mouseX, mouseY, delta) */
    open fun method_25420(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {}

    /** shouldPause() */
    open fun method_25421() = true

    /** shouldCloseOnEsc() */
    open fun method_25422() = true

    /** keyPressed(keyCode, scanCode, modifiers): Escape (256) closes the screen if it allows it. */
    fun method_25404(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // Only Escape is handled, and no screen can override this, unlike Minecraft, whose screens
        // override it and where Tab also moves focus.
        if (keyCode != 256 || !method_25422()) return false
        method_25419()
        return true
    }
}

/** ButtonWidget. */
open class class_4185(
    private val x: Int,
    private val y: Int,
    /** width, height */
    var field_22758: Int,
    var field_22759: Int,
    private val message: class_2561,
    private val onPress: class_4241,
    narration: class_7841
) {
    /** hovered */
    var field_22762 = false

    /** getX(), getY() */
    fun method_46426() = x
    fun method_46427() = y

    /** getMessage() */
    fun method_25369() = message

    /** isHovered() */
    fun method_25367() = field_22762

    /** onPress(): calls the button's press action. */
    fun method_25306() = onPress.onPress(this)

    /** render(context, mouseX, mouseY, delta) */
    fun method_25394(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        field_22762 = mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759
        method_48579(context, mouseX, mouseY, delta)
    }

    /** renderWidget(context, mouseX, mouseY, delta) */
    protected open fun method_48579(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {}

    /** PressAction */
    fun interface class_4241 {
        fun onPress(button: class_4185)
    }

    /** NarrationSupplier: there is no narrator here. */
    interface class_7841

    companion object {
        /** DEFAULT_NARRATION_SUPPLIER */
        @JvmField
        val field_40754 = object : class_7841 {}
    }
}

/** TextRenderer: every character is 6 pixels wide, and lines break between words. */
class class_327 {
    /** getWidth(string) */
    fun method_1727(text: String) = text.length * 6

    /** getWidth(text) */
    fun method_27525(text: class_2561) = method_1727(text.string)

    /** wrapLines(text, width) */
    fun method_1728(text: class_2561, width: Int): List<class_5481> {
        val lines = mutableListOf<String>()
        for (word in text.string.split(' ')) {
            val last = lines.lastOrNull()
            // A word wider than the line stays whole on its own line, unlike Minecraft, which
            // breaks it across lines.
            if (last != null && method_1727("$last $word") <= width) lines[lines.size - 1] = "$last $word" else lines += word
        }
        return lines.map(::class_5481)
    }
}

/** DrawContext: keeps the text it is asked to draw, in order; fills, borders and textures draw nothing. */
class class_332 {
    val texts = mutableListOf<String>()
    private val matrices = class_4587()

    /** fill */
    fun method_25294(x1: Int, y1: Int, x2: Int, y2: Int, color: Int) {}

    /** drawBorder */
    fun method_49601(x: Int, y: Int, width: Int, height: Int, color: Int) {}

    /** drawTexture */
    fun method_25290(texture: class_2960, x: Int, y: Int, u: Float, v: Float, width: Int, height: Int, textureWidth: Int, textureHeight: Int) {}

    /** getMatrices() */
    fun method_51448() = matrices

    /** drawText(text) */
    fun method_51439(renderer: class_327, text: class_2561, x: Int, y: Int, color: Int, shadow: Boolean) { texts += text.string }

    /** drawText(string) */
    fun method_51433(renderer: class_327, text: String, x: Int, y: Int, color: Int, shadow: Boolean) { texts += text }

    /** drawText(ordered text) */
    fun method_51430(renderer: class_327, text: class_5481, x: Int, y: Int, color: Int, shadow: Boolean) { texts += text.string }

    /** drawCenteredTextWithShadow(string) */
    fun method_25300(renderer: class_327, text: String, centerX: Int, y: Int, color: Int) { texts += text }

    /** drawCenteredTextWithShadow(text) */
    fun method_27534(renderer: class_327, text: class_2561, centerX: Int, y: Int, color: Int) { texts += text.string }
}

/** MatrixStack: nothing is drawn, so it moves nothing. */
class class_4587 {
    /** push, translate, scale, pop */
    fun method_22903() {}
    fun method_22904(x: Double, y: Double, z: Double) {}
    fun method_22905(x: Float, y: Float, z: Float) {}
    fun method_22909() {}
}
