package vet.inpulse.signalstore

import java.io.Closeable
import vet.inpulse.shared.log.LoggerInterface

class SignalStore : Closeable {

    companion object {
        internal val logger: LoggerInterface = signalStoreLogModule.getLogger("SignalStore")
    }

    // Finds the earliest and latest saved timestamps across the ECG, PPG, pulse,
    // temperature, capnography and NIBP waveforms of a record.
    suspend fun loadFirstAndLastSavedTimestamps(recordId: String): LongRange? {
        val ranges = listOfNotNull(
            listEcgWaveformsFromRecord(recordId).takeIf { it.isNotEmpty() }?.let {
                it.first().timestamp..it.last().timestamp
            },
            listPpgWaveformsFromRecord(recordId).takeIf { it.isNotEmpty() }?.let {
                it.first().timestamp..it.last().timestamp
            },
            listEcgPulseWaveformsFromRecord(recordId).takeIf { it.isNotEmpty() }?.let {
                val firstTimestamp = loadEcgPulse(it.first().id)?.timestamps?.firstOrNull() ?: return@let null
                val lastTimestamp = loadEcgPulse(it.last().id)?.timestamps?.lastOrNull() ?: return@let null
                logger.v { "ecgPulseRange: first: $firstTimestamp, last: $lastTimestamp" }
                firstTimestamp..lastTimestamp
            },
            listPpgPulseWaveformsFromRecord(recordId).takeIf { it.isNotEmpty() }?.let {
                loadPpgPulse(it.first().id)?.timestamps?.firstOrNull()?.let { firstTimestamp ->
                    val lastTimestamp = loadPpgPulse(it.last().id)?.timestamps?.lastOrNull() ?: return@let null
                    firstTimestamp..lastTimestamp
                }
            },
            listTempWaveformsFromRecord(recordId).takeIf { it.isNotEmpty() }?.let {
                loadTemp(it.first().id)?.samples?.firstOrNull()?.timestamp?.let { firstTimestamp ->
                    val lastTimestamp = loadTemp(it.last().id)?.samples?.lastOrNull()?.timestamp ?: return@let null
                    firstTimestamp..lastTimestamp
                }
            },
            listCapnoWaveformsFromRecord(recordId).takeIf { it.isNotEmpty() }?.let {
                loadCapno(it.first().id)?.samples?.firstOrNull()?.timestamp?.let { firstTimestamp ->
                    val lastTimestamp = loadCapno(it.last().id)?.samples?.lastOrNull()?.timestamp ?: return@let null
                    firstTimestamp..lastTimestamp
                }
            },
            listNibpWaveformsFromRecord(recordId).takeIf { it.isNotEmpty() }?.let {
                it.first().timestamp..it.last().timestamp
            },
        )
        if (ranges.isEmpty()) return null
        return ranges.minOf { it.start }..ranges.maxOf { it.last } // extrema across signals
    }
}
