// Stand-in for Minecraft's server (plain, not the game): the server's main thread as an executor.
// Work handed to it waits until the host next runs the server's tasks, as the game does each tick.
package net.minecraft.server

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor

class MinecraftServer : Executor {
    private val tasks = ConcurrentLinkedQueue<Runnable>()

    override fun execute(task: Runnable) {
        tasks += task
    }

    /** Runs the tasks handed to the server so far, on the calling thread. */
    fun runTasks() {
        while (true) tasks.poll()?.run() ?: return
    }
}
