package vet.inpulse.signalstore

import java.io.Closeable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import vet.inpulse.libcomm.core.device.data.PpgData
import vet.inpulse.shared.log.LoggerInterface

class SignalStore : Closeable {
    private val io: CoroutineDispatcher = Dispatchers.IO

    // Database writes run one at a time
    private val write: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

    suspend fun insertPpgWaveformData(
        waveformId: String,
        data: List<PpgData>,
        offset: Int = 0,
        length: Int = data.size,
        storage: Storage = Companion.defaultPpgStorage(length),
    ) {
        if (data.isEmpty()) return

        val nextSequence =
            withContext(io) {
                db.queryQueries
                    .countChunksFromPpgWaveform(waveformId)
                    .executeAsOneOrNull() ?: 0L
            }

        val compressed =
            coroutineScope(
                SignalStoreInsertPpgWaveformDataCompressedClosure(data, this@SignalStore, storage, offset, length),
            )

        val ppgData =
            PpgDataV1(
                waveformId,
                sequenceNumber = nextSequence,
                numberOfSamples = length.toLong(),
                format = storage,
                redData = compressed[0],
                irData = compressed[1],
            )

        logger.t { "insertPpgWaveformData(). ppgData: $ppgData" }

        withContext(write) {
            db.queryQueries.insertPpgWaveformData(ppgData)
        }
    }

    suspend fun getPpgWaveformByteSize(waveformId: String) =
        run {
            logger.t { "getPpgWaveformByteSize(waveformId: $waveformId)" }

            withContext(io) {
                db.queryQueries
                    .totalPpgBlobSize(waveformId)
                    .executeAsOne()
                    .sum!!
            }
        }

    suspend fun totalPpgRecordedTime(recordId: String) =
        run {
            logger.t { "totalPpgRecordedTime(recordId: $recordId)" }

            val waveforms =
                withContext(io) {
                    db.queryQueries
                        .listPpgWaveformsFromRecord(recordId)
                        .executeAsList()
                }

            var totalSeconds = 0.0
            waveforms.forEach {
                val samples =
                    withContext(io) {
                        db.queryQueries
                            .totalEcgSamples(it.id)
                            .executeAsOneOrNull()
                            ?.sum
                    } ?: 0L

                // 250 samples per second
                totalSeconds += samples / 250.0
            }

            totalSeconds.toDuration(DurationUnit.SECONDS)
        }

    companion object {
        private val logger: LoggerInterface = signalStoreLogModule.getLogger("SignalStore")
    }
}
