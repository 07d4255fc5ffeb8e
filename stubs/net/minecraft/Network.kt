// Stand-in for Minecraft (plain, not the game): custom payloads, the byte buffer they are written to
// and the codecs that write and read them, under the intermediary names the mod uses.
package net.minecraft

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import java.util.UUID

/** CustomPayload. */
interface class_8710 {
    /** getId() */
    fun method_56479(): class_9154<out class_8710>

    /** CustomPayload.Id: the identifier a payload type travels under. */
    data class class_9154<T : class_8710>(val id: class_2960)
}

/** RegistryByteBuf: a real byte buffer. Strings go as a VarInt byte count, then their UTF-8 bytes. */
class class_9129(private val buf: ByteBuf = Unpooled.buffer()) {
    /** writeUuid */
    fun method_10797(uuid: UUID) = apply { buf.writeLong(uuid.mostSignificantBits).writeLong(uuid.leastSignificantBits) }

    /** readUuid */
    fun method_10790() = UUID(buf.readLong(), buf.readLong())

    /** writeString */
    fun method_10814(value: String) = apply {
        val bytes = value.toByteArray(Charsets.UTF_8)
        var size = bytes.size
        while (size and 0x7F.inv() != 0) {
            buf.writeByte(size and 0x7F or 0x80)
            size = size ushr 7
        }
        buf.writeByte(size)
        buf.writeBytes(bytes)
    }

    /** readString */
    fun method_19772(): String {
        // No size limit is checked here, unlike Minecraft, which rejects a string longer than its
        // maximum.
        var size = 0
        var shift = 0
        do {
            val b = buf.readByte().toInt()
            size = size or (b and 0x7F shl shift)
            shift += 7
        } while (b and 0x80 != 0)
        val bytes = ByteArray(size).also { buf.readBytes(it) }
        return String(bytes, Charsets.UTF_8)
    }

    /** writeInt */
    fun method_53002(value: Int) = apply { buf.writeInt(value) }

    fun readInt() = buf.readInt()

    /** writeBoolean */
    fun method_52964(value: Boolean) = apply { buf.writeBoolean(value) }

    fun readBoolean() = buf.readBoolean()
}

/** PacketCodec. */
interface class_9139<B, V> {
    fun encode(buf: B, value: V)
    fun decode(buf: B): V

    companion object {
        /** ofStatic(encoder, decoder) */
        @JvmStatic
        fun <B, V> method_56437(encoder: (B, V) -> Unit, decoder: (B) -> V): class_9139<B, V> = object : class_9139<B, V> {
            override fun encode(buf: B, value: V) = encoder(buf, value)
            override fun decode(buf: B) = decoder(buf)
        }
    }
}
