// Stand-in for Fabric Loader's API (plain, not the loader): the environment the game runs in, set by
// the host that starts it.
package net.fabricmc.loader.api

import net.fabricmc.api.EnvType

class FabricLoader private constructor() {
    var environmentType = EnvType.CLIENT

    companion object {
        private val instance = FabricLoader()

        @JvmStatic
        fun getInstance() = instance
    }
}
