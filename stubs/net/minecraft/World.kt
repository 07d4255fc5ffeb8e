// Stand-in for Minecraft (plain, not the game): entities, the player, the world's time of day,
// hands, items and the item registry, under the intermediary names the mod uses.
package net.minecraft

import java.util.concurrent.ConcurrentHashMap
import net.minecraft.server.MinecraftServer

/** Entity. */
open class class_1297

/** PlayerEntity. */
abstract class class_1657 : class_1297() {
    private val hands = ConcurrentHashMap<class_1268, class_1799>()

    /** getMainHandStack() */
    fun method_6047(): class_1799 = hands[class_1268.field_5808] ?: class_1799.field_8037

    /** setStackInHand(hand, stack) */
    fun method_6122(hand: class_1268, stack: class_1799) {
        hands[hand] = stack
    }
}

/** ServerPlayerEntity: a player connected to the server. What it is sent, the player sees. */
open class class_3222(private val name: String, private val world: class_1937) : class_1657() {
    /** server */
    val field_13995 = MinecraftServer()

    /** age, in ticks */
    var field_6012 = 0

    /** getName() */
    fun method_5477(): class_2561 = class_2561.method_43471(name)

    /** getWorld() */
    fun method_37908() = world

    /** sendMessage(text): shown in the player's chat. */
    open fun method_43496(message: class_2561) = println("[chat to $name] ${message.string}")
}

/** World: only its time of day, in ticks; a day is 24000 ticks, the first 12000 of them daylight. */
class class_1937(var timeOfDay: Long = 1000) {
    /** isDay() */
    fun method_8530() = timeOfDay % 24000 < 12000
}

/** Hand. */
enum class class_1268 { field_5808, field_5810 }

/** Item: known by its identifier in the item registry. */
class class_1792 internal constructor()

/** ItemStack. */
class class_1799(private val item: class_1792, private var count: Int = 1) {
    /** decrement(amount) */
    fun method_7934(amount: Int) {
        count -= amount
    }

    /** isEmpty() */
    fun method_7960() = count <= 0 || item === AIR

    /** getItem() */
    fun method_7909() = item

    override fun toString() = "$count ${class_7923.field_41178.method_10221(item)}"

    companion object {
        private val AIR = class_7923.field_41178.method_10223(class_2960("minecraft", "air"))

        /** EMPTY */
        @JvmField
        val field_8037 = class_1799(AIR, 0)
    }
}

/** Ingredient: matches a stack of any of its items. */
class class_1856(private val items: Set<class_1792>) {
    /** test(stack) */
    fun method_8093(stack: class_1799) = stack.method_7909() in items
}

/** Registries. */
object class_7923 {
    /** ITEM */
    val field_41178 = class_7922()
}

/** The item registry. An item comes into being the first time its identifier is asked for. */
class class_7922 {
    /**
     * An unknown identifier makes a new item here, unlike Minecraft's item registry, which gives
     * air for an identifier it does not hold.
     */
    private val items = ConcurrentHashMap<class_2960, class_1792>()

    /** getId(item) */
    fun method_10221(item: class_1792): class_2960 = items.entries.first { it.value === item }.key

    /** get(id) */
    fun method_10223(id: class_2960): class_1792 = items.computeIfAbsent(id) { class_1792() }
}
