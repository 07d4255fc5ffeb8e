/*
 * Builds a move selection screen from a packet and hands it over directly, with none of the
 * logging or exception handling in handleMoveSelection.
 */
package com.example.cobblemonsidemod.client

import com.example.cobblemonsidemod.client.gui.MoveSelectionScreen
import com.example.cobblemonsidemod.network.packet.ClientboundMoveSelectionPacket
import net.minecraft.class_310

object ClientMoveSelectionScreen {
    fun open(packet: ClientboundMoveSelectionPacket) {
        class_310.method_1551().method_1507(
            MoveSelectionScreen(packet.pokemonId, packet.pokemonSpecies, packet.currentMoves, packet.newMove)
        )
    }
}
