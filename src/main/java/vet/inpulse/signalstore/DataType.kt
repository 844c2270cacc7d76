package vet.inpulse.signalstore

import kotlinx.serialization.Serializable
import okio.BufferedSink
import okio.BufferedSource

/**
 * Binary format of a single stored value.
 *
 * [wordSizeBytes] is the encoded size of one value; [Varint] has a variable width and reports 1.
 */
@Serializable
enum class DataType(val wordSizeBytes: Int) {
    /** One signed byte. */
    Int8(1),
    /** Big-endian 8-byte long. */
    Int64(8),
    /** Big-endian IEEE 754 float. */
    Float32(4),
    /** Zig-zag encoded LEB128 of the long value. */
    Varint(1);

    fun codec(): Codec = Codec(this)
}

/**
 * Encodes and decodes single values in the format of [type].
 */
class Codec(private val type: DataType) {
    fun encodeByte(value: Byte, sink: BufferedSink) {
        encodeLong(value.toLong(), sink)
    }

    fun encodeShort(value: Short, sink: BufferedSink) {
        encodeLong(value.toLong(), sink)
    }

    fun encodeInt(value: Int, sink: BufferedSink) {
        encodeLong(value.toLong(), sink)
    }

    fun encodeLong(value: Long, sink: BufferedSink) {
        when (type) {
            DataType.Int8 -> sink.writeByte(value.toInt())
            DataType.Int64 -> sink.writeLong(value)
            DataType.Float32 -> sink.writeFloat(value.toFloat())
            DataType.Varint -> {
                var v = (value shl 1) xor (value shr 63)
                while (v and 0x7FL.inv() != 0L) {
                    sink.writeByte(((v and 0x7F) or 0x80).toInt())
                    v = v ushr 7
                }
                sink.writeByte(v.toInt())
            }
        }
    }

    fun encodeFloat(value: Float, sink: BufferedSink) {
        if (type == DataType.Float32) sink.writeFloat(value) else encodeLong(value.toLong(), sink)
    }

    fun decodeShort(source: BufferedSource): Short = decodeLong(source).toShort()

    fun decodeInt(source: BufferedSource): Int = decodeLong(source).toInt()

    fun decodeLong(source: BufferedSource): Long = when (type) {
        DataType.Int8 -> source.readByte().toLong()
        DataType.Int64 -> source.readLong()
        DataType.Float32 -> source.readFloat().toLong()
        DataType.Varint -> {
            var v = 0L
            var shift = 0
            while (true) {
                val b = source.readByte().toLong()
                v = v or ((b and 0x7F) shl shift)
                if (b and 0x80 == 0L) break
                shift += 7
            }
            (v ushr 1) xor -(v and 1)
        }
    }

    fun decodeFloat(source: BufferedSource): Float =
        if (type == DataType.Float32) source.readFloat() else decodeLong(source).toFloat()
}
