package vet.inpulse.signalstore

import kotlinx.serialization.Serializable
import okio.Buffer
import okio.BufferedSource

/**
 * Reversible byte-level transformation applied before compression.
 */
@Serializable
sealed class Processor {
    abstract fun encode(source: BufferedSource, sink: Buffer)
    abstract fun decode(source: BufferedSource, sink: Buffer)

    /**
     * Byte shuffling: within each block of [elementsCount] words of [wordSize] bytes, writes byte 0 of
     * every word, then byte 1 of every word, and so on. [elementsCount] <= 0 means a single block.
     * Trailing bytes that do not fill a whole word are kept unchanged at the end.
     */
    @Serializable
    data class ByteReorder(val wordSize: Int, val elementsCount: Int) : Processor() {
        override fun encode(source: BufferedSource, sink: Buffer) = reorder(source, sink, shuffle = true)

        override fun decode(source: BufferedSource, sink: Buffer) = reorder(source, sink, shuffle = false)

        private fun reorder(source: BufferedSource, sink: Buffer, shuffle: Boolean) {
            val input = source.readByteArray()
            val output = input.copyOf()
            val words = input.size / wordSize
            val block = if (elementsCount > 0) elementsCount else words
            var start = 0
            while (start < words) {
                val n = minOf(block, words - start)
                val base = start * wordSize
                for (b in 0 until wordSize) {
                    for (w in 0 until n) {
                        val plain = base + w * wordSize + b
                        val shuffled = base + b * n + w
                        if (shuffle) output[shuffled] = input[plain] else output[plain] = input[shuffled]
                    }
                }
                start += n
            }
            sink.write(output)
        }
    }
}
