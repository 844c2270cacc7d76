package vet.inpulse.signalstore

import kotlinx.serialization.Serializable
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource

/**
 * Serializable storage strategy combining data encoding, processing, and compression.
 * 
 * This is the core storage component that defines how data is:
 * 1. Encoded (type)
 * 2. Transformed (processors)
 * 3. Compressed (compression)
 */
@Serializable
data class Storage(
    val type : DataType,
    val processors : List<Processor>?,
    val compression : Compression,
) {
    companion object

    /**
     * Returns a copy with doubled capacity when `needed` more elements do not fit.
     */
    private inline fun <T> growIfNeeded(
        array: T,
        size: Int,
        needed: Int,
        capacity: () -> Int,
        copy: (T, T) -> Unit,
        alloc: (Int) -> T,
    ): T {
        val cap = capacity()
        return if (size + needed > cap) {
            val new = alloc(cap * 2)
            copy(array, new)
            new
        } else {
            array
        }
    }
    
    private fun growFloatIfNeeded(array: FloatArray, size: Int, needed: Int): FloatArray {
        if (size + needed <= array.size) return array
        val newArray = FloatArray(array.size * 2)
        array.copyInto(newArray)
        return newArray
    }
    
    private fun growLongIfNeeded(array: LongArray, size: Int, needed: Int): LongArray {
        if (size + needed <= array.size) return array
        val newArray = LongArray(array.size * 2)
        array.copyInto(newArray)
        return newArray
    }
    
    private fun growShortIfNeeded(array: ShortArray, size: Int, needed: Int): ShortArray {
        if (size + needed <= array.size) return array
        val newArray = ShortArray(array.size * 2)
        array.copyInto(newArray)
        return newArray
    }
    
    private fun growIntIfNeeded(array: IntArray, size: Int, needed: Int): IntArray {
        if (size + needed <= array.size) return array
        val newArray = IntArray(array.size * 2)
        array.copyInto(newArray)
        return newArray
    }

    /**
     * Processors run in list order on plain bytes, and compression is applied last; load undoes
     * the steps in reverse, so the two must stay mirror images.
     */
    private fun store(initializeInput: (Buffer) -> Unit) : ByteArray {
        val compressed = Buffer()
        val sink = compression.wrapSink(compressed)
        var input = Buffer()
        initializeInput(input)
        // Apply processors in order (skip if null)
        val processors = processors ?: emptyList()
        for (processor in processors)  {
            val output = Buffer()
            processor.encode(input, output)
            input = output
        }
        // Every processor writes a fresh Buffer, so the last one holds the final encoded bytes.
        // With no processors this is the codec output.
        sink.write(input, input.size)
        // Flush pushes bytes held in the compression sink into compressed; without it the returned
        // array can be incomplete.
        sink.flush()
        return compressed.readByteArray()
    }

    private fun load(data: ByteArray): BufferedSource {
        val compressed = Buffer()
        compressed.write(data)
        var source = compression.wrapSource(compressed)
        // Decompression comes first, then processors are undone last-to-first, the reverse of
        // store.
        val list = processors?.reversed() ?: emptyList()
        for (processor in list) {
            val output = Buffer()
            processor.decode(source, output)
            source = output
        }
        return source
    }
    /**
     * Encode and compress data using this strategy.
     * 
     * @param data The data to encode (format depends on type)
     * @return Compressed byte array
     */
    fun storeFloatArray(data: FloatArray, offset: Int = 0, length: Int = data.size, stride: Int = 1): ByteArray {
        // Start with raw data encoding
        val codec = type.codec()
        return store { input ->
            // Encode data
            for (i in 0 until length) {
                val index = offset + i * stride
                codec.encodeFloat(data[index], input)
            }
        }
    }
    fun storeFloatList(data: List<Float>): ByteArray {
        // Start with raw data encoding
        val codec = type.codec()
        return store { input ->
            // Encode data
            for (item in data) {
                codec.encodeFloat(item, input)
            }
        }
    }

    /**
     * Element i is read from data[offset + i * stride]. For example, offset 1, stride 3 and length
     * 4 read indices 1, 4, 7 and 10. The last index, offset + (length - 1) * stride, must be below
     * data.size, so any stride above 1 needs an explicit length.
     */
    fun storeLongArray(data: LongArray, offset: Int = 0, length: Int = data.size, stride: Int = 1): ByteArray {
        // The codec methods will handle encoding appropriately for the data type
        val codec = type.codec()
        return store { output ->
            for (i in 0 until length) {
                val index = offset + i * stride
                codec.encodeLong(data[index], output)
            }
        }
    }
    
    /**
     * Only the first count entries of the returned array are valid. For example, 200 values with
     * allocSize 128 give a 256-slot array and count 200. allocSize must be at least 1, because
     * doubling a zero-length array leaves it empty.
     */
    fun readLongArray(data: ByteArray, allocSize : Int = 128): Pair<LongArray, Int> {
        val codec = type.codec()
        val input = load(data)
        var output = LongArray(allocSize)
        var idx = 0
        // Decoding continues until the loaded stream has no bytes left.
        while(!input.exhausted()) {
            val d = codec.decodeLong(input)
            output = growLongIfNeeded(output, idx, 1)
            output[idx++] = d
        }
        return output to idx
    }
    
    /**
     * Store a strided window of a byte array.
     * 
     * The codec methods will handle encoding appropriately for the data type.
     */
    fun storeByteArray(data: ByteArray, offset: Int = 0, length: Int = data.size, stride: Int = 1): ByteArray {
        val codec = type.codec()
        return store { output ->
            for (i in 0 until length) {
                val index = offset + i * stride
                codec.encodeByte(data[index], output)
            }
        }
    }
    
    
    fun storeShortArray(data: ShortArray, offset: Int = 0, length: Int = data.size, stride: Int = 1): ByteArray {
        // The codec methods will handle encoding appropriately for the data type
        val codec = type.codec()
        return store { output ->
            for (i in 0 until length) {
                val index = offset + i * stride
                codec.encodeShort(data[index], output)
            }
        }
    }
    
    fun readShortArray(data: ByteArray, allocSize: Int = 128): Pair<ShortArray, Int> {
        val codec = type.codec()
        val input = load(data)
        var output = ShortArray(allocSize)
        var idx = 0
        while(!input.exhausted()) {
            val d = codec.decodeShort(input)
            output = growShortIfNeeded(output, idx, 1)
            output[idx++] = d
        }
        return output to idx
    }

    fun storeIntList(data: List<Int>): ByteArray {
        // Start with raw data encoding
        val codec = type.codec()
        return store { output ->
            // Encode data
            for (item in data) {
                codec.encodeInt(item, output)
            }
        }
    }

    fun storeIntArray(data: IntArray, offset: Int = 0, length: Int = data.size, stride: Int = 1): ByteArray {
        // The codec methods will handle encoding appropriately for the data type
        val codec = type.codec()
        return store { output ->
            for (i in 0 until length) {
                val index = offset + i * stride
                codec.encodeInt(data[index], output)
            }
        }
    }

    /**
     * Read and decode data.
     * 
     * @return Decoded values as IntArray and the number of valid entries
     */
    fun readIntArray(data: ByteArray, allocSize : Int = 128): Pair<IntArray, Int> {
        val codec = type.codec()
        val input = load(data)
        var output = IntArray(allocSize)
        var idx = 0
        while(!input.exhausted()) {
            val d = codec.decodeInt(input)
            output = growIntIfNeeded(output, idx, 1)
            output[idx++] = d
        }
        return output to idx
    }

    fun readFloatArray(data: ByteArray, allocSize : Int = 128): Pair<FloatArray, Int> {
        // Use the same codec that stored the data for round-trip consistency
        val codec = type.codec()
        
        val source = load(data)
        // After any processor, or when the compression source is already a Buffer, the byte size
        // is known up front, so the array is sized exactly and never grows.
        return if(source is Buffer) {
            // Buffer size is known, so the element count can be computed up front
            val count = (source.size / type.wordSizeBytes).toInt()
            val res = FloatArray(count)
            for(i in 0 until count) {
                res[i] = codec.decodeFloat(source)
            }
            res to count
        } else {
            var res = FloatArray(allocSize)
            var t = 0;
            while(!source.exhausted()) {
                val d = codec.decodeFloat(source)
                res = growFloatIfNeeded(res, t, 1)
                res[t++] = d
            }
            res to t
        }
    }
}
