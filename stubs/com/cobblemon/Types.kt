// Stand-in for Cobblemon (plain, not the mod): a type, known by its name.
package com.cobblemon.mod.common.api.types

data class ElementalType(val name: String)
