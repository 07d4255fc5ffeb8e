// Replacement for Architectury API's networking (small, working): one server and one client in one
// process, joined by one connection. A payload is written with the codec registered for its type,
// read back with it on the other side and handed to that side's receiver, which queues its work for
// its side's main thread; the host runs the queue as the game does each tick.
package dev.architectury.networking

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import net.minecraft.class_1657
import net.minecraft.class_3222
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139

object NetworkManager {
    enum class Side { S2C, C2S }

    fun interface NetworkReceiver<T> {
        fun receive(value: T, context: PacketContext)
    }

    interface PacketContext {
        /** The connected player. */
        val player: class_1657

        /** Hands the task to the receiving side's main thread. */
        fun queue(task: Runnable)
    }

    private class Channel<T : class_8710>(val codec: class_9139<class_9129, T>, val receiver: NetworkReceiver<T>?)

    private val channels = Side.values().associateWith { ConcurrentHashMap<class_8710.class_9154<*>, Channel<*>>() }
    private val tasks = ConcurrentLinkedQueue<Runnable>()

    /** The player whose client runs in this process; the host sets it when the player joins. */
    @Volatile
    var connectedPlayer: class_3222? = null

    fun <T : class_8710> registerReceiver(side: Side, type: class_8710.class_9154<T>, codec: class_9139<class_9129, T>, receiver: NetworkReceiver<T>) {
        channels.getValue(side)[type] = Channel(codec, receiver)
    }

    fun <T : class_8710> registerS2CPayloadType(type: class_8710.class_9154<T>, codec: class_9139<class_9129, T>) {
        channels.getValue(Side.S2C).putIfAbsent(type, Channel(codec, null))
    }

    fun sendToPlayer(player: class_3222, payload: class_8710) = send(Side.S2C, payload, player.takeIf { it === connectedPlayer })

    fun sendToServer(payload: class_8710) = send(Side.C2S, payload, connectedPlayer ?: error("No player is connected"))

    /** Runs the queued tasks, as each side's main thread does every tick. */
    fun runQueuedTasks() {
        while (true) {
            val task = tasks.poll() ?: return
            try {
                task.run()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun send(side: Side, payload: class_8710, player: class_3222?) {
        @Suppress("UNCHECKED_CAST")
        val channel = channels.getValue(side)[payload.method_56479()] as Channel<class_8710>?
            ?: throw IllegalArgumentException("Unknown $side payload type ${payload.method_56479().id}")
        val buf = class_9129()
        channel.codec.encode(buf, payload)
        // No receiver in this process (a dedicated server has no client), or another player's client.
        val receiver = channel.receiver ?: return
        val connected = player ?: return
        // The receiver runs at once on the sending thread, unlike a real connection, where it runs
        // later on the receiving side's network thread.
        receiver.receive(channel.codec.decode(buf), object : PacketContext {
            override val player = connected
            override fun queue(task: Runnable) {
                tasks += task
            }
        })
    }
}
