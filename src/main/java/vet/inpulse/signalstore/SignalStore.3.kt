package vet.inpulse.signalstore

import java.io.Closeable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import vet.inpulse.shared.log.LoggerInterface

class SignalStore(
    private val io: CoroutineDispatcher,
    private val process: CoroutineDispatcher,
) : Closeable {

    suspend fun totalEcgRecordedTime(recordId: String): Duration {
        logger.t { "totalEcgRecordedTime(recordId: $recordId)" }
        val waveforms = withContext(io) { db.queryQueries.listEcgWaveformsFromRecord(recordId).executeAsList() }
        return waveforms.fold(0.0) { acc, waveform ->
            val totalSamples = withContext(io) {
                db.queryQueries.totalEcgSamples(waveform.id).executeAsOneOrNull()?.sum ?: 0L
            }
            acc + if (waveform.sampling_rate > 0) totalSamples / waveform.sampling_rate else 0.0
        }.seconds
    }

    suspend fun loadEcgWaveformData(
        waveformId: String,
    ): Array<FloatArray>? {
        logger.t { "loadEcgWaveformData(waveformId: $waveformId)" }
        return withContext(process) {
            val header = withContext(io) { readHeader(waveformId) } ?: return@withContext null
            val chunks = withContext(io) { countChunks(waveformId) } ?: return@withContext null
            if (chunks <= 0) return@withContext null
            val totalSamples = withContext(io) { readTotalSamples(waveformId) } ?: return@withContext null

            val ecgSamples = Array(header.channels.toInt()) { FloatArray(size = totalSamples.toInt()) }
            val ecgSamplesPointer = IntArray(header.channels.toInt())

            // copy ECG data from each chunk to ecgSamples
            for (chunkId in 0 until chunks) {
                val chunk = withContext(io) { readChunk(waveformId, chunkId) }
                val arrayUtil = chunk.storage
                // read each channel's samples from the chunk
                for (i in 0..<header.channels.toInt()) {
                    val ecgChannelData: ByteArray? = chunk.data(i)
                    val result = checkNotNull(
                        arrayUtil.readFloatArray(
                            ecgChannelData ?: error("could not read data"),
                        )
                    ) { "could not read data" }
                    val (data, size) = result
                    data.copyInto(ecgSamples[i], destinationOffset = ecgSamplesPointer[i], startIndex = 0, endIndex = size)
                    ecgSamplesPointer[i] += data.size
                }
            }

            ecgSamples
        }
    }

    private fun EcgDataV1.data(index: Int): ByteArray? {
        return when (index) {
            0 -> d1
            1 -> d2
            2 -> v1
            3 -> v2
            4 -> v3
            5 -> v4
            6 -> v5
            7 -> v6
            else -> throw IllegalArgumentException("Invalid index: $index")
        }
    }

    suspend fun getEcgWaveformByteSize(waveformId: String): Long {
        logger.t { "getEcgWaveformByteSize(waveformId: $waveformId)" }
        return withContext(io) {
            db.queryQueries.totalEcgBlobSize(waveformId).executeAsOne().sum!!
        }
    }

    companion object {
        private val logger: LoggerInterface = signalStoreLogModule.getLogger("SignalStore")
    }
}
