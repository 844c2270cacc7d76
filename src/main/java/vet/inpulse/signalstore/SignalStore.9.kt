package vet.inpulse.signalstore

import java.io.Closeable

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

import okio.Buffer

import vet.inpulse.shared.log.LoggerInterface

class SignalStore: Closeable {
    @Suppress("PRIVATE_IN_OBJECT")
    internal companion object {
        private val logger: LoggerInterface = signalStoreLogModule.getLogger("SignalStore")
    }

    private val io: CoroutineDispatcher
    private val process: CoroutineDispatcher
    private val write: CoroutineDispatcher



    suspend fun compressEcgPulse() {
        logger.t { "compressEcgPulse()" }
        withContext (process) {
            val uncompressedIds = withContext(io, SignalStoreCompressEcgPulseUncompressedEcgPulseIdsClosure3x1(this@SignalStore))
            for (id in uncompressedIds) {
                val uncompressed = withContext(io, SignalStoreCompressEcgPulseUncompressedClosure3x1(this@SignalStore, id))
                val (raw, font) = compressRawTimestamps(uncompressed.data_)
                val compressed =
                    EcgPulseV1(uncompressed.id, uncompressed.record_id, uncompressed.meta,
                        raw, font)
                withContext (write, SignalStoreCompressEcgPulseClosure3x1(this@SignalStore, compressed, uncompressed))
            }
        }
    }

    suspend fun compressPpgPulse() {
        logger.t { "compressPpgPulse()" }
        withContext (process) {
            val uncompressedIds = withContext(io, SignalStoreCompressPpgPulseUncompressedPpgPulseIdsClosure3x1(this@SignalStore))
            for (id in uncompressedIds) {
                val uncompressed = withContext(io, SignalStoreCompressPpgPulseUncompressedClosure3x1(this@SignalStore, id))
                val (raw, font) = compressRawTimestamps(uncompressed.data_)
                val compressed =
                    PpgPulseV1(uncompressed.id, uncompressed.record_id, uncompressed.meta, raw, font)
                withContext (write, SignalStoreCompressPpgPulseClosure3x1(this@SignalStore, compressed, uncompressed))
            }
        }
    }

    private fun compressRawTimestamps(uncompressed: ByteArray): Pair<Storage, ByteArray> {
        val value = uncompressed.size / 8
        val storageRaw = Storage(
            DataType.Int64,
            null,
            Compression.None
        )
        val storageFont = defaultTimestampStorage()
        val (dataRaw, n) = storageRaw.readLongArray(uncompressed, value)
        val dataDiff = LongArray(n.toInt())
        differentialCompressLongs(dataRaw, dataDiff, size = n.toInt())
        val font = storageFont.storeLongArray(dataDiff)
        return storageFont to font
    }

    suspend fun compressSpo2() {
        logger.t { "compressSpo2()" }
        class CompressedSpo2(
            val timestampStorage: Storage,
            val timestampBlob: ByteArray,
            val valueStorage: Storage,
            val valueBlob: ByteArray
        )
        withContext (process) {
            val uncompressedIds = withContext(io, SignalStoreCompressSpo2UncompressedIdsClosure3x1(this@SignalStore))
            for (id in uncompressedIds) {
                val uncompressed = withContext(io, SignalStoreCompressSpo2UncompressedClosure3x1(this@SignalStore, id))
                val font = defaultTimestampStorage()
                val n = uncompressed.data_.size / 12
                val back = defaultFloatStorage(n)

                // read individual pairs
                val timestamps = LongArray(n)
                val values = FloatArray(n)
                val buffer = Buffer()
                buffer.write(uncompressed.data_)
                for (i in 0 ..< n) {
                    timestamps[i] = buffer.readLong()
                    values[i] = buffer.readFloat()
                }
                val diffed = LongArray(n)
                differentialCompressLongs(timestamps, diffed)
                val compressed = CompressedSpo2(
                    font,
                    font.storeLongArray(diffed),
                    back,
                    back.storeFloatArray(values)
                )
                val compressedSpo2 = Spo2V1(
                    uncompressed.id,
                    uncompressed.record_id,
                    uncompressed.meta,
                    compressed.timestampStorage,
                    compressed.timestampBlob,
                    compressed.valueStorage,
                    compressed.valueBlob
                )
                withContext (write, SignalStoreCompressSpo2Closure3x1(this@SignalStore, compressedSpo2, id))
            }
        }
    }
}
