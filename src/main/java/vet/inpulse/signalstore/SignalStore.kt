package vet.inpulse.signalstore

import app.cash.sqldelight.db.SqlDriver
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okio.Path
import java.io.Closeable
import vet.inpulse.core.models.model.RecordMetadata
import vet.inpulse.signalstorage.SignalStorageDatabase
import vet.inpulse.signalstore.data.PatientData
import vet.inpulse.signalstore.data.RecordItem
import vet.inpulse.sqlite.migrateDatabase

class SignalStore private constructor(
  private val driver: SqlDriver,
  private val io: CoroutineDispatcher = Dispatchers.IO,
  private val process: CoroutineDispatcher = Dispatchers.Default,
  val path: Path? = null,
  private val deleteOnClose: Boolean = false,
) : Closeable {

  companion object {
    const val APPLICATION_ID = 5333569L
    const val FILE_EXTENSION = "inpdat"

    private val logger = signalStoreLogModule.getLogger("SignalStore")
  }

  /**
   * Single-threaded view of the io dispatcher, so writes run one at a time.
   */
  private val write = io.limitedParallelism(1)

  private val json = Json { configureJson(this) }

  val db: SignalStorageDatabase

  init {
    runBlocking {
      driver.migrateDatabase(SignalStorageDatabase.Schema, logger)
    }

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
}
