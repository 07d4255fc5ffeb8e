// Stand-in for Fabric Loader's API (plain, not the loader): the two initializer interfaces and the
// environment, which the host that starts the game sets.
package net.fabricmc.api

interface ModInitializer {
    fun onInitialize()
}

interface ClientModInitializer {
    fun onInitializeClient()
}

enum class EnvType { CLIENT, SERVER }
