// Stand-in for Minecraft (plain, not the game): identifiers and translatable text, under the
// intermediary names the mod uses. Translation keys resolve through every
// assets/<namespace>/lang/en_us.json on the classpath; an unknown key shows as itself.
package net.minecraft

import com.google.gson.JsonParser
import java.io.File
import java.net.URL
import java.util.Locale

/** Identifier. */
data class class_2960(val namespace: String, val path: String) {
    override fun toString() = "$namespace:$path"

    companion object {
        @JvmStatic
        fun method_60655(namespace: String, path: String) = class_2960(namespace, path)
    }
}

/** Text. */
interface class_2561 {
    /** getString(): the text as the player reads it. */
    val string: String

    companion object {
        /** translatable(key) */
        @JvmStatic
        fun method_43471(key: String) = class_5250(key, emptyArray())

        /** translatable(key, args) */
        @JvmStatic
        fun method_43469(key: String, vararg args: Any?) = class_5250(key, arrayOf(*args))
    }
}

/** MutableText: a translated key with its arguments, then the texts appended to it. */
class class_5250(private val key: String, private val args: Array<Any?>) : class_2561 {
    private val siblings = mutableListOf<class_2561>()

    /** append(text) */
    fun method_10852(text: class_2561): class_5250 = apply { siblings += text }

    override val string: String
        get() = Translations.translate(key, args.map { if (it is class_2561) it.string else it }) +
            siblings.joinToString("") { it.string }
}

/** OrderedText: one line of wrapped text. */
class class_5481(val string: String)

private object Translations {
    private val entries: Map<String, String> by lazy {
        val loader = Thread.currentThread().contextClassLoader
        val found = mutableMapOf<String, String>()
        loader.getResources("assets").toList().flatMap(::namespaces).distinct().forEach { namespace ->
            for (lang in loader.getResources("assets/$namespace/lang/en_us.json")) {
                lang.openStream().reader(Charsets.UTF_8).use { JsonParser.parseReader(it) }
                    .asJsonObject.entrySet().forEach { (k, v) -> found[k] = v.asString }
            }
        }
        found
    }

    /** The folders directly under an assets/ root; the game and the tests run from class folders, not jars. */
    private fun namespaces(root: URL): List<String> =
        if (root.protocol == "file") File(root.toURI()).listFiles { f -> f.isDirectory }?.map { it.name } ?: emptyList() else emptyList()

    fun translate(key: String, args: List<Any?>): String {
        val template = entries[key] ?: return key
        // Any conversion, such as %d, works here, unlike Minecraft, whose translations take only
        // %s and its numbered form. A template that fails to format shows as written.
        return runCatching { String.format(Locale.ROOT, template, *args.toTypedArray()) }.getOrDefault(template)
    }
}
