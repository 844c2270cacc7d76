/*
 * Runs the store end to end in one coroutine. The example writes a record, one ECG waveform and
 * one temperature series, then reads them back by the same ids. The strings passed as ids,
 * "record-1", "ecg-1" and "temp-1", must match between the inserts and the loads.
 */
package vet.inpulse.signalstore.example

import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toPath
import vet.inpulse.core.models.record_data.TempSample
import vet.inpulse.signalstore.SignalStore
import vet.inpulse.signalstore.data.PatientData
import vet.inpulse.signalstore.data.TempItem

/**
 * Opens a store in the folder given on the command line, writes a record with a patient,
 * one ECG waveform and a few temperature samples, reads them back and prints them.
 */
fun main(args: Array<String>) = runBlocking {
    // With no argument, the store goes in a relative folder named signalstore-example under the
    // working directory.
    val folder = (args.firstOrNull() ?: "signalstore-example").toPath()
    // use closes the store when the block ends, including when a call inside it throws.
    SignalStore.open("example.${SignalStore.FILE_EXTENSION}", folder).use { store ->
        store.insertRecord("record-1", PatientData(name = "Rex", species = "dog"))
        store.createEcgWaveform("ecg-1", "record-1", timestamp = 1_700_000_000_000, samplingRate = 250f, channels = 2)
        // The two channel arrays hold four samples each, which matches channels = 2 and numSamples
        // = 4.
        store.insertEcgWaveformData(
            "ecg-1",
            numSamples = 4,
            data = listOf(floatArrayOf(0.1f, 0.5f, 1.2f, 0.3f), floatArrayOf(-0.2f, 0.4f, 0.9f, 0.1f)),
            leadOff = listOf(0, 0, 0, 0),
        )
        store.appendTempDataUncompressed(
            "record-1",
            "temp-1",
            listOf(TempSample(1_700_000_000_000, 38.5f, 38.4f), TempSample(1_700_000_001_000, 38.6f, 38.4f)),
        )

        println("Record: ${store.loadRecord("record-1")}")
        for (ecg in store.listEcgWaveformsFromRecord("record-1")) {
            println("ECG: $ecg")
            // loadEcgWaveformData may return null; the safe call then prints no channel lines for
            // that waveform.
            store.loadEcgWaveformData(ecg.id)?.forEachIndexed { channel, samples ->
                println("  channel $channel: ${samples.joinToString()}")
            }
        }
        for (temp: TempItem in store.listTempWaveformsFromRecord("record-1")) {
            println("Temperature ${temp.id}:")
            // If loadTemp or its samples is null, only the heading line is printed.
            store.loadTemp(temp.id)?.samples?.forEach { println("  $it") }
        }
    }
}
