package vet.inpulse.signalstore

import java.io.Closeable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import vet.inpulse.signalstore.data.EcgPulseData
import vet.inpulse.signalstore.data.PpgPulseData
import vet.inpulse.signalstore.data.Spo2Data

// This file is an excerpt of the SignalStore class. It holds the dispatchers
// and the helpers that load stored pulse and SpO2 signals, reading them on the
// IO dispatcher and decoding them on the processing dispatcher.
class SignalStore(
    internal val io: CoroutineDispatcher,
    internal val process: CoroutineDispatcher,
) : Closeable {

    val json = Json {
        ignoreUnknownKeys = true
    }

    private suspend fun loadPpgPulseCompressed(id: String): PpgPulseData? {
        val record = withContext(io) {
            readPpgPulseCompressed(id)
        } ?: return null
        return withContext(process) {
            decodePpgPulseCompressed(record)
        }
    }

    private suspend fun loadPpgPulseUncompressed(id: String): PpgPulseData? {
        val record = withContext(io) {
            readPpgPulseUncompressed(id)
        } ?: return null
        return withContext(process) {
            decodePpgPulseUncompressed(record)
        }
    }

    private suspend fun loadEcgPulseCompressed(id: String): EcgPulseData? {
        val record = withContext(io) {
            readEcgPulseCompressed(id)
        } ?: return null
        return withContext(process) {
            decodeEcgPulseCompressed(record)
        }
    }

    private suspend fun loadEcgPulseUncompressed(id: String): EcgPulseData? {
        val record = withContext(io) {
            readEcgPulseUncompressed(id)
        } ?: return null
        return withContext(process) {
            decodeEcgPulseUncompressed(record)
        }
    }

    private suspend fun loadSpo2Compressed(id: String): Spo2Data? {
        val record = withContext(io) {
            readSpo2Compressed(id)
        } ?: return null
        return withContext(process) {
            decodeSpo2Compressed(record)
        }
    }

}
