/*
 * Converts between in-memory sample lists and flat byte arrays using okio buffers, and splits ECG
 * and PPG samples into per-channel arrays. Each encoder writes fixed-size records field by field
 * in big-endian order. The matching decoder works out the record count from the byte length
 * through convertTo, then reads the same fields in the same order. An encoder and its decoder must
 * therefore keep the same field order and record size.
 */
package vet.inpulse.signalstore

import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource

import vet.inpulse.core.models.record_data.CapnoSample
import vet.inpulse.core.models.record_data.Spo2Sample
import vet.inpulse.core.models.record_data.TempSample
import vet.inpulse.libcomm.core.device.data.EcgData
import vet.inpulse.libcomm.core.device.data.PpgData

/**
 * Floats and doubles are stored as their raw IEEE bits. The plain variants use okio's big-endian
 * int and long calls, and the Le variants use little-endian ones.
 */
fun BufferedSink.writeFloat(value: Float) { writeInt(value.toRawBits()) }
fun BufferedSource.readFloat(): Float = Float.fromBits(readInt())
fun BufferedSink.writeFloatLe(value: Float) { writeIntLe(value.toRawBits()) }
fun BufferedSource.readFloatLe(): Float = Float.fromBits(readIntLe())
fun BufferedSink.writeDouble(value: Double) { writeLong(value.toRawBits()) }
fun BufferedSource.readDouble(): Double = Double.fromBits(readLong())
fun BufferedSink.writeDoubleLe(value: Double) { writeLongLe(value.toRawBits()) }
fun BufferedSource.readDoubleLe(): Double = Double.fromBits(readLongLe())

/**
 * Transposes per-sample data into one array per lead. Every leads array must hold at least
 * numChannels entries, or indexing throws. Empty data yields numChannels empty arrays.
 */
fun separateInEcgChannels( numChannels: Int, data: List<EcgData> ): SignalStoreEcgChannels {

    val leadSamples = mutableListOf<FloatArray>()
    repeat(numChannels) { i -> leadSamples.add(FloatArray(data.size))}
    val leadOffSamples = IntArray(data.size)

    data.forEachIndexed{ sampleIdx, ecgData ->
        repeat(numChannels) { i -> leadSamples[i][sampleIdx] = ecgData.leads[i]}
        leadOffSamples[sampleIdx] = ecgData.leadOffs
    }

    return SignalStoreEcgChannels(
        leads = leadSamples,
        leadOffs = leadOffSamples.asList()
    )
}

fun separateInPpgChannels(data: List<PpgData> ): Array<FloatArray>{
    val red = FloatArray(data.size)
    val infrared = FloatArray(data.size)
    data.forEachIndexed{  sampleIdx, ppgData ->
        red[sampleIdx] = ppgData.red
        infrared[sampleIdx] = ppgData.infrared
    }
    // Red is index 0 and infrared is index 1.
    return arrayOf(red, infrared)
}

fun <T> ByteArray.convertTo(
    sampleSize: Int, // Number of bytes per entry
    constructor: ((numSamples: Int, buffer: Buffer) -> T)
): T {

    val buffer = Buffer()
    buffer.write(this)

    // Integer division drops any trailing partial record, so 35 bytes with sampleSize 16 gives 2
    // samples and the last 3 bytes are never read.
    val numSamples = size / sampleSize

    return constructor(numSamples, buffer)
}

/**
 * Each record is one 8-byte big-endian long.
 */
fun ByteArray.decodeToLongArray() = convertTo( 8 ) { size, buffer ->
    LongArray( size ) { buffer.readLong() }
}

fun List<Long>.encodeFromLongArray(): ByteArray {
    val buffer = Buffer()
    forEach { buffer.writeLong(it) }
    return buffer.readByteArray()
}

/**
 * Each record is 16 bytes: an 8-byte timestamp plus two 4-byte floats.
 */
fun ByteArray.decodeToTempList(): List<TempSample> = convertTo( 16 ) { size, buffer ->
    MutableList( size ) {
        val timestamp = buffer.readLong()
        val t1 = buffer.readFloat()
        val t2 = buffer.readFloat()
        TempSample( timestamp, t1, t2 )
    }
}

fun List<TempSample>.encodeFromTempList(): ByteArray {

    // Create buffer sink.
    val buffer = Buffer()

    // Write data.
    forEach {
        buffer.writeLong(it.timestamp)
        buffer.writeFloat(it.t1)
        buffer.writeFloat(it.t2)
    }

    return buffer.readByteArray()
}

/**
 * Each record is 12 bytes: an 8-byte timestamp plus one 4-byte float.
 */
fun ByteArray.decodeToSpo2List(): List<Spo2Sample> = convertTo( 12 ) { size, buffer ->
    MutableList( size ) {
        val timestamp = buffer.readLong();
        val spo2 = buffer.readFloat()
        Spo2Sample( timestamp, spo2 )
    }
}

fun List<Spo2Sample>.encodeFromSpo2List(): ByteArray {
    // Create buffer sink.
    val buffer = Buffer()

    // Write data.
    forEach {
        buffer.writeLong(it.timestamp)
        buffer.writeFloat(it.value)
    }

    return buffer.readByteArray()
}

/**
 * Each record is 11 bytes: an 8-byte timestamp plus three single bytes. readByte is signed, so a
 * stored 200 decodes as -56.
 */
fun ByteArray.decodeToCapnoList(): List<CapnoSample> = convertTo( 11 ) { size, buffer ->
    MutableList( size ) {
        val timestamp = buffer.readLong()
        val inspiredCO2 = buffer.readByte().toInt()
        val etCO2 = buffer.readByte().toInt()
        val respRate = buffer.readByte().toInt()
        CapnoSample( timestamp, inspiredCO2, etCO2, respRate )
    }
}

fun List<CapnoSample>.encodeFromCapnoList(): ByteArray {

    // Create buffer sink.
    val buffer = Buffer()

    // Write data.
    forEach {
        buffer.writeLong(it.timestamp)
        // writeByte keeps only the low 8 bits of each int.
        buffer.writeByte(it.inspiredCO2)
        buffer.writeByte(it.etCO2)
        buffer.writeByte(it.respRate)
    }

    return buffer.readByteArray()
}
