// Stand-in for Cobblemon (plain, not the mod): the order in which an event's subscribers are called.
package com.cobblemon.mod.common.api

enum class Priority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
