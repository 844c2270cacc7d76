package vet.inpulse.signalstore

import java.io.Closeable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vet.inpulse.core.models.record_data.CapnoSample
import vet.inpulse.core.models.record_data.Spo2Sample
import vet.inpulse.core.models.record_data.TempSample
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.signalstore.data.CapnoItem
import vet.inpulse.signalstore.data.Spo2Item
import vet.inpulse.signalstore.data.TempItem

/**
 * Persistent storage for waveform signal data (temperature, capnography, SpO₂).
 * Queries run on the IO dispatcher, inserts and appends on the processing dispatcher.
 */
class SignalStore : Closeable {
	private val io: CoroutineDispatcher = Dispatchers.IO
	private val process: CoroutineDispatcher = Dispatchers.Default

	companion object {
		private val logger: LoggerInterface = signalStoreLogModule.getLogger("SignalStore")
	}

	// Compressed waveforms first, followed by the uncompressed ones.
	suspend fun listTempWaveformsFromRecord(recordId: String): List<TempItem> {
		logger.t { "listTempWaveformsFromRecord(recordId: $recordId)" }
		return withContext(io) {
			db.queryQueries.listTempWaveformsFromRecord(recordId).executeAsList()
				.map { TempItem(it.id) } + db.queryQueries.listTempUncompressedWaveformsFromRecord(recordId).executeAsList().map { TempItem(it.id) }
		}
	}

	suspend fun appendTempDataUncompressed(
		recordId: String,
		waveformId: String,
		data: List<TempSample>,
	) {
		withContext(process, SignalStoreAppendTempDataUncompressedClosure2(data, this, waveformId, recordId))
	}

	suspend fun insertTempWaveform(
		recordId: String,
		waveformId: String,
		timestamps: LongArray,
		temp1: FloatArray,
		temp2: FloatArray,
		timestampStorage: Storage = defaultTimestampStorage(),
		tempStorage: Storage = defaultTempStorage(timestamps.size),
	) {
		require(timestamps.size == temp1.size && temp1.size == temp2.size) {
			"Must have same number samples"
		}
		withContext(
			process,
			SignalStoreInsertTempWaveformClosure3(
				timestamps,
				timestampStorage,
				tempStorage,
				temp1,
				temp2,
				waveformId,
				recordId,
				this,
			)
		)
	}

	suspend fun getTempWaveformSizeBytes(waveformId: String): Long {
		logger.t { "getTempWaveformSizeBytes(waveformId: $waveformId)" }
		return withContext(io) {
			db.queryQueries.totalTempBlobSize(waveformId).executeAsOne()
		}
	}

	// Compressed waveforms first, followed by the uncompressed ones.
	suspend fun listCapnoWaveformsFromRecord(recordId: String): List<CapnoItem> {
		logger.t { "listCapnoWaveformsFromRecord(recordId: $recordId)" }
		return withContext(io) {
			db.queryQueries.listCapnoWaveformsFromRecord(recordId)
				.executeAsList().map { CapnoItem(it.id) } + db.queryQueries.listCapnoUncompressedWaveformsFromRecord(
				recordId
			).executeAsList().map { CapnoItem(it.id) }
		}
	}

	suspend fun appendCapnoWaveformUncompressed(
		recordId: String,
		waveformId: String,
		data: List<CapnoSample>,
	) {
		withContext(process, SignalStoreAppendCapnoWaveformUncompressedClosure2(data, this, waveformId, recordId))
	}

	suspend fun insertCapnoWaveform(
		recordId: String,
		waveformId: String,
		timestamps: LongArray,
		etco2: ByteArray,
		ico2: ByteArray,
		respirationRate: ByteArray,
		timestampStorage: Storage = defaultTimestampStorage(),
		valuesStorage: Storage = defaultCapnoValuesStorage(),
	) {
		withContext(
			process,
			SignalStoreInsertCapnoWaveformClosure2(
				timestamps,
				timestampStorage,
				valuesStorage,
				etco2,
				ico2,
				respirationRate,
				waveformId,
				recordId,
				this,
			)
		)
	}

	suspend fun getCapnoWaveformByteSize(waveformId: String): Long {
		logger.t { "getCapnoWaveformByteSize(waveformId: $waveformId)" }
		return withContext(io) {
			db.queryQueries.totalCapnoBlobSize(waveformId).executeAsOne()

		}
	}

	// Compressed waveforms first, followed by the uncompressed ones.
	suspend fun listSpo2WaveformsFromRecord(recordId: String): List<Spo2Item> {
		logger.t { "listSpo2WaveformsFromRecord(recordId: $recordId)" }
		return withContext(io) {
			db.queryQueries.listSpo2WaveformsFromRecord(recordId).executeAsList()
				.map { Spo2Item(it.id) } + db.queryQueries.listSpo2UncompressedWaveformsFromRecord(recordId).executeAsList().map { Spo2Item(it.id) }
		}
	}

	suspend fun appendSpo2(
		recordId: String,
		waveformId: String,
		data: List<Spo2Sample>,
	) {
		withContext(process, SignalStoreAppendSpo2Closure2(data, this, waveformId, recordId))
	}

	suspend fun insertSpo2(
		recordId: String,
		waveformId: String,
		timestamps: LongArray,
		spo2: FloatArray,
		timestampStorage: Storage = defaultTimestampStorage(),
		spo2Storage: Storage = defaultSpo2ValuesStorage(),
	) {
		withContext(
			process,
			SignalStoreInsertSpo2Closure2(
				timestamps,
				timestampStorage,
				spo2Storage,
				spo2,
				waveformId,
				recordId,
				this,
			)
		)
	}

}
