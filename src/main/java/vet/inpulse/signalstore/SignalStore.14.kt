package vet.inpulse.signalstore

import app.cash.sqldelight.db.SqlDriver
import java.io.Closeable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okio.Path
import vet.inpulse.signalstore.data.CapnoData
import vet.inpulse.signalstore.data.Spo2Data
import vet.inpulse.signalstore.data.TempData

/**
 * Local store for physiological signal records (SpO₂, temperature, capnography).
 *
 * Architecture:
 * - [io] dispatcher: loading stored records
 * - [process] dispatcher: decoding of the loaded data into typed samples
 *
 * Both compressed and uncompressed variants are supported.
 */
class SignalStore private constructor(
    driver: SqlDriver,
    private val io: CoroutineDispatcher,
    private val process: CoroutineDispatcher,
    private val path: Path,
    private val deleteOnClose: Boolean,
) : Closeable {
    private suspend fun loadSpo2Uncompressed(id: String): Spo2Data? {
        // load the stored row on the io dispatcher
        val raw = withContext(io, SignalStoreLoadSpo2LoadUncompressedLoadedClosure(this, id)) ?: return null
        // decode the samples on the process dispatcher
        return withContext(process) {
            val samples = raw.data_.decodeToSpo2List()
            Spo2Data(
                raw.id,
                raw.record_id,
                raw.meta,
                samples,
            )
        }
    }

    private suspend fun loadTempCompressed(id: String): TempData? {
        // load the stored row on the io dispatcher, then decode it on the process dispatcher
        val loaded = withContext(io, SignalStoreLoadTempLoadCompressedLoadedClosure(this, id)) ?: return null
        return withContext(process, SignalStoreLoadTempLoadCompressedClosure2(this, loaded))
    }

    private suspend fun loadTempUncompressed(id: String): TempData? {
        // load the stored row on the io dispatcher
        val raw = withContext(io, SignalStoreLoadTempLoadUncompressedLoadedClosure(this, id)) ?: return null
        // decode the samples on the process dispatcher
        return withContext(process) {
            val samples = raw.data_.decodeToTempList()
            TempData(
                raw.id,
                raw.record_id,
                raw.meta,
                samples,
            )
        }
    }

    private suspend fun loadCapnoCompressed(id: String): CapnoData? {
        // load the stored row on the io dispatcher, then decode it on the process dispatcher
        val loaded = withContext(io, SignalStoreLoadCapnoLoadCompressedLoadedClosure(this, id)) ?: return null
        return withContext(process, SignalStoreLoadCapnoLoadCompressedClosure2(this, loaded))
    }

    private suspend fun loadCapnoUncompressed(id: String): CapnoData? {
        // load the stored row on the io dispatcher
        val raw = withContext(io, SignalStoreLoadCapnoLoadUncompressedLoadedClosure(this, id)) ?: return null
        // decode the samples on the process dispatcher
        return withContext(process) {
            val samples = raw.data_.decodeToCapnoList()
            CapnoData(
                raw.id,
                raw.record_id,
                raw.meta,
                samples,
            )
        }
    }
}
