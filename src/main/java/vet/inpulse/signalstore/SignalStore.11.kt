package vet.inpulse.signalstore

import app.cash.sqldelight.db.SqlDriver
import java.io.Closeable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.signalstore.data.CapnoData
import vet.inpulse.signalstore.data.EcgPulseData
import vet.inpulse.signalstore.data.PpgPulseData
import vet.inpulse.signalstore.data.Spo2Data
import vet.inpulse.signalstore.data.TempData

public class SignalStore internal constructor(
  private val driver: SqlDriver,
  private val path: Path?,
  private val deleteOnClose: Boolean,
  internal val write: CoroutineDispatcher,
) : Closeable {

  internal companion object {
    internal val logger: LoggerInterface = signalStoreLogModule.getLogger("SignalStore")

    private fun encodeLongArray(values: LongArray, storage: Storage): ByteArray {
      val n = values.size
      val compressed = LongArray(n)
      differentialCompressLongs(values, compressed, 0, 0, 0, 0, n)
      return storage.writeLongArray(compressed, n)
    }

    private fun encodeFloatArray(values: FloatArray, storage: Storage): ByteArray {
      val n = values.size
      val compressed = IntArray(n)
      val maxError = IntArray(n)
      val lossOfAccuracy = 0.0f
      val blockOffset = 0

      regularCompressFloats(values, blockOffset, values.size, compressed, 0, maxError, lossOfAccuracy)
      return storage.writeFloatArray(compressed, maxError, values.size)
    }
  }

  /**
   * Compresses all signal tables concurrently, then runs VACUUM on the write dispatcher.
   */
  public suspend fun compress() {
    logger.t { "compress()" }
    coroutineScope {
      listOf(
        async(block = SignalStoreCompressClosure3x1(this@SignalStore)),
        async(block = SignalStoreCompressClosure3x2(this@SignalStore)),
        async(block = SignalStoreCompressClosure3x3(this@SignalStore)),
        async(block = SignalStoreCompressClosure3x4(this@SignalStore)),
        async(block = SignalStoreCompressClosure3x5(this@SignalStore)),
      ).awaitAll()
    }

    // Reclaim dead pages. VACUUM rewrites the db file, so run it on the write dispatcher.
    withContext(write) {
      driver.execute(null, "VACUUM;", 0, null)
    }
  }

  /**
   * Decodes a differentially compressed timestamps blob.
   */
  internal fun loadTimestamps(storage: Storage, data: ByteArray): LongArray {
    val (diffTimestamps, size) = storage.readLongArray(data)
    val timestamps = LongArray(size)
    differentialDecompressLongs(diffTimestamps, timestamps, 0, 0, 0, 0, size)
    return timestamps
  }

  public suspend fun loadPpgPulse(id: String): PpgPulseData? {
    logger.t { "loadPpgPulse(id: $id)" }

    return loadPpgPulseCompressed(id) ?: loadPpgPulseUncompressed(id)
  }

  public suspend fun loadEcgPulse(id: String): EcgPulseData? {
    logger.t { "loadEcgPulse(id: $id)" }

    return loadEcgPulseCompressed(id) ?: loadEcgPulseUncompressed(id)
  }

  public suspend fun loadSpo2(id: String): Spo2Data? {
    logger.t { "loadSpo2(id: $id)" }

    return loadSpo2Compressed(id) ?: loadSpo2Uncompressed(id)
  }

  public suspend fun loadTemp(id: String): TempData? {
    logger.t { "loadTemp(id: $id)" }

    return loadTempCompressed(id) ?: loadTempUncompressed(id)
  }

  public suspend fun loadCapno(id: String): CapnoData? {
    logger.t { "loadCapno(id: $id)" }

    return loadCapnoCompressed(id) ?: loadCapnoUncompressed(id)
  }

  override fun close() {
    logger.d { "close()" }
    driver.close()
    if (deleteOnClose && path != null && FileSystem.SYSTEM.exists(path)) {
      try {
        FileSystem.SYSTEM.delete(path)
      } catch (ex: Exception) {
        logger.w(ex) { "Failed to delete db file on close: $path" }
      }
    }
  }
}
