package vet.inpulse.signalstore

import java.io.Closeable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.signalstore.data.PpgItem

/**
 * Provides persistent storage and retrieval of
 * data related to signal-acquisition sessions - [RecordingEntity].
 * This data consists in the [RecordingEntity] itself and associating
 * the several associated modalities of data that were saved during
 * such 'acquisition': [AudioAggregationV1], [PpgAggregationV1], [ImuAggregationV1], [HrAggregationV1].
 *
 * ### Audio
 * There are different variants of [AudioStatistics].
 *
 * ### Ppg
 * Bulk insertion of PPG data is also possible, see [insertPpgWaveformData].
 * Otherwise it is recommended that batching PPG is done by the client before inserting
 * the data.
 * The [PpgAggregationV1.samplingRate] of different [PpgAggregationV1] from the same
 * [RecordingEntity] may differ, simply care of performing proper conversion when reading data.
 *
 * ### IMU
 * IMU data is associated with signal-acquisitions in the form of averaged statistics.
 * there are different variants of [ImuStatistics]
 *
 * ### HR
 * Heart-Rate data is similar to [ImuStatistics].
 * There are different variants of [HrStatistics] exists to represent the different stats.
 *
 */
class SignalStore(private val driverFactory: DriverFactory) : Closeable {

    suspend fun listPpgWaveformsFromRecord(recordId: String) =
        withContext(io) {
            db
                .queryQueries
                .listPpgWaveformsFromRecord(recordId)
                .executeAsList()
                .map { PpgItem(
                    id = it.id,
                    samplingRate = it.sampling_rate.toFloat(),
                    timestamp = it.timestamp,
                ) }
        }

    suspend fun createPpgWaveform(
        id: String,
        recordId: String,
        timestamp: Long,
        samplingRate: Float,
    ) {
        val ppgV1 = PpgV1(
            id,
            recordId,
            null,
            timestamp,
            samplingRate.toDouble(),
        )
        logger.t { "createPpgWaveform(). ppgV1: $ppgV1" }
        withContext(write) {
            db.queryQueries.insertPpgWaveform(ppgV1)
        }
    }

    /**
     * Stores the RED and IR samples as the next chunk of the waveform [waveformId].
     */
    suspend fun insertPpgWaveformData(
        waveformId: String,
        red: FloatArray,
        ir: FloatArray,
        storage: Storage = defaultPpgStorage(red.size)
    ) {
        require(red.size == ir.size) { "Must have same number of samples of RED and IR" }

        val nextSequence = withContext(io) {
            db
                .queryQueries
                .countChunksFromPpgWaveform(waveformId = waveformId)
                .executeAsOneOrNull() ?: 0L
        }

        val (redBlob, irBlob) = coroutineScope {
            val redDeferred = async(process, block = SignalStoreInsertPpgWaveformDataRedBlobClosure3x1(storage, red))
            val irDeferred = async(process, block = SignalStoreInsertPpgWaveformDataIrBlobClosure3x1(storage, ir))
            redDeferred.await() to irDeferred.await()
        }

        val ppgData = PpgDataV1(
            waveform = waveformId,
            sequence = nextSequence,
            length = red.size.toLong(),
            storage = storage,
            red = redBlob,
            ir = irBlob,
        )

        logger.t { "insertPpgWaveformData(). ppgData: $ppgData" }
        withContext(write) {
            db.queryQueries.insertPpgWaveformData(ppgData)
        }
    }

    private val io: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(4)
    private val write: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)
    private val process: CoroutineDispatcher = Dispatchers.Default

    companion object {
        private val logger: LoggerInterface = signalStoreLogModule.getLogger("SignalStore")
    }

}
