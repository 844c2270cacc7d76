/*
 * Keeps physiological signal records in a SQLite database reached through a SQLDelight SqlDriver.
 * Each record has ECG, PPG, pulse, SpO₂, temperature, capnography and NIBP waveforms, and their
 * samples are stored as encoded blobs described by Storage values. A store is built only through
 * the companion factories. The constructor migrates the schema and then creates the typed database
 * with one StorageAdapter per storage column. Reads run on io, blob encoding and decoding run on
 * process, and every write goes through the single-slot write view. Several families have both
 * compressed and uncompressed tables: the compress methods turn uncompressed rows into compressed
 * ones, and the load methods read the compressed table first.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.logs.LogSqliteDriver
import java.io.Closeable
import kotlin.random.Random
import kotlin.text.toHexString
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.invoke
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okio.Buffer
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable
import vet.inpulse.core.models.model.RecordMetadata
import vet.inpulse.core.models.record_data.CapnoSample
import vet.inpulse.core.models.record_data.Spo2Sample
import vet.inpulse.core.models.record_data.TempSample
import vet.inpulse.core.models.utils.SignalProcessingAlgorithmVersion
import vet.inpulse.libcomm.core.device.data.EcgData
import vet.inpulse.libcomm.core.device.data.PpgData
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.signalstorage.SignalStorageDatabase
import vet.inpulse.signalstore.data.CapnoData
import vet.inpulse.signalstore.data.CapnoItem
import vet.inpulse.signalstore.data.EcgItem
import vet.inpulse.signalstore.data.EcgPulseData
import vet.inpulse.signalstore.data.EcgPulseItem
import vet.inpulse.signalstore.data.EcgPulseMetadata
import vet.inpulse.signalstore.data.NibpData
import vet.inpulse.signalstore.data.NibpItem
import vet.inpulse.signalstore.data.NibpMetadata
import vet.inpulse.signalstore.data.PatientData
import vet.inpulse.signalstore.data.PpgItem
import vet.inpulse.signalstore.data.PpgPulseData
import vet.inpulse.signalstore.data.PpgPulseItem
import vet.inpulse.signalstore.data.PpgPulseMetadata
import vet.inpulse.signalstore.data.RecordItem
import vet.inpulse.signalstore.data.Spo2Data
import vet.inpulse.signalstore.data.Spo2Item
import vet.inpulse.signalstore.data.TempData
import vet.inpulse.signalstore.data.TempItem
import vet.inpulse.sqlite.SqlDriverFactory
import vet.inpulse.sqlite.migrateDatabase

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
  private val driver: SqlDriver,
  internal val io: CoroutineDispatcher = Dispatchers.IO,
  internal val process: CoroutineDispatcher = Dispatchers.Default,
  val path: Path? = null,
  private val deleteOnClose: Boolean = false,
) : Closeable {

  /**
   * Holds the factory functions, shared constants and the default Storage layouts that the insert
   * and compress methods fall back to when the caller gives none.
   */
  companion object {
    const val APPLICATION_ID = 5333569L
    const val FILE_EXTENSION = "inpdat"

    /**
     * Shared by all instances. It is passed to the schema migration and to LogSqliteDriver, so
     * every SQL statement of a store opened by name is traced through it.
     */
    internal val logger: LoggerInterface = signalStoreLogModule.getLogger("SignalStore")

    /**
     * Uses the caller's driver as given. It is not wrapped in LogSqliteDriver, and with no path,
     * close never deletes a file. The constructor still migrates the schema on this driver.
     */
    fun openWithDriver(
      driver: SqlDriver,
      io: CoroutineDispatcher = Dispatchers.IO,
      process: CoroutineDispatcher = Dispatchers.Default,
    ) = SignalStore(
      driver = driver,
      io = io,
      process = process,
      path = null,
      deleteOnClose = false,
    )

    /**
     * Opens, or creates, the database file folder/name and wraps the driver so each statement is
     * logged at trace level. The path is kept, but deleteOnClose is false, so close leaves the
     * file in place.
     */
    fun open(
      name: String,
      folder: Path,
      io: CoroutineDispatcher = Dispatchers.IO,
      process: CoroutineDispatcher = Dispatchers.Default,
    ) = SignalStore(
      driver = SqlDriverFactory
        .forPath(
          name = name,
          folder = folder,
        ).let { driver ->
          LogSqliteDriver(
            sqlDriver = driver,
            logger = { message -> logger.t { message } }
          )
        },
      io = io,
      process = process,
      path = folder.resolve(name),
      deleteOnClose = false,
    )

    /**
     * Works on a throwaway copy in the system temporary directory. Changes never reach the
     * original file, and close deletes the copy.
     */
    fun openAsTemp(
      name: String,
      originalFolder: Path? = null,
      io: CoroutineDispatcher = Dispatchers.IO,
      process: CoroutineDispatcher = Dispatchers.Default,
    ): SignalStore {
      // Four random bytes become eight hex characters plus a dash in front of the name. Two
      // temporary stores opened for the same name therefore get different files.
      val tempName = "${Random.nextBytes(4).toHexString()}-$name"
      val tempPath = FileSystem.SYSTEM_TEMPORARY_DIRECTORY.resolve(tempName)
      // With no original folder, or when the file is missing there, the temporary database starts
      // empty and the migration in init creates its schema.
      if (originalFolder != null) {
        /* seed the temporary store with a copy of the existing one, if present */
        val originalPath = originalFolder.resolve(name)
        if (FileSystem.SYSTEM.exists(originalPath)) {
          // The copy is made before the driver below opens the path, so the driver sees the seeded
          // contents from its first statement.
          FileSystem.SYSTEM.copy(originalPath, tempPath)
        }
      }
      // deleteOnClose is true only here, which makes close remove tempPath after the driver has
      // been closed.
      return SignalStore(
        driver = SqlDriverFactory
          .forPath(
            name = tempName,
            folder = FileSystem.SYSTEM_TEMPORARY_DIRECTORY,
          ).let { driver ->
            LogSqliteDriver(
              sqlDriver = driver,
              logger = { message -> logger.t { message } }
            )
          },
        io = io,
        process = process,
        path = tempPath,
        deleteOnClose = true,
      )
    }

    /**
     * Float32 samples go through a ByteReorder processor sized by numSamples and are then
     * deflated. A Storage built this way describes exactly one block of that length, so callers
     * build it from the length they are about to store (for example red.size or length).
     */
    fun defaultFloatStorage(
      numSamples: Int,
    ) = Storage(
      type = DataType.Float32,
      processors = listOf(
        Processor.ByteReorder(
          wordSize = DataType.Float32.wordSizeBytes,
          elementsCount = numSamples,
        )
      ),
      compression = Compression.Deflate
    )

    /**
     * ECG, PPG and temperature all share the float layout above. Each family still has its own
     * entry point, so one can change without touching the others.
     */
    fun defaultEcgStorage(
      numSamples: Int,
    ) = defaultFloatStorage(numSamples)

    fun defaultPpgStorage(
      numSamples: Int,
    ) = defaultFloatStorage(numSamples)

    fun defaultTempStorage(
      numSamples: Int,
    ) = defaultFloatStorage(numSamples)

    /**
     * Capnography values are single signed bytes with no processor. compressCapno narrows each
     * reading with toByte to fit this layout.
     */
    fun defaultCapnoValuesStorage() = Storage(
      type = DataType.Int8,
      processors = null,
      compression = Compression.Deflate
    )

    /**
     * Default for insertSpo2 values: Float32, no processor, deflated. compressSpo2 builds its
     * value Storage with defaultFloatStorage instead.
     */
    fun defaultSpo2ValuesStorage() = Storage(
      type = DataType.Float32,
      processors = null,
      compression = Compression.Deflate
    )

    /**
     * Timestamp blobs hold the output of differentialCompressLongs as varints, then deflated.
     * loadTimestamps reverses both steps.
     */
    fun defaultTimestampStorage() = Storage(
      type = DataType.Varint,
      processors = null,
      compression = Compression.Deflate
    )

    /**
     * Builds a file name from the UUID text and the extension, e.g. "<uuid>.inpdat". The result is
     * meant to be used as the name argument of open or openAsTemp.
     */
    fun Uuid.toStoreName() = "${toString()}.$FILE_EXTENSION"
  }

  /**
   * Single-threaded view of the io dispatcher, so writes run one at a time.
   */
  internal val write = io.limitedParallelism(1)

  /**
   * Lets patient, metadata and pulse JSON that carries extra keys still decode into the current
   * data classes.
   */
  internal val json = Json { ignoreUnknownKeys = true }

  /**
   * Assigned only in init, after the migration has finished, so no query can run against an
   * unmigrated schema.
   */
  internal val db: SignalStorageDatabase

  /**
   * runBlocking holds the constructing thread until the migration completes. Calling a factory
   * from a thread that must not block will stall it.
   */
  init {
    runBlocking {
      driver.migrateDatabase(SignalStorageDatabase.Schema, logger)
    }

    // Each table with Storage columns gets one StorageAdapter per column. Capno, SpO₂ and
    // temperature have two (timestamps and values); the other tables have one.
    db = SignalStorageDatabase(
      driver = driver,
      capnoV1Adapter = CapnoV1.Adapter(StorageAdapter, StorageAdapter),
      ecgDataV1Adapter = EcgDataV1.Adapter(StorageAdapter),
      ecgPulseV1Adapter = EcgPulseV1.Adapter(StorageAdapter),
      nibpV1Adapter = NibpV1.Adapter(StorageAdapter),
      ppgDataV1Adapter = PpgDataV1.Adapter(StorageAdapter),
      ppgPulseV1Adapter = PpgPulseV1.Adapter(StorageAdapter),
      spo2V1Adapter = Spo2V1.Adapter(StorageAdapter, StorageAdapter),
      tempV1Adapter = TempV1.Adapter(StorageAdapter, StorageAdapter),
    )
  }

  /**
   * Patient and metadata are JSON-encoded with this store's json. A null argument leaves the
   * column null, and saveRecord runs on the write dispatcher.
   */
  suspend fun insertRecord(
    recordId: String,
    patient: PatientData? = null,
    metadata: RecordMetadata? = null,
    finished: Long? = null,
  ) {
    val patientData = patient?.let { json.encodeToString(it) }
    val metadataData = metadata?.let { json.encodeToString(it) }
    val data = Record(
      id = recordId, patient = patientData, finished = finished, metadata = metadataData
    )
    logger.t { "insertRecord(record = $data)" }
    withContext(write) {
      db.queryQueries.saveRecord(data)
    }
  }

  /**
   * Returns null when no row matches. executeAsOneOrNull throws if the id matches more than one
   * row. JSON decoding happens after leaving io, on the caller's dispatcher.
   */
  suspend fun loadRecord(id: String): RecordItem? {
    logger.t { "Load record. id: $id" }
    return withContext(io) {
      db.queryQueries.loadRecord(id = id).executeAsOneOrNull()
    }?.let {
      RecordItem(
        id = it.id,
        patient = it.patient?.let { patientJson ->
          json.decodeFromString<PatientData?>(patientJson)
        },
        metadata = it.metadata?.let { metadataJson ->
          json.decodeFromString<RecordMetadata?>(metadataJson)
        },
        finished = it.finished,
      )
    }
  }

  /**
   * Passing null for finished stores null for that record.
   */
  suspend fun setRecordFinished(recordId: String, finished: Long?) {
    withContext(write) {
      db.queryQueries.markRecordAsFinished(finished, recordId)
    }
  }

  /**
   * Retrieves all records (RecordItem) from the database.
   *
   * @return A list of RecordItem objects representing all records in the database.
   */
  suspend fun listAllRecords(): List<RecordItem> {
    logger.t { "listAllRecords()" }
    return withContext(io) {
      // Metadata here goes through RecordMetadata.fromJson, while loadRecord uses this store's
      // json instance. The two paths may not accept the same input.
      db.queryQueries.listAllRecords().executeAsList()
    }.map {
      RecordItem(
        id = it.id,
        patient = it.patient?.let { patientJson ->
          json.decodeFromString<PatientData?>(patientJson)
        },
        metadata = it.metadata?.let { metadataJson ->
          RecordMetadata.fromJson(metadataJson)
        },
        finished = it.finished,
      )
    }
  }

  suspend fun listEcgWaveformsFromRecord(recordId: String): List<EcgItem> {
    logger.t { "listEcgWaveformsFromRecord(recordId: $recordId)" }
    return withContext(io) {
      // Runs one extra totalEcgSamples query per waveform inside the same io block. A waveform
      // with no chunk rows gets a null sum, which becomes 0.
      db.queryQueries.listEcgWaveformsFromRecord(recordId).executeAsList()
          .map { item ->
            val totalSamples = db.queryQueries
              .totalEcgSamples(item.id)
              .executeAsOne().sum ?: 0L

            // numSamples is the sum of the samples column over all of this waveform's chunks, not
            // the size of any single chunk.
            EcgItem(
              id = item.id,
              timestamp = item.timestamp,
              samplingRate = item.sampling_rate.toFloat(),
              numChannels = item.channels.toInt(),
              numSamples = totalSamples.toInt()
            )
          }
    }
  }

  /**
   * Create the wrapper object for data of a waveform. This must be created before
   * any data can be stored.
   */
  suspend fun createEcgWaveform(
    id: String,
    recordId: String,
    timestamp: Long,
    samplingRate: Float,
    channels: Int
  ) {
    // Sampling rate is widened to Double and the channel count to Long to match the column types.
    val ecgV1 = EcgV1(id, recordId, null, timestamp, samplingRate.toDouble(), channels.toLong())

    logger.t { "createEcgWaveform(). ecgV1: $ecgV1" }
    withContext(write) { db.queryQueries.insertEcgWaveform(ecgV1) }
  }

  /**
   * Stores one block of per-channel samples. Each channel and the lead-off flags are
   * compressed in parallel before the row is written.
   */
  suspend fun insertEcgWaveformData(
    waveformId: String,
    numSamples: Int,
    data: List<FloatArray>,
    leadOff: List<Int>?,
    storage: Storage = defaultEcgStorage(numSamples)
  ) {
    // An empty channel list returns before any query, so no sequence number is used and no row is
    // written.
    if (data.isEmpty()) return

    withContext(process) {
      // The next chunk sequence is worked out on io before compression starts, while the rest of
      // the work stays on process.
      val nextSeq = withContext(io, SignalStoreInsertEcgWaveformDataNextSequenceClosure2x1(this@SignalStore, waveformId))

      // Lead-off flags are compressed in their own async task, alongside the channel tasks, so
      // neither waits for the other.
      val compressedLeadsOff = leadOff?.let { uncompressed ->
        async(block = SignalStoreInsertEcgWaveformDataCompressedLeadOffDeferredClosure2x1x1(storage, uncompressed))
      }

      // awaitAll returns the results in the order of data, so compressedData[i] is the encoded
      // channel i.
      val compressedData = data.map { channelData ->
        async(block = SignalStoreInsertEcgWaveformDataCompressedDataClosure2x1x1(storage, channelData, numSamples))
      }.awaitAll()

      val compressedLeadOff = compressedLeadsOff?.await()

      // Channel i goes to the column chosen by the same index mapping as data(index) below. With
      // fewer than eight channels, getOrNull leaves the remaining columns null. Entries past the
      // eighth have no column and are not stored.
      val ecgDataV1 = EcgDataV1(
        ecg_id = waveformId,
        sequence = nextSeq,
        samples = numSamples.toLong(),
        storage = storage,
        d1 = compressedData.getOrNull(0),
        d2 = compressedData.getOrNull(1),
        v1 = compressedData.getOrNull(2),
        v2 = compressedData.getOrNull(3),
        v3 = compressedData.getOrNull(4),
        v4 = compressedData.getOrNull(5),
        v5 = compressedData.getOrNull(6),
        v6 = compressedData.getOrNull(7),
        lead_off = compressedLeadOff
      )

      logger.t { "insertEcgWaveformData(). ecgDataV1: $ecgDataV1" }
      // The assembled row is handed to a block on the single-slot write dispatcher, so it is
      // written after every earlier write has finished.
      withContext(write, SignalStoreInsertEcgWaveformDataClosure2x2(this@SignalStore, ecgDataV1))
    }
  }

  /**
   * Main function to store ECG samples.
   */
  suspend fun insertEcgWaveformData(
    waveformId: String,
    numChannels: Int,
    data: List<EcgData>,
    numSamples: Int = data.size,
    storage: Storage = defaultEcgStorage(numSamples)
  ) {
    // numSamples defaults to the list size, and the default storage is sized from numSamples.
    // Passing a different numSamples changes both the stored count and the storage layout.
    if (data.isEmpty()) return

    withContext(
      process,
      SignalStoreInsertEcgWaveformDataClosure4(numChannels, data, this, waveformId, numSamples, storage)
    )
  }

  /**
   * Returns null both when no row comes back and when the sum is null, so a waveform with no
   * chunks yields null rather than 0.
   */
  suspend fun totalEcgSamples(waveformId: String): Long? {
    logger.t { "totalEcgSamples(waveformId: $waveformId)" }
    return withContext(io) {
      db.queryQueries.totalEcgSamples(waveformId).executeAsOneOrNull()?.sum
    }
  }

  suspend fun totalEcgRecordedTime(recordId: String): Duration {
    logger.t { "totalEcgRecordedTime(recordId: $recordId)" }
    val waveforms = withContext(io) { db.queryQueries.listEcgWaveformsFromRecord(recordId).executeAsList() }
    // Each waveform adds samples ÷ sampling_rate seconds. For example, 2500 samples at 250 Hz add
    // 10.0 s, and 1000 more at 500 Hz bring the total to 12.0 s. A rate of zero or below adds
    // nothing instead of dividing.
    return waveforms.fold(0.0) { acc, waveform ->
      val totalSamples = withContext(io) {
        db.queryQueries.totalEcgSamples(waveform.id).executeAsOneOrNull()?.sum ?: 0L
      }
      acc + if (waveform.sampling_rate > 0) totalSamples / waveform.sampling_rate else 0.0
    }.seconds
  }

  suspend fun loadEcgWaveformData(
    waveformId: String,
  ): Array<FloatArray>? {
    logger.t { "loadEcgWaveformData(waveformId: $waveformId)" }
    return withContext(process) {
      // Any missing header, chunk count or sample total returns null from the whole load, as does
      // a count of zero or less.
      val header = withContext(io) { readHeader(waveformId) } ?: return@withContext null
      val chunks = withContext(io) { countChunks(waveformId) } ?: return@withContext null
      if (chunks <= 0) return@withContext null
      val totalSamples = withContext(io) { readTotalSamples(waveformId) } ?: return@withContext null

      // One array per channel, sized by the sum over all chunks, so every chunk's samples fit one
      // after another.
      val ecgSamples = Array(header.channels.toInt()) { FloatArray(size = totalSamples.toInt()) }
      val ecgSamplesPointer = IntArray(header.channels.toInt())

      // copy ECG data from each chunk to ecgSamples
      for (chunkId in 0 until chunks) {
        val chunk = withContext(io) { readChunk(waveformId, chunkId) }
        val storage = chunk.storage
        // read each channel's samples from the chunk
        for (i in 0..<header.channels.toInt()) {
          // A channel the header declares but whose column in this chunk is null stops the whole
          // load with an IllegalStateException.
          val ecgChannelData = chunk.data(i) ?: error("could not read data")
          // readFloatArray returns a buffer plus the count of valid samples. Only that count is
          // copied, and the channel's write position advances by it. For chunks of 500 and then
          // 250 samples, the position goes 0 → 500 → 750.
          val (data, size) = storage.readFloatArray(ecgChannelData)
          data.copyInto(ecgSamples[i], destinationOffset = ecgSamplesPointer[i], startIndex = 0, endIndex = size)
          ecgSamplesPointer[i] += size
        }
      }

      ecgSamples
    }
  }

  /**
   * Maps a channel index to its column: 0 and 1 to d1 and d2, 2 through 7 to v1 through v6. Any
   * other index throws IllegalArgumentException.
   */
  private fun EcgDataV1.data(index: Int): ByteArray? {
    return when (index) {
      0 -> d1
      1 -> d2
      2 -> v1
      3 -> v2
      4 -> v3
      5 -> v4
      6 -> v5
      7 -> v6
      else -> throw IllegalArgumentException("Invalid index: $index")
    }
  }

  suspend fun getEcgWaveformByteSize(waveformId: String): Long {
    logger.t { "getEcgWaveformByteSize(waveformId: $waveformId)" }
    return withContext(io) {
      // A waveform with no chunk rows has a null sum and reports 0 bytes.
      db.queryQueries.totalEcgBlobSize(waveformId).executeAsOne().sum ?: 0L
    }
  }

  /**
   * Unlike the ECG listing, no per-waveform sample total is queried; each item carries only id,
   * sampling rate and timestamp.
   */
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
    // Same shape as the ECG header row, without a channel count. The third field is left null here
    // too.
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
    // Checked before any database access, so a length mismatch throws IllegalArgumentException and
    // stores nothing.
    require(red.size == ir.size) { "Must have same number of samples of RED and IR" }

    // The next sequence is the number of existing chunks: 0 for the first block, 3 after three.
    // This keeps the numbering gap-free as long as inserts for one waveform do not overlap.
    val nextSequence = withContext(io) {
      db
        .queryQueries
        .countChunksFromPpgWaveform(waveformId = waveformId)
        .executeAsOneOrNull() ?: 0L
    }

    // RED and IR are encoded in parallel on process. coroutineScope waits for both, and if one
    // fails the other is cancelled and the exception propagates before any write.
    val (redBlob, irBlob) = coroutineScope {
      val redDeferred = async(process, block = SignalStoreInsertPpgWaveformDataRedBlobClosure3x1(storage, red))
      val irDeferred = async(process, block = SignalStoreInsertPpgWaveformDataIrBlobClosure3x1(storage, ir))
      redDeferred.await() to irDeferred.await()
    }

    val ppgData = PpgDataV1(
      ppg_id = waveformId,
      sequence = nextSequence,
      samples = red.size.toLong(),
      storage = storage,
      red = redBlob,
      ir = irBlob,
    )

    logger.t { "insertPpgWaveformData(). ppgData: $ppgData" }
    withContext(write) {
      db.queryQueries.insertPpgWaveformData(ppgData)
    }
  }

  suspend fun insertPpgWaveformData(
    waveformId: String,
    data: List<PpgData>,
    offset: Int = 0,
    length: Int = data.size,
    storage: Storage = defaultPpgStorage(length),
  ) {
    // Only an empty list is caught here. offset and length select the slice that is stored and are
    // not checked against the list size in this method.
    if (data.isEmpty()) return

    val nextSequence =
      withContext(io) {
        db.queryQueries
          .countChunksFromPpgWaveform(waveformId)
          .executeAsOneOrNull() ?: 0L
      }

    // The scope's result is indexed below with RED at position 0 and IR at position 1.
    val compressed =
      coroutineScope(
        SignalStoreInsertPpgWaveformDataCompressedClosure(data, this@SignalStore, storage, offset, length),
      )

    val ppgData =
      PpgDataV1(
        waveformId,
        sequence = nextSequence,
        samples = length.toLong(),
        storage = storage,
        red = compressed[0],
        ir = compressed[1],
      )

    logger.t { "insertPpgWaveformData(). ppgData: $ppgData" }

    withContext(write) {
      db.queryQueries.insertPpgWaveformData(ppgData)
    }
  }

  suspend fun getPpgWaveformByteSize(waveformId: String) =
    run {
      logger.t { "getPpgWaveformByteSize(waveformId: $waveformId)" }

      // Returns 0 when the waveform has no chunk rows.
      withContext(io) {
        db.queryQueries
          .totalPpgBlobSize(waveformId)
          .executeAsOne()
          .sum ?: 0L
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

      // Uses the same per-waveform formula as totalEcgRecordedTime: samples ÷ rate, with
      // non-positive rates adding zero. The sum is converted to a Duration in seconds at the end.
      var totalSeconds = 0.0
      waveforms.forEach {
        val samples =
          withContext(io) {
            db.queryQueries
              .totalPpgSamples(it.id)
              .executeAsOneOrNull()
              ?.sum
          } ?: 0L

        // at the waveform's own samples per second
        totalSeconds += if (it.sampling_rate > 0) samples / it.sampling_rate else 0.0
      }

      totalSeconds.toDuration(DurationUnit.SECONDS)
    }

  // Compressed waveforms first, followed by the uncompressed ones.
  suspend fun listTempWaveformsFromRecord(recordId: String): List<TempItem> {
    logger.t { "listTempWaveformsFromRecord(recordId: $recordId)" }
    // Both queries run inside one io switch, and each item carries only the waveform id.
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
    // The samples and ids go to a block on process. Nothing is checked here, so an empty list
    // still reaches that block.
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
    // The three arrays must line up sample for sample. A mismatch throws IllegalArgumentException
    // before any dispatcher switch.
    require(timestamps.size == temp1.size && temp1.size == temp2.size) {
      "Must have same number samples"
    }
    // tempStorage defaults to a float layout sized from timestamps.size, which after the check
    // equals the size of each temperature array.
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
      // The query returns the byte total directly as a Long, so there is no null coalescing here.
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
    // The samples go to a process-dispatcher block without any checks in this method.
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
    // Unlike insertTempWaveform, this method does not compare array lengths. The timestamps and
    // three byte arrays go to the process block as given.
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
      // Compressed ids come first, followed by the uncompressed ones, all inside one io switch.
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
    // The values default to defaultSpo2ValuesStorage, which has no ByteReorder processor, while
    // timestamps use the varint timestamp layout.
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

  /**
   * The JetBrains nullability annotations here and below inform Java callers. The Kotlin signature
   * already carries the same information.
   */
  @Nullable
  suspend fun getSpo2ByteSize(@NotNull waveformId: String) : Long? {
    logger.t { "getSpo2ByteSize(waveformId: $waveformId)" }
    return withContext(io) {
      db.queryQueries.totalSpo2BlobSize(waveformId).executeAsOne()
    }
  }

  // Compressed and uncompressed waveforms are listed together.
  suspend fun listEcgPulseWaveformsFromRecord(@NotNull recordId: String) : List<EcgPulseItem> {
    logger.t { "listEcgPulseWaveformsFromRecord(recordId: $recordId)" }
    // Compressed ids come first, then uncompressed ones, and the items carry no timestamps.
    // Finding time bounds therefore requires loading the pulse data.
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

  suspend fun appendEcgPulse(@NotNull recordId: String, @NotNull waveformId: String, @NotNull data: List<Long>) {
    withContext(process, SignalStoreAppendEcgPulseClosure2(data, this, waveformId, recordId))
  }

  suspend fun insertEcgPulse(
    @NotNull recordId: String,
    @NotNull waveformId: String,
    @NotNull timestamps: LongArray,
    @Nullable algorithmVersion: SignalProcessingAlgorithmVersion?,
    offset: Int = 0,
    length: Int = timestamps.size,
    @NotNull timestampStorage: Storage = defaultTimestampStorage()
  ) {
    // Only timestamps[offset until offset + length] is meant to be stored. algorithmVersion may be
    // null and is passed to the block unchanged.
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

  suspend fun insertPpgPulse(
    @NotNull recordId: String,
    @NotNull waveformId: String,
    @NotNull timestamps: LongArray,
    @Nullable algorithmVersion: SignalProcessingAlgorithmVersion?,
    offset: Int = 0,
    length: Int = timestamps.size,
    @NotNull timestampStorage: Storage = defaultTimestampStorage()
  ) {
    // Mirrors insertEcgPulse for PPG pulse timestamps, with the same offset, length and storage
    // defaults.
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

  suspend fun listNibpWaveformsFromRecord(@NotNull recordId: String) : List<NibpItem> {
    logger.t { "listNibpWaveformsFromRecord(recordId: $recordId)" }
    return withContext(io) {
      // NibpItem keeps the measurement timestamp, which loadFirstAndLastSavedTimestamps uses
      // directly without loading the raw data.
      db.queryQueries.listNibpWaveformsFromRecord(recordId).executeAsList().map {
        NibpItem(it.id, it.timestamp)
      }
    }
  }

  suspend fun insertNibp(
    recordId: String,
    waveformId: String,
    samplingRate: Float,
    timestamp: Long,
    startDeflationIndex: Int,
    rawData: List<Float>,
    metadata: NibpMetadata?,
    storage: Storage = defaultFloatStorage(rawData.size),
  ) {
    // process { } is the dispatcher invoke extension, the same as withContext(process). The list
    // is encoded there before the shared private insertNibp is called.
    val blob = process { storage.storeFloatList(rawData) }
    insertNibp(
      recordId = recordId,
      waveformId = waveformId,
      samplingRate = samplingRate,
      timestamp = timestamp,
      startDeflationIndex = startDeflationIndex,
      metadata = metadata,
      blob = blob,
      storage = storage,
    )
  }

  suspend fun insertNibp(
    recordId: String,
    waveformId: String,
    samplingRate: Float,
    timestamp: Long,
    startDeflationIndex: Int,
    rawData: FloatArray,
    metadata: NibpMetadata?,
    offset: Int = 0,
    length: Int = rawData.size,
    storage: Storage = defaultFloatStorage(length),
  ) {
    // Only rawData[offset until offset + length] is encoded, and the default storage is sized from
    // length, not rawData.size.
    val blob = process { storage.storeFloatArray(rawData, offset = offset, length = length) }
    insertNibp(
      recordId = recordId,
      waveformId = waveformId,
      samplingRate = samplingRate,
      timestamp = timestamp,
      startDeflationIndex = startDeflationIndex,
      metadata = metadata,
      blob = blob,
      storage = storage,
    )
  }

  /**
   * Both public overloads arrive here with the blob already encoded, so every field of the row is
   * fixed before it is handed to the process-dispatcher block.
   */
  private suspend fun insertNibp(
    recordId: String,
    waveformId: String,
    samplingRate: Float,
    timestamp: Long,
    startDeflationIndex: Int,
    metadata: NibpMetadata?,
    blob: ByteArray,
    storage: Storage,
  ) {
    process(
      SignalStoreInsertNibpClosure6(
        metadata,
        startDeflationIndex,
        samplingRate,
        waveformId,
        recordId,
        timestamp,
        storage,
        blob,
        this,
      )
    )
  }

  suspend fun getNibpByteSize(waveformId: String): Long {
    logger.t { "getNibpByteSize(waveformId: $waveformId)" }
    // io { } is shorthand for withContext(io).
    return io { db.queryQueries.totalNibpBlobSize(waveformId).executeAsOne() }
  }

  suspend fun loadNibp(waveformId: String): NibpData? {
    logger.t { "loadNibp(waveformId: $waveformId)" }
    return process {
      // A missing row returns null from the process block, and so from loadNibp.
      val nibpEntity = io { db.queryQueries.getNIBPRecording(waveformId).executeAsOneOrNull() } ?: return@process null
      // readFloatArray yields a buffer and a valid-sample count. The copy below trims to that
      // count, so rawData.size always equals the number of decoded samples.
      val (rawData, samplesCount) = nibpEntity.storage.readFloatArray(nibpEntity.data_, 32768)
      NibpData(
        id = nibpEntity.id,
        recordId = nibpEntity.record_id,
        timestamp = nibpEntity.timestamp,
        startDeflationIndex = nibpEntity.start_deflation_index.toInt(),
        rawData = FloatArray(samplesCount).also { out -> rawData.copyInto(out, 0, 0, samplesCount) },
        metadata = nibpEntity.meta?.let {
          json.decodeFromString<NibpMetadata?>(it)
        },
      )
    }
  }

  /**
   * Works through uncompressed ECG pulse rows one id at a time. Each row is read on io, its
   * timestamps are re-encoded on process, and the compressed row goes to the write dispatcher
   * together with the original. A failure stops the loop, and rows handled earlier keep their
   * writes.
   */
  suspend fun compressEcgPulse() {
    logger.t { "compressEcgPulse()" }
    withContext (process) {
      val uncompressedIds = withContext(io, SignalStoreCompressEcgPulseUncompressedEcgPulseIdsClosure3x1(this@SignalStore))
      for (id in uncompressedIds) {
        val uncompressed = withContext(io, SignalStoreCompressEcgPulseUncompressedClosure3x1(this@SignalStore, id))
        val (timestampStorage, timestampBlob) = compressRawTimestamps(uncompressed.data_)
        val compressed =
          EcgPulseV1(uncompressed.id, uncompressed.record_id, uncompressed.meta,
            timestampStorage, timestampBlob)
        withContext (write, SignalStoreCompressEcgPulseClosure3x1(this@SignalStore, compressed, uncompressed))
      }
    }
  }

  /**
   * Same per-id conversion as compressEcgPulse, applied to the PPG pulse tables.
   */
  suspend fun compressPpgPulse() {
    logger.t { "compressPpgPulse()" }
    withContext (process) {
      val uncompressedIds = withContext(io, SignalStoreCompressPpgPulseUncompressedPpgPulseIdsClosure3x1(this@SignalStore))
      for (id in uncompressedIds) {
        val uncompressed = withContext(io, SignalStoreCompressPpgPulseUncompressedClosure3x1(this@SignalStore, id))
        val (timestampStorage, timestampBlob) = compressRawTimestamps(uncompressed.data_)
        val compressed =
          PpgPulseV1(uncompressed.id, uncompressed.record_id, uncompressed.meta, timestampStorage, timestampBlob)
        withContext (write, SignalStoreCompressPpgPulseClosure3x1(this@SignalStore, compressed, uncompressed))
      }
    }
  }

  /**
   * Treats the blob as plain Int64 words and turns them into the default differential varint form.
   * The Storage is returned with the blob so the new row records how it was encoded.
   */
  private fun compressRawTimestamps(uncompressed: ByteArray): Pair<Storage, ByteArray> {
    // Integer division drops any trailing partial word. If the word size is 8, an 84-byte blob
    // gives 10 timestamps.
    val count = uncompressed.size / DataType.Int64.wordSizeBytes
    val rawStorage = Storage(
      DataType.Int64,
      null,
      Compression.None
    )
    val timestampStorage = defaultTimestampStorage()
    // rawStorage has no processor and no compression, so the words are read as stored. The
    // returned count n, not count, sizes the difference array.
    val (dataRaw, n) = rawStorage.readLongArray(uncompressed, count)
    val dataDiff = LongArray(n)
    differentialCompressLongs(dataRaw, dataDiff, length = n)
    val timestampBlob = timestampStorage.storeLongArray(dataDiff)
    return timestampStorage to timestampBlob
  }

  /**
   * Converts each uncompressed SpO₂ row into one timestamp blob and one value blob, then sends the
   * new row and the old id to the write dispatcher.
   */
  suspend fun compressSpo2() {
    logger.t { "compressSpo2()" }
    class CompressedSpo2(
      val timestampStorage: Storage,
      val timestampBlob: ByteArray,
      val valueStorage: Storage,
      val valueBlob: ByteArray
    )
    withContext (process) {
      val uncompressedIds = withContext(io, SignalStoreCompressSpo2UncompressedIdsClosure3x1(this@SignalStore))
      for (id in uncompressedIds) {
        val uncompressed = withContext(io, SignalStoreCompressSpo2UncompressedClosure3x1(this@SignalStore, id))
        val timestampStorage = defaultTimestampStorage()
        // Each stored sample is an okio big-endian long followed by a float, 12 bytes in all. A
        // 120-byte blob gives 10 samples, and any leftover bytes are ignored.
        val n = uncompressed.data_.size / 12
        // The value layout is built from n with the ByteReorder float layout, not from
        // defaultSpo2ValuesStorage.
        val valueStorage = defaultFloatStorage(n)

        // read individual pairs
        val timestamps = LongArray(n)
        val values = FloatArray(n)
        val buffer = Buffer()
        buffer.write(uncompressed.data_)
        for (i in 0 ..< n) {
          timestamps[i] = buffer.readLong()
          values[i] = buffer.readFloat()
        }
        val diffed = LongArray(n)
        // Called with default arguments, so the whole timestamps array is converted into diffed
        // before it is stored with the varint timestamp layout.
        differentialCompressLongs(timestamps, diffed)
        val compressed = CompressedSpo2(
          timestampStorage,
          timestampStorage.storeLongArray(diffed),
          valueStorage,
          valueStorage.storeFloatArray(values)
        )
        val compressedSpo2 = Spo2V1(
          uncompressed.id,
          uncompressed.record_id,
          uncompressed.meta,
          compressed.timestampStorage,
          compressed.timestampBlob,
          compressed.valueStorage,
          compressed.valueBlob
        )
        withContext (write, SignalStoreCompressSpo2Closure3x1(this@SignalStore, compressedSpo2, id))
      }
    }
  }

  /**
   * Splits each uncompressed capnography row into four parallel arrays: timestamps, inspired CO₂,
   * end-tidal CO₂ and respiration rate. Timestamps get the differential varint layout and the
   * three readings get the Int8 layout, each in its own blob.
   */
  public suspend fun compressCapno() {
    logger.t { "compressCapno()" }

    class CompressedCapno(
      val timestampBlob: ByteArray,
      val ico2Blob: ByteArray,
      val etco2Blob: ByteArray,
      val respRateBlob: ByteArray,
    )

    withContext(process) {
      val uncompressedIds = withContext(io, SignalStoreCompressCapnoUncompressedIdsClosure3x1(this@SignalStore))

      for (id in uncompressedIds) {
        val uncompressed = withContext(io, SignalStoreCompressCapnoUncompressedClosure3x1(this@SignalStore, id))
        val timestampStorage = defaultTimestampStorage()
        val valuesStorage = defaultCapnoValuesStorage()

        // decodeToCapnoList turns the raw blob into samples, and the arrays below are sized from
        // that list, not from the byte length.
        val compressedData = uncompressed.data_.decodeToCapnoList().let { capnoList ->
          val timestampBuf = LongArray(capnoList.size)
          val ico2Buf = ByteArray(capnoList.size)
          val etco2Buf = ByteArray(capnoList.size)
          val rrBuf = ByteArray(capnoList.size)
          for (index in capnoList.indices) {
            timestampBuf[index] = capnoList[index].timestamp
            // toByte narrows each reading to one signed byte, so only values that fit in a byte
            // come back unchanged.
            ico2Buf[index] = capnoList[index].inspiredCO2.toByte()
            etco2Buf[index] = capnoList[index].etCO2.toByte()
            rrBuf[index] = capnoList[index].respRate.toByte()
          }

          val diff = LongArray(capnoList.size)
          differentialCompressLongs(timestampBuf, diff)

          val timestampBlob = timestampStorage.storeLongArray(diff)
          val ico2Blob = valuesStorage.storeByteArray(ico2Buf)
          val etco2Blob = valuesStorage.storeByteArray(etco2Buf)
          val respRateBlob = valuesStorage.storeByteArray(rrBuf)
          CompressedCapno(timestampBlob, ico2Blob, etco2Blob, respRateBlob)
        }

        val compressed = CapnoV1(
          uncompressed.id,
          uncompressed.record_id,
          uncompressed.meta,
          timestampStorage,
          compressedData.timestampBlob,
          valuesStorage,
          compressedData.etco2Blob,
          compressedData.ico2Blob,
          compressedData.respRateBlob,
        )

        withContext(write, SignalStoreCompressCapnoClosure3x1(this@SignalStore, compressed, id))
      }
    }
  }

  /**
   * Same per-id conversion for temperature. Each row gets one timestamp blob and one float blob
   * per sensor, and both float blobs share the same value Storage.
   */
  public suspend fun compressTemp() {
    logger.t { "compressTemp()" }

    withContext(process) {
      val uncompressedIds = withContext(io, SignalStoreCompressTempUncompressedIdsClosure3x1(this@SignalStore))

      for (id in uncompressedIds) {
        val uncompressed = withContext(io, SignalStoreCompressTempUncompressedClosure3x1(this@SignalStore, id))
        val timestampStorage = defaultTimestampStorage()
        // Each sample holds a timestamp and two readings, 16 bytes in total.
        val n = uncompressed.data_.size / 16
        val valueStorage: Storage = defaultFloatStorage(n)

        // The okio Buffer reads in big-endian order, matching the long, float, float layout of
        // each 16-byte sample.
        val buffer = Buffer().apply { write(uncompressed.data_) }
        val timestampBuf = LongArray(n)
        val t1Buf = FloatArray(n)
        val t2Buf = FloatArray(n)
        for (i in 0..<n) {
          timestampBuf[i] = buffer.readLong()
          t1Buf[i] = buffer.readFloat()
          t2Buf[i] = buffer.readFloat()
        }

        val diff = LongArray(n)
        differentialCompressLongs(timestampBuf, diff)

        val compressed = TempV1(
          uncompressed.id,
          uncompressed.record_id,
          uncompressed.meta,
          timestampStorage,
          timestampStorage.storeLongArray(diff),
          valueStorage,
          valueStorage.storeFloatArray(t1Buf),
          valueStorage.storeFloatArray(t2Buf),
        )

        withContext(write, SignalStoreCompressTempClosure3x1(this@SignalStore, compressed, id))
      }
    }
  }

  /**
   * Compresses all signal tables concurrently, then runs VACUUM on the write dispatcher.
   */
  public suspend fun compress() {
    logger.t { "compress()" }
    // If any task throws, coroutineScope cancels the others and rethrows, so VACUUM is skipped.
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
      // Issued as raw SQL with no parameters. SQLite refuses VACUUM inside an open transaction, so
      // it runs only after every compression task has finished.
      driver.execute(null, "VACUUM;", 0, null)
    }
  }

  /**
   * Decodes a differentially compressed timestamps blob.
   */
  internal fun loadTimestamps(storage: Storage, data: ByteArray): LongArray {
    // readLongArray gives a buffer and a valid count. Only that many values are decoded into an
    // array of exactly that size, which is returned.
    val (diffTimestamps, size) = storage.readLongArray(data)
    val timestamps = LongArray(size)
    differentialDecompressLongs(diffTimestamps, timestamps, 0, 0, 0, 0, size)
    return timestamps
  }

  /**
   * This and the four loaders below try the compressed table first and fall back to the
   * uncompressed one only when no compressed row exists. When neither has the id, they return
   * null.
   */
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
    // The driver is closed before deleting, so the file is no longer held open. Deletion only
    // happens for stores opened with openAsTemp.
    driver.close()
    if (deleteOnClose && path != null && FileSystem.SYSTEM.exists(path)) {
      try {
        FileSystem.SYSTEM.delete(path)
      } catch (ex: Exception) {
        // A failed delete is only logged. close returns normally and the temporary file stays on
        // disk.
        logger.w(ex) { "Failed to delete db file on close: $path" }
      }
    }
  }

  // Finds the earliest and latest saved timestamps across the ECG, PPG, pulse,
  // temperature, capnography and NIBP waveforms of a record.
  suspend fun loadFirstAndLastSavedTimestamps(recordId: String): LongRange? {
    // listOfNotNull drops any family with no waveforms, and any family whose first or last load
    // gives no timestamp. The remaining ranges are combined below.
    val ranges = listOfNotNull(
      listEcgWaveformsFromRecord(recordId).takeIf { it.isNotEmpty() }?.let {
        // ECG, PPG and NIBP use each listed item's timestamp, so their range ends at the last
        // waveform's start time, not at its last sample.
        it.first().timestamp..it.last().timestamp
      },
      listPpgWaveformsFromRecord(recordId).takeIf { it.isNotEmpty() }?.let {
        it.first().timestamp..it.last().timestamp
      },
      listEcgPulseWaveformsFromRecord(recordId).takeIf { it.isNotEmpty() }?.let {
        // If either end cannot be found, return@let turns the whole ECG pulse range into null, so
        // that family adds nothing.
        val firstTimestamp = loadEcgPulse(it.first().id)?.timestamps?.firstOrNull() ?: return@let null
        val lastTimestamp = loadEcgPulse(it.last().id)?.timestamps?.lastOrNull() ?: return@let null
        logger.v { "ecgPulseRange: first: $firstTimestamp, last: $lastTimestamp" }
        firstTimestamp..lastTimestamp
      },
      listPpgPulseWaveformsFromRecord(recordId).takeIf { it.isNotEmpty() }?.let {
        // Inside the inner let, return@let leaves only that lambda. Its null result becomes the
        // outer value, which has the same effect as the ECG pulse case.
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
    // Takes the earliest start and the latest end across all families. ECG 100..500 and NIBP
    // 50..300 give 50..500.
    return ranges.minOf { it.start }..ranges.maxOf { it.last } // extrema across signals
  }

  private suspend fun loadPpgPulseCompressed(id: String): PpgPulseData? {
    // The row is read on io. A missing row returns null here, which lets loadPpgPulse fall back to
    // the uncompressed table. The other compressed and uncompressed loaders follow the same
    // read-then-decode split.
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

  private suspend fun loadSpo2Uncompressed(id: String): Spo2Data? {
    // load the stored row on the io dispatcher
    val raw = withContext(io, SignalStoreLoadSpo2LoadUncompressedLoadedClosure(this, id)) ?: return null
    // decode the samples on the process dispatcher
    return withContext(process) {
      // meta is passed to Spo2Data as stored, without JSON decoding, unlike the pulse loaders.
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

  /**
   * These readers run their query on the calling thread. Every caller in this class wraps them in
   * withContext(io).
   */
  private fun readHeader(waveformId: String): EcgV1? =
    db.queryQueries.getEcgWaveform(waveformId).executeAsOneOrNull()

  private fun countChunks(waveformId: String): Long? =
    db.queryQueries.countChunksFromEcgWaveform(waveformId).executeAsOneOrNull()

  private fun readTotalSamples(waveformId: String): Long? =
    db.queryQueries.totalEcgSamples(waveformId).executeAsOneOrNull()?.sum

  /**
   * executeAsOne throws when the chunk is missing, which is why loadEcgWaveformData needs gap-free
   * sequence numbers.
   */
  private fun readChunk(waveformId: String, chunkId: Long): EcgDataV1 =
    db.queryQueries.getEcgWaveformChunk(waveformId, chunkId).executeAsOne()

  private fun readEcgPulseCompressed(id: String): EcgPulseV1? =
    db.queryQueries.getEcgPulseWaveform(id).executeAsOneOrNull()

  private fun readEcgPulseUncompressed(id: String): EcgPulseV1Uncompressed? =
    db.queryQueries.getEcgPulseUncompressed(id).executeAsOneOrNull()

  private fun readPpgPulseCompressed(id: String): PpgPulseV1? =
    db.queryQueries.getPpgPulseWaveform(id).executeAsOneOrNull()

  private fun readPpgPulseUncompressed(id: String): PpgPulseV1Uncompressed? =
    db.queryQueries.getPpgPulseUncompressed(id).executeAsOneOrNull()

  private fun readSpo2Compressed(id: String): Spo2V1? =
    db.queryQueries.getSpo2Waveform(id).executeAsOneOrNull()

  /**
   * Metadata is decoded with a nullable serializer, so a stored JSON null gives null metadata just
   * as a null column does.
   */
  private fun decodeEcgPulseCompressed(record: EcgPulseV1) = EcgPulseData(
    record.id,
    record.record_id,
    record.meta?.let { json.decodeFromString(EcgPulseMetadata.serializer().nullable, it) },
    loadTimestamps(record.storage, record.data_),
  )

  /**
   * Uncompressed rows hold raw timestamps, so decodeToLongArray is used instead of loadTimestamps
   * and its differential step.
   */
  private fun decodeEcgPulseUncompressed(record: EcgPulseV1Uncompressed) = EcgPulseData(
    record.id,
    record.record_id,
    record.meta?.let { json.decodeFromString(EcgPulseMetadata.serializer().nullable, it) },
    record.data_.decodeToLongArray(),
  )

  private fun decodePpgPulseCompressed(record: PpgPulseV1) = PpgPulseData(
    record.id,
    record.record_id,
    record.meta?.let { json.decodeFromString(PpgPulseMetadata.serializer().nullable, it) },
    loadTimestamps(record.storage, record.data_),
  )

  private fun decodePpgPulseUncompressed(record: PpgPulseV1Uncompressed) = PpgPulseData(
    record.id,
    record.record_id,
    record.meta?.let { json.decodeFromString(PpgPulseMetadata.serializer().nullable, it) },
    record.data_.decodeToLongArray(),
  )

  private fun decodeSpo2Compressed(record: Spo2V1): Spo2Data {
    val timestamps = loadTimestamps(record.timestamp_storage, record.timestamp)
    // Only the buffer from readFloatArray is kept, and its count is discarded. It must hold at
    // least one value per timestamp, or values[i] throws below.
    val values = record.spo2_storage.readFloatArray(record.spo2).first
    // Pairs the i-th timestamp with the i-th value, so the sample list is as long as the timestamp
    // blob.
    val samples = timestamps.mapIndexed { i, timestamp -> Spo2Sample(timestamp, values[i]) }
    return Spo2Data(record.id, record.record_id, record.meta, samples)
  }
}
