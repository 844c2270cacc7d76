package vet.inpulse.signalstore

import java.io.Closeable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable
import vet.inpulse.core.models.utils.SignalProcessingAlgorithmVersion
import vet.inpulse.signalstore.data.EcgPulseItem
import vet.inpulse.signalstore.data.NibpItem
import vet.inpulse.signalstore.data.PpgPulseItem

class SignalStore : Closeable {
    internal lateinit var io: CoroutineDispatcher
    internal lateinit var process: CoroutineDispatcher
    internal val logger = signalStoreLogModule.getLogger("SignalStore")

    @Nullable
    suspend fun getSpo2ByteSize(@NotNull waveformId: String) : Long? {
        logger.t { "getSpo2ByteSize(waveformId: $waveformId)" }
        return withContext(io) {
            db.queryQueries.totalSpo2BlobSize(waveformId).executeAsOne()
        }
    }


    // Compressed and uncompressed waveforms are listed together.
    @Nullable
    suspend fun listEcgPulseWaveformsFromRecord(@NotNull recordId: String) : List<EcgPulseItem> {
        logger.t { "listEcgPulseWaveformsFromRecord(recordId: $recordId)" }
        return withContext(io) {
            val compressed = db.queryQueries.listEcgPulseWaveformsFromRecord(recordId)
                .executeAsList().map {
                    EcgPulseItem(it.id)
                }
            val uncompressed = db.queryQueries.listEcgPulseUncompressedWaveformsFromRecord(recordId)
                .executeAsList().map {
                    EcgPulseItem(it.id)
                }
            compressed + uncompressed
        }
    }


    @Nullable
    suspend fun appendEcgPulse(@NotNull recordId: String, @NotNull waveformId: String, @NotNull data: List<Long>) {
        withContext(process, SignalStoreAppendEcgPulseClosure2(data, this, waveformId, recordId))
    }


    @Nullable
    suspend fun insertEcgPulse(
        @NotNull recordId: String,
        @NotNull waveformId: String,
        @NotNull timestamps: LongArray,
        @Nullable algorithmVersion: SignalProcessingAlgorithmVersion?,
        offset: Int = 0,
        length: Int = timestamps.size,
        @NotNull timestampStorage: Storage = defaultTimestampStorage()
    ) {
        withContext(
            process,
            SignalStoreInsertEcgPulseClosure2(
                timestamps,
                offset,
                length,
                timestampStorage,
                algorithmVersion,
                waveformId,
                recordId,
                this
            )
        )
    }

    @Nullable
    suspend fun getEcgPulseByteSize(@NotNull waveformId: String) : Long? {
        return withContext(io) {
            db.queryQueries.totalEcgPulseBlobSize(waveformId).executeAsOne()
        }
    }

    // Compressed and uncompressed waveforms are listed together.
    @Nullable
    suspend fun listPpgPulseWaveformsFromRecord(@NotNull recordId: String) : List<PpgPulseItem> {
        logger.t { "listPpgPulseWaveformsFromRecord(recordId: $recordId)" }
        return withContext(io) {
            val compressed = db.queryQueries.listPpgPulseWaveformsFromRecord(recordId)
                .executeAsList().map {
                    PpgPulseItem(it.id)
                }
            val uncompressed = db.queryQueries.listPpgPulseUncompressedWaveformsFromRecord(recordId)
                .executeAsList().map {
                    PpgPulseItem(it.id)
                }
            compressed + uncompressed
        }
    }


    @Nullable
    suspend fun insertPpgPulse(
        @NotNull recordId: String,
        @NotNull waveformId: String,
        @NotNull timestamps: LongArray,
        @Nullable algorithmVersion: SignalProcessingAlgorithmVersion?,
        offset: Int = 0,
        length: Int = timestamps.size,
        @NotNull timestampStorage: Storage = defaultTimestampStorage()
    ) {
        withContext(
            process,
            SignalStoreInsertPpgPulseClosure2(
                timestamps,
                offset,
                length,
                timestampStorage,
                algorithmVersion,
                waveformId,
                recordId,
                this
            )
        )
    }


    @Nullable
    suspend fun appendPpgPulseUncompressed(
        @NotNull recordId: String,
        @NotNull waveformId: String,
        @NotNull data: List<Long>
    ) {
        withContext(process, SignalStoreAppendPpgPulseUncompressedClosure2(data, this, waveformId, recordId))
    }

    @Nullable
    suspend fun getPpgPulseByteSize(@NotNull waveformId: String) : Long? {
        logger.t { "getPpgPulseByteSize(waveformId: $waveformId)" }
        return withContext(io) {
            db.queryQueries.totalPpgPulseBlobSize(waveformId).executeAsOne()
        }
    }

    @Nullable
    suspend fun listNibpWaveformsFromRecord(@NotNull recordId: String) : List<NibpItem> {
        logger.t { "listNibpWaveformsFromRecord(recordId: $recordId)" }
        return withContext(io) {
            db.queryQueries.listNibpWaveformsFromRecord(recordId).executeAsList().map {
                NibpItem(it.id, it.timestamp)
            }
        }
    }

}
