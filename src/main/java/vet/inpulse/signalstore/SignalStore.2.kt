package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import java.io.Closeable
import vet.inpulse.libcomm.core.device.data.EcgData
import vet.inpulse.signalstore.data.EcgItem

class SignalStore(
    internal val io: CoroutineDispatcher,
    internal val process: CoroutineDispatcher,
    internal val write: CoroutineDispatcher
) : Closeable {

    internal val logger = getSignalStoreLogModule().getLogger("SignalStore")

    suspend fun listEcgWaveformsFromRecord(recordId: String): List<EcgItem> {
        logger.t { "listEcgWaveformsFromRecord(recordId: $recordId)" }
        return withContext(io) {
            db.queryQueries.listEcgWaveformsFromRecord(recordId).executeAsList()
                    .map { item ->
                        val totalSamples = db.queryQueries
                            .totalEcgSamples(item.id)
                            .executeAsOne().sum ?: 0L

                        EcgItem(
                            id = item.id,
                            timestamp = item.timestamp,
                            samplingRate = item.sampling_rate.toFloat(),
                            numChannels = item.channels.toInt(),
                            numSamples = totalSamples.toInt()
                        )
                    }
        }
    }

    /**
     * Create the wrapper object for data of a waveform. This must be created before
     * any data can be stored.
     */
    suspend fun createEcgWaveform(
        id: String,
        recordId: String,
        timestamp: Long,
        samplingRate: Float,
        channels: Int
    ) {
        val ecgV1 = EcgV1(id, recordId, null, timestamp, samplingRate.toDouble(), channels.toLong())

        logger.t { "createEcgWaveform(). ecgV1: $ecgV1" }
        withContext(write) { db.queryQueries.insertEcgWaveform(ecgV1) }
    }

    /**
     * Stores one block of per-channel samples. Each channel and the lead-off flags are
     * compressed in parallel before the row is written.
     */
    suspend fun insertEcgWaveformData(
        waveformId: String,
        numSamples: Int,
        data: List<FloatArray>,
        leadOff: List<Int>?,
        storage: Storage = defaultEcgStorage(numSamples)
    ) {
        if (data.isEmpty()) return

        withContext(process) {
            val nextSeq = withContext(io, SignalStoreInsertEcgWaveformDataNextSequenceClosure2x1(this@SignalStore, waveformId))

            val compressedLeadsOff = leadOff?.let { uncompressed ->
                async(block = SignalStoreInsertEcgWaveformDataCompressedLeadOffDeferredClosure2x1x1(storage, uncompressed))
            }

            val compressedData = data.map { channelData ->
                async(block = SignalStoreInsertEcgWaveformDataCompressedDataClosure2x1x1(storage, channelData, numSamples))
            }.awaitAll()

            val compressedLeadOff = compressedLeadsOff?.await()

            val ecgDataV1 = EcgDataV1(
                waveformId = waveformId,
                sequence = nextSeq,
                numSamples = numSamples.toLong(),
                storage = storage,
                channelPayload1 = compressedData.getOrNull(0),
                channelPayload2 = compressedData.getOrNull(1),
                channelPayload3 = compressedData.getOrNull(2),
                channelPayload4 = compressedData.getOrNull(3),
                channelPayload5 = compressedData.getOrNull(4),
                channelPayload6 = compressedData.getOrNull(5),
                channelPayload7 = compressedData.getOrNull(6),
                channelPayload8 = compressedData.getOrNull(7),
                leadOffPayload = compressedLeadOff
            )

            logger.t { "insertEcgWaveformData(). ecgDataV1: $ecgDataV1" }
            withContext(write, SignalStoreInsertEcgWaveformDataClosure2x2(this@SignalStore, ecgDataV1))
        }
    }

    /**
     * Main function to store ECG samples.
     */
    suspend fun insertEcgWaveformData(
        waveformId: String,
        numChannels: Int,
        data: List<EcgData>,
        numSamples: Int = data.size,
        storage: Storage = defaultEcgStorage(numSamples)
    ) {
        if (data.isEmpty()) return

        withContext(
            process,
            SignalStoreInsertEcgWaveformDataClosure4(numChannels, data, this, waveformId, numSamples, storage)
        )
    }

    suspend fun totalEcgSamples(waveformId: String): Long? {
        logger.t { "totalEcgSamples(waveformId: $waveformId)" }
        return withContext(io) {
            db.queryQueries.totalEcgSamples(waveformId).executeAsOneOrNull()?.sum
        }
    }
}
