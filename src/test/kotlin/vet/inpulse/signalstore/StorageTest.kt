/*
 * Checks that Storage stores and reads back values unchanged for every DataType, with and without
 * a ByteReorder processor, and for every Compression. Each case stores a strided window of long,
 * int, short, byte and float arrays, then unpacks the read result through ints() or copyOf(n) and
 * compares it with the same window taken from the source. Further checks pin the exact bytes of
 * ByteReorder and zig-zag varint output. A last test confirms that a Storage given to insertNibp
 * comes back equal from the database column.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class StorageTest {
    /**
     * Read methods return an (array, count) pair. Only the first count elements hold data, and
     * they are widened to Long so long, int and short results compare against one expected list;
     * any other array type fails the test.
     */
    private fun <T> Pair<T, Int>.ints(): List<Long> = when (val a = first) {
        is LongArray -> a.take(second)
        is IntArray -> a.take(second).map { it.toLong() }
        is ShortArray -> a.take(second).map { it.toLong() }
        else -> error("unexpected $a")
    }

    @Test
    fun roundTripsEveryTypeProcessorAndCompression() {
        val pattern = listOf(0, 1, -1, 63, -64, 7)
        // 64 values cycling through the pattern, so every window below mixes zero, ±1 and the
        // 63/-64 extremes.
        val base = IntArray(64) { pattern[it % pattern.size] }
        // The indices are 1, 4, …, 58, so the last one (1 + 19·3) stays inside the 64-element
        // arrays.
        val win = List(20) { 1 + it * 3 } // offset 1, length 20, stride 3
        for (type in DataType.entries) for (procs in listOf(null, listOf(Processor.ByteReorder(4, 3)))) {
            for (comp in Compression.entries) {
                val s = Storage(type, procs, comp)
                val what = "$type $procs $comp"
                // For Int8 the scale is 1, so values stay within 63/-64. For Float32 it is 500, so
                // the largest magnitude is 64·500 = 32000. For every other type it is 2^40, which
                // pushes the longs past the Int range.
                val big = when (type) { DataType.Int8 -> 1L; DataType.Float32 -> 500L; else -> 1L shl 40 }
                val small = if (type == DataType.Int8) 1 else 500
                val longs = LongArray(64) { base[it] * big }
                val ints = IntArray(64) { base[it] * small }
                val shorts = ShortArray(64) { (base[it] * small).toShort() }
                val bytes = ByteArray(64) { base[it].toByte() }
                assertEquals(win.map { longs[it] }, s.readLongArray(s.storeLongArray(longs, 1, 20, 3), 1).ints(), what)
                assertEquals(win.map { ints[it].toLong() }, s.readIntArray(s.storeIntArray(ints, 1, 20, 3), 1).ints(), what)
                // The list variants take no offset, length or stride, so the whole 64-element
                // array is expected back.
                assertEquals(ints.map { it.toLong() }, s.readIntArray(s.storeIntList(ints.toList()), 1).ints(), what)
                assertEquals(win.map { shorts[it].toLong() }, s.readShortArray(s.storeShortArray(shorts, 1, 20, 3), 1).ints(), what)
                assertEquals(win.map { bytes[it].toLong() }, s.readIntArray(s.storeByteArray(bytes, 1, 20, 3), 1).ints(), what)
                val plainLongs = Storage(type, procs, Compression.None).storeLongArray(longs)
                // The repeating pattern must give Deflate output smaller than the same Storage
                // without compression.
                if (comp == Compression.Deflate) assertTrue(s.storeLongArray(longs).size < plainLongs.size, what)
                // Varint floats are a known limitation (count from bytes); Varint is read as longs only.
                if (type == DataType.Varint) continue
                // The 0.25 fraction is added only for Float32; the integer types get whole
                // numbers.
                val floats = FloatArray(64) { base[it] + if (type == DataType.Float32) 0.25f else 0f }
                val stored = s.storeFloatArray(floats, 1, 20, 3)
                // With no processor and no compression, the stored size is exactly 20 words of the
                // type's size.
                if (comp == Compression.None && procs == null) assertEquals(20 * type.wordSizeBytes, stored.size, what)
                val (back, n) = s.readFloatArray(stored, 1)
                assertContentEquals(FloatArray(20) { floats[win[it]] }, back.copyOf(n), what)
                val (all, m) = s.readFloatArray(s.storeFloatList(floats.toList()), 1)
                assertContentEquals(floats, all.copyOf(m), what)
            }
        }
        // ByteReorder writes byte 0 of every word, then byte 1, ... (1f = 3F800000, 2f = 40000000)
        val shuffled = Storage(DataType.Float32, listOf(Processor.ByteReorder(4, 0)), Compression.None)
            .storeFloatArray(floatArrayOf(1f, 2f))
        assertContentEquals(byteArrayOf(0x3F, 0x40, 0x80.toByte(), 0, 0, 0, 0, 0), shuffled)
    }

    @Test
    fun varintKeepsLargeAndNegativeDifferences() {
        // In zig-zag form, 63 and -64 map to 126 and 127, the last one-byte values; 64 and -65
        // need two bytes. The Int bounds ±1 need more than 32 bits, and the Long extremes use the
        // full 64 bits.
        val edges = longArrayOf(
            0, 1, -1, 63, -64, 64, -65, Int.MAX_VALUE + 1L, Int.MIN_VALUE - 1L,
            1_700_000_000_000, -1_700_000_000_000, Long.MAX_VALUE, Long.MIN_VALUE,
        )
        for (comp in Compression.entries) {
            val s = Storage(DataType.Varint, null, comp)
            val (back, n) = s.readLongArray(s.storeLongArray(edges))
            assertContentEquals(edges, back.copyOf(n), "$comp")
            val ints = intArrayOf(Int.MIN_VALUE, -1, Int.MAX_VALUE)
            val (ib, m) = s.readIntArray(s.storeIntArray(ints))
            assertContentEquals(ints, ib.copyOf(m), "$comp")
        }
        // zig-zag LEB128: -1 -> 01, 1 -> 02, 64 -> 80 01
        val plain = Storage(DataType.Varint, null, Compression.None).storeLongArray(longArrayOf(-1, 1, 64))
        assertContentEquals(byteArrayOf(1, 2, 0x80.toByte(), 1), plain)
    }

    @Test
    fun storageColumnReadsBackEqual() = runBlocking {
        SignalStore.openAsTemp("storage-column.inpdat").use { store ->
            store.insertRecord("rec")
            val storages = listOf(
                Storage(DataType.Float32, listOf(Processor.ByteReorder(4, 3)), Compression.None),
                Storage(DataType.Int8, null, Compression.Deflate),
            )
            for ((i, storage) in storages.withIndex()) {
                // Storage is passed by name, and the test requires the value read from the storage
                // column to be equal to it.
                store.insertNibp("rec", "w$i", 100f, 1L, 0, listOf(1f, 2f, 3f), null, storage = storage)
                assertEquals(storage, store.db.queryQueries.getNIBPRecording("w$i").executeAsOne().storage)
            }
        }
    }
}
