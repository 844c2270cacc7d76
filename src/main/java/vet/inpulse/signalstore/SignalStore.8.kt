package vet.inpulse.signalstore

import java.io.Closeable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.invoke
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import vet.inpulse.signalstore.data.NibpData
import vet.inpulse.signalstore.data.NibpMetadata

class SignalStore : Closeable {
    private val io: CoroutineDispatcher
    private val process: CoroutineDispatcher
    private val json = Json { ignoreUnknownKeys = true }
    private val logger = signalStoreLogModule.getLogger("SignalStore")

    suspend fun insertNibp(
        recordId: String,
        waveformId: String,
        samplingRate: Float,
        timestamp: Long,
        startDeflationIndex: Int,
        rawData: List<Float>,
        metadata: NibpMetadata?,
        storage: Storage = defaultFloatStorage(rawData.size),
    ) {
        val blob = process {
            val blob = ByteArray(storage.estimateFloatArraySize(rawData.size))
            storage.writeFloatArray(rawData.toFloatArray(), blob)
            blob
        }
        insertNibp(
            recordId = recordId,
            waveformId = waveformId,
            samplingRate = samplingRate,
            timestamp = timestamp,
            startDeflationIndex = startDeflationIndex,
            metadata = metadata,
            blob = blob,
            storage = storage,
        )
    }

    suspend fun insertNibp(
        recordId: String,
        waveformId: String,
        samplingRate: Float,
        timestamp: Long,
        startDeflationIndex: Int,
        rawData: FloatArray,
        metadata: NibpMetadata?,
        offset: Int = 0,
        length: Int = rawData.size,
        storage: Storage = defaultFloatStorage(length),
    ) {
        val blob = process {
            val estimatedSize = storage.estimateFloatArraySize(length)
            val blob = ByteArray(estimatedSize)
            storage.writeFloatArray(rawData, blob, offset = offset, length = length)
            blob
        }
        insertNibp(
            recordId = recordId,
            waveformId = waveformId,
            samplingRate = samplingRate,
            timestamp = timestamp,
            startDeflationIndex = startDeflationIndex,
            metadata = metadata,
            blob = blob,
            storage = storage,
        )
    }

    private suspend fun insertNibp(
        recordId: String,
        waveformId: String,
        samplingRate: Float,
        timestamp: Long,
        startDeflationIndex: Int,
        metadata: NibpMetadata?,
        blob: ByteArray,
        storage: Storage,
    ) {
        process {
            val jsonString = metadata?.let { json.encodeToString(it) }
            db.transaction {
                db.nIBPQueries.insert(
                    id = waveformId,
                    record_id = recordId,
                    timestamp = timestamp,
                    start_deflation_index = startDeflationIndex.toLong(),
                    sampling_rate = samplingRate,
                    data_ = blob,
                    storage = storage,
                    meta = jsonString,
                )
            }
        }
    }

    suspend fun getNibpByteSize(waveformId: String): Long {
        logger.t { "getNibpByteSize(waveformId: $waveformId)" }
        return io { db.queryQueries.totalNibpBlobSize(waveformId).executeAsOne() }
    }

    suspend fun loadNibp(waveformId: String): NibpData? {
        logger.t { "loadNibp(waveformId: $waveformId)" }
        return process {
            val nibpEntity = io { db.nIBPQueries.getNIBPRecording(waveformId).executeAsOneOrNull() } ?: return@process null
            val (rawData, samplesCount) = nibpEntity.storage.readFloatArray(nibpEntity.data_, 32768)
            NibpData(
                id = nibpEntity.id,
                recordId = nibpEntity.record_id,
                timestamp = nibpEntity.timestamp,
                startDeflationIndex = nibpEntity.start_deflation_index.toInt(),
                rawData = FloatArray(samplesCount).also { out -> rawData.copyInto(out, 0, 0, samplesCount) },
                metadata = nibpEntity.meta?.let {
                    json.decodeFromString<NibpMetadata?>(it)
                },
            )
        }
    }
}
