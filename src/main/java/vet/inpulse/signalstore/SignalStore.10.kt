package vet.inpulse.signalstore

import java.io.Closeable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okio.Buffer
import vet.inpulse.shared.log.LoggerInterface

class SignalStore(
    internal val io: CoroutineDispatcher,
    internal val process: CoroutineDispatcher,
    internal val write: CoroutineDispatcher,
) : Closeable {

    public suspend fun compressCapno() {
        logger.t { "compressCapno()" }

        class CompressedCapno(
            val timestampBlob: ByteArray,
            val ico2Blob: ByteArray,
            val etco2Blob: ByteArray,
            val respRateBlob: ByteArray,
        )

        withContext(process) {
            val uncompressedIds = withContext(io, SignalStoreCompressCapnoUncompressedIdsClosure3x1(this@SignalStore))

            for (id in uncompressedIds) {
                val uncompressed = withContext(io, SignalStoreCompressCapnoUncompressedClosure3x1(this@SignalStore, id))
                val timestampStorage = defaultTimestampStorage()
                val valuesStorage = defaultCapnoValuesStorage()

                val compressedData = uncompressed.data_.decodeToCapnoList().let { capnoList ->
                    val llBuf = LongArray(capnoList.size)
                    val i0Buf = ByteArray(capnoList.size)
                    val a0Buf = ByteArray(capnoList.size)
                    val rrBuf = ByteArray(capnoList.size)
                    for (index in capnoList.indices) {
                        llBuf[index] = capnoList[index].timestamp
                        i0Buf[index] = capnoList[index].inspiredCO2.toByte()
                        a0Buf[index] = capnoList[index].etCO2.toByte()
                        rrBuf[index] = capnoList[index].respRate.toByte()
                    }

                    val diff = LongArray(capnoList.size)
                    llBuf.differentialCompressLongs(diff)

                    val timestampBlob = timestampStorage.storeLongArray(diff)
                    val ico2Blob = valuesStorage.storeByteArray(i0Buf)
                    val etco2Blob = valuesStorage.storeByteArray(a0Buf)
                    val respRateBlob = valuesStorage.storeByteArray(rrBuf)
                    CompressedCapno(timestampBlob, ico2Blob, etco2Blob, respRateBlob)
                }

                val compressed = CapnoV1(
                    uncompressed.id,
                    uncompressed.record_id,
                    uncompressed.meta,
                    timestampStorage,
                    compressedData.timestampBlob,
                    valuesStorage,
                    compressedData.etco2Blob,
                    compressedData.ico2Blob,
                    compressedData.respRateBlob,
                )

                withContext(write, SignalStoreCompressCapnoClosure3x1(this@SignalStore, compressed, id))
            }
        }
    }

    public suspend fun compressTemp() {
        logger.t { "compressTemp()" }

        withContext(process) {
            val compressedIds = withContext(io, SignalStoreCompressTempCompressedIdsClosure3x1(this@SignalStore))

            for (id in compressedIds) {
                val uncompressed = withContext(io, SignalStoreCompressTempUncompressedClosure3x1(this@SignalStore, id))
                val timestampStorage = defaultTimestampStorage()
                // Each sample holds a timestamp and two readings, 16 bytes in total.
                val n = uncompressed.data_.size / 16
                val valueStorage: Storage = defaultFloatStorage(n)

                val data = uncompressed.data_
                val buffer = Buffer().apply { write(data) }
                val llBuf = LongArray(n)
                val t1Buf = FloatArray(n)
                val t2Buf = FloatArray(n)
                for (i in 0..<n) {
                    llBuf[i] = buffer.readLong()
                    t1Buf[i] = buffer.readFloat()
                    t2Buf[i] = buffer.readFloat()
                }

                val diff = LongArray(n)
                llBuf.differentialCompressLongs(diff)

                val compressed = TempV1(
                    uncompressed.id,
                    uncompressed.record_id,
                    uncompressed.meta,
                    timestampStorage,
                    timestampStorage.storeLongArray(diff),
                    valueStorage,
                    valueStorage.storeFloatArray(t1Buf),
                    valueStorage.storeFloatArray(t2Buf),
                )

                withContext(write, SignalStoreCompressTempClosure3x1(this@SignalStore, compressed, id))
            }
        }
    }

    companion object {
        internal val logger: LoggerInterface = signalStoreLogModule.getLogger("SignalStore")
    }
}
