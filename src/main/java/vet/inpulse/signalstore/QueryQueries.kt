/*
 * Holds every SQL statement of the store as methods of one TransacterImpl. Writes go through
 * write, which runs the statement on the driver and then notifies listeners of the changed table.
 * Reads go through select, which builds a lazy SelectQuery holding its arguments and the tables it
 * watches. Signal tables with identical columns share helpers that splice the table name into the
 * SQL. The adapters convert Storage values to and from TEXT columns on both paths.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * The driver is handed to TransacterImpl, which exposes it as driver; the adapters are used only
 * to convert Storage columns.
 */
public class QueryQueries(
  driver: SqlDriver,
  private val ecgDataV1Adapter: EcgDataV1.Adapter,
  private val ppgDataV1Adapter: PpgDataV1.Adapter,
  private val tempV1Adapter: TempV1.Adapter,
  private val capnoV1Adapter: CapnoV1.Adapter,
  private val spo2V1Adapter: Spo2V1.Adapter,
  private val ppgPulseV1Adapter: PpgPulseV1.Adapter,
  private val ecgPulseV1Adapter: EcgPulseV1.Adapter,
  private val nibpV1Adapter: NibpV1.Adapter,
) : TransacterImpl(driver) {
  // Record

  public fun saveRecord(Record: Record): QueryResult<Long> =
      write("INSERT OR REPLACE INTO Record (id, patient, finished, metadata) VALUES (?, ?, ?, ?)", 4, "Record") {
    // INSERT OR REPLACE: saving an existing id overwrites that whole row instead of failing.
    // Parameter indexes are zero-based and follow the column list of the SQL.
    bindString(0, Record.id)
    bindString(1, Record.patient)
    bindLong(2, Record.finished)
    bindString(3, Record.metadata)
  }

  /**
   * Lazy: no SQL runs until the Query is executed, for example with executeAsOneOrNull.
   */
  public fun loadRecord(id: String): Query<Record> = select("SELECT * FROM Record WHERE id = ?", id,
      table = "Record", mapper = ::record)

  /**
   * A null finished binds SQL NULL. An unknown id changes no row, and the returned count is 0.
   */
  public fun markRecordAsFinished(finished: Long?, id: String): QueryResult<Long> =
      write("UPDATE Record SET finished = ? WHERE id = ?", 2, "Record") {
    bindLong(0, finished)
    bindString(1, id)
  }

  /**
   * There is no ORDER BY, so the row order is whatever SQLite returns.
   */
  public fun listAllRecords(): Query<Record> = select("SELECT * FROM Record", table = "Record",
      mapper = ::record)

  // ECG

  public fun insertEcgWaveform(EcgV1: EcgV1): QueryResult<Long> =
      write("INSERT INTO EcgV1 (id, record_id, meta, timestamp, sampling_rate, channels) VALUES (?, ?, ?, ?, ?, ?)",
      6, "EcgV1") {
    // Plain INSERT, unlike saveRecord: a duplicate id is handled by the table's own constraints,
    // not replaced here.
    bindString(0, EcgV1.id)
    bindString(1, EcgV1.record_id)
    bindString(2, EcgV1.meta)
    bindLong(3, EcgV1.timestamp)
    bindDouble(4, EcgV1.sampling_rate)
    bindLong(5, EcgV1.channels)
  }

  public fun getEcgWaveform(id: String): Query<EcgV1> = select("SELECT * FROM EcgV1 WHERE id = ?", id,
      table = "EcgV1", mapper = ::ecg)

  /**
   * Ordered by timestamp, so the earliest waveform comes first whatever the insert order.
   */
  public fun listEcgWaveformsFromRecord(record_id: String): Query<EcgV1> =
      select("SELECT * FROM EcgV1 WHERE record_id = ? ORDER BY timestamp", record_id, table = "EcgV1",
      mapper = ::ecg)

  public fun insertEcgWaveformData(EcgDataV1: EcgDataV1): QueryResult<Long> =
      write("INSERT INTO EcgDataV1 (ecg_id, sequence, samples, storage, d1, d2, v1, v2, v3, v4, v5, v6, lead_off) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
      13, "EcgDataV1") {
    bindString(0, EcgDataV1.ecg_id)
    bindLong(1, EcgDataV1.sequence)
    bindLong(2, EcgDataV1.samples)
    // Storage is written as the adapter's text; getEcgWaveformChunk decodes it with the same
    // adapter.
    bindString(3, ecgDataV1Adapter.storageAdapter.encode(EcgDataV1.storage))
    // The nine blobs fill parameters 4 to 12 in column-list order. For example, lead_off is the
    // ninth element, index 8, so it binds at 4 + 8 = 12. A null blob binds NULL.
    listOf(EcgDataV1.d1, EcgDataV1.d2, EcgDataV1.v1, EcgDataV1.v2, EcgDataV1.v3, EcgDataV1.v4, EcgDataV1.v5,
        EcgDataV1.v6, EcgDataV1.lead_off).forEachIndexed { index, blob -> bindBytes(4 + index, blob) }
  }

  public fun countChunksFromEcgWaveform(ecg_id: String): Query<Long> =
      select("SELECT count(*) FROM EcgDataV1 WHERE ecg_id = ?", ecg_id, table = "EcgDataV1") {
    // count(*) without GROUP BY always returns one row, so the !! holds; an unknown ecg_id gives
    // 0.
    it.getLong(0)!!
  }

  /**
   * Columns are read by position 0 to 12 in table order. Only the nine blob columns may come back
   * null.
   */
  public fun getEcgWaveformChunk(ecg_id: String, sequence: Long): Query<EcgDataV1> =
      select("SELECT * FROM EcgDataV1 WHERE ecg_id = ? AND sequence = ?", ecg_id, sequence,
      table = "EcgDataV1") { cursor ->
    EcgDataV1(cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!,
        ecgDataV1Adapter.storageAdapter.decode(cursor.getString(3)!!), cursor.getBytes(4), cursor.getBytes(5),
        cursor.getBytes(6), cursor.getBytes(7), cursor.getBytes(8), cursor.getBytes(9), cursor.getBytes(10),
        cursor.getBytes(11), cursor.getBytes(12))
  }

  public fun totalEcgSamples(ecg_id: String): Query<TotalEcgSamples> =
      select("SELECT sum(samples) AS sum FROM EcgDataV1 WHERE ecg_id = ?", ecg_id, table = "EcgDataV1") {
    // sum over no rows is NULL, so an ecg_id without chunks passes null here, unlike the 0 of
    // count(*).
    TotalEcgSamples(it.getLong(0))
  }

  /**
   * Each column is wrapped in ifnull, so an absent lead counts as 0 bytes. Without it, one NULL
   * lead would make the whole chunk's sum NULL. For example, d1 of 500 bytes plus eight NULL
   * columns gives 500, not NULL.
   */
  public fun totalEcgBlobSize(ecg_id: String): Query<TotalEcgBlobSize> =
      select("SELECT sum(ifnull(length(d1), 0) + ifnull(length(d2), 0) + ifnull(length(v1), 0) + ifnull(length(v2), 0) + ifnull(length(v3), 0) + ifnull(length(v4), 0) + ifnull(length(v5), 0) + ifnull(length(v6), 0) + ifnull(length(lead_off), 0)) AS sum FROM EcgDataV1 WHERE ecg_id = ?",
      ecg_id, table = "EcgDataV1") { TotalEcgBlobSize(it.getLong(0)) }

  // PPG

  public fun insertPpgWaveform(PpgV1: PpgV1): QueryResult<Long> =
      write("INSERT INTO PpgV1 (id, record_id, meta, timestamp, sampling_rate) VALUES (?, ?, ?, ?, ?)", 5,
      "PpgV1") {
    bindString(0, PpgV1.id)
    bindString(1, PpgV1.record_id)
    bindString(2, PpgV1.meta)
    bindLong(3, PpgV1.timestamp)
    bindDouble(4, PpgV1.sampling_rate)
  }

  /**
   * The mapper is inline because PpgV1 has no Storage column; meta at index 2 is the only nullable
   * one.
   */
  public fun listPpgWaveformsFromRecord(record_id: String): Query<PpgV1> =
      select("SELECT * FROM PpgV1 WHERE record_id = ? ORDER BY timestamp", record_id, table = "PpgV1") {
    PpgV1(it.getString(0)!!, it.getString(1)!!, it.getString(2), it.getLong(3)!!, it.getDouble(4)!!)
  }

  public fun insertPpgWaveformData(PpgDataV1: PpgDataV1): QueryResult<Long> =
      write("INSERT INTO PpgDataV1 (ppg_id, sequence, samples, storage, red, ir) VALUES (?, ?, ?, ?, ?, ?)", 6,
      "PpgDataV1") {
    bindString(0, PpgDataV1.ppg_id)
    bindLong(1, PpgDataV1.sequence)
    bindLong(2, PpgDataV1.samples)
    // Same TEXT encoding that listPpgWaveformData decodes at column 3.
    bindString(3, ppgDataV1Adapter.storageAdapter.encode(PpgDataV1.storage))
    bindBytes(4, PpgDataV1.red)
    bindBytes(5, PpgDataV1.ir)
  }

  public fun countChunksFromPpgWaveform(waveformId: String): Query<Long> =
      select("SELECT count(*) FROM PpgDataV1 WHERE ppg_id = ?", waveformId, table = "PpgDataV1") {
    // count(*) always yields one row, so the !! holds; an unknown waveformId gives 0.
    it.getLong(0)!!
  }

  /**
   * Ordered by sequence, so the chunks come back in the order of their sequence numbers.
   */
  public fun listPpgWaveformData(ppg_id: String): Query<PpgDataV1> =
      select("SELECT * FROM PpgDataV1 WHERE ppg_id = ? ORDER BY sequence", ppg_id, table = "PpgDataV1") {
    // red and ir are read with !!, so a chunk stored with a NULL blob throws NullPointerException
    // here.
    PpgDataV1(it.getString(0)!!, it.getLong(1)!!, it.getLong(2)!!,
        ppgDataV1Adapter.storageAdapter.decode(it.getString(3)!!), it.getBytes(4)!!, it.getBytes(5)!!)
  }

  public fun totalPpgSamples(ppg_id: String): Query<TotalPpgSamples> =
      select("SELECT sum(samples) AS sum FROM PpgDataV1 WHERE ppg_id = ?", ppg_id, table = "PpgDataV1") {
    // As with ECG, a waveform without chunks yields null because sum over no rows is NULL.
    TotalPpgSamples(it.getLong(0))
  }

  /**
   * red and ir have no ifnull; the mapper above reads both as non-null. Over no rows the sum is
   * still NULL.
   */
  public fun totalPpgBlobSize(ppg_id: String): Query<TotalPpgBlobSize> =
      select("SELECT sum(length(red) + length(ir)) AS sum FROM PpgDataV1 WHERE ppg_id = ?", ppg_id,
      table = "PpgDataV1") { TotalPpgBlobSize(it.getLong(0)) }

  // Temperature

  public fun insertTempWaveform(TempV1: TempV1): QueryResult<Long> =
      write("INSERT INTO TempV1 (id, record_id, meta, timestamp_storage, timestamp, temp_storage, temp1, temp2) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
      8, "TempV1") {
    // bindRow fills parameters 0 to 2 with id, record_id and meta, so the indexes below start at
    // 3.
    bindRow(TempV1.id, TempV1.record_id, TempV1.meta)
    // Timestamps and temperatures have separate Storage columns, each with its own adapter.
    bindString(3, tempV1Adapter.timestamp_storageAdapter.encode(TempV1.timestamp_storage))
    bindBytes(4, TempV1.timestamp)
    bindString(5, tempV1Adapter.temp_storageAdapter.encode(TempV1.temp_storage))
    // temp1 and temp2 may bind NULL; the temp mapper reads both as nullable.
    bindBytes(6, TempV1.temp1)
    bindBytes(7, TempV1.temp2)
  }

  public fun getTempWaveform(id: String): Query<TempV1> = select("SELECT * FROM TempV1 WHERE id = ?", id,
      table = "TempV1", mapper = ::temp)

  /**
   * There is no ORDER BY, unlike the ECG and NIBP lists, so the order is whatever SQLite returns.
   */
  public fun listTempWaveformsFromRecord(record_id: String): Query<TempV1> =
      select("SELECT * FROM TempV1 WHERE record_id = ?", record_id, table = "TempV1", mapper = ::temp)

  /**
   * The uncompressed table has only id, record_id, meta and data, and new bytes are appended to
   * data later.
   */
  public fun insertTempWaveformUncompressed(TempV1Uncompressed: TempV1Uncompressed): QueryResult<Long> =
      insertUncompressed("TempV1Uncompressed", TempV1Uncompressed.id, TempV1Uncompressed.record_id,
      TempV1Uncompressed.meta, TempV1Uncompressed.data_)

  /**
   * Appends blob to the end of the data of row uuid. An unknown uuid matches no row, appends
   * nothing and returns 0.
   */
  public fun addTempData(blob: ByteArray, uuid: String): QueryResult<Long> =
      addUncompressed("TempV1Uncompressed", blob, uuid)

  /**
   * Returns one Boolean row, true only when a row with this id exists.
   */
  public fun existsTempWaveformUncompressed(id: String): Query<Boolean> = exists("TempV1Uncompressed", id)

  /**
   * A Query over one id; use executeAsOneOrNull when the row may be absent.
   */
  public fun getTempWaveformUncompressed(id: String): Query<TempV1Uncompressed> =
      selectUncompressed("TempV1Uncompressed", "id", id, ::TempV1Uncompressed)

  public fun listTempUncompressedWaveformsFromRecord(record_id: String): Query<TempV1Uncompressed> =
      selectUncompressed("TempV1Uncompressed", "record_id", record_id, ::TempV1Uncompressed)

  /**
   * Ids come back ordered by rowid.
   */
  public fun listTempUncompressedIds(): Query<String> = selectIds("TempV1Uncompressed")

  /**
   * Removes only the uncompressed row; a compressed TempV1 row with the same id stays.
   */
  public fun deleteTempWaveformUncompressed(id: String): QueryResult<Long> =
      deleteUncompressed("TempV1Uncompressed", id)

  /**
   * Counts the compressed row's bytes plus the uncompressed row's data under the same id, with
   * NULL temperature blobs as 0. For example, timestamp 40, temp1 80, temp2 NULL and uncompressed
   * data 120 give 40 + 80 + 0 + 120 = 240. blobSize binds id once and uses it twice as ?1.
   */
  public fun totalTempBlobSize(id: String): Query<Long> = blobSize("TempV1",
      "length(timestamp) + ifnull(length(temp1), 0) + ifnull(length(temp2), 0)", "TempV1Uncompressed", id)

  // Capnography

  public fun insertCapnoWaveform(CapnoV1: CapnoV1): QueryResult<Long> =
      write("INSERT INTO CapnoV1 (id, record_id, meta, timestamp_storage, timestamp, values_storage, etco2, ico2, resp_rate) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
      9, "CapnoV1") {
    // Parameters 0 to 2 are the shared id, record_id and meta. The rest follow the column list
    // from 3 to 8.
    bindRow(CapnoV1.id, CapnoV1.record_id, CapnoV1.meta)
    // Timestamps and values have separate Storage columns, so each can use a different encoding.
    bindString(3, capnoV1Adapter.timestamp_storageAdapter.encode(CapnoV1.timestamp_storage))
    bindBytes(4, CapnoV1.timestamp)
    bindString(5, capnoV1Adapter.values_storageAdapter.encode(CapnoV1.values_storage))
    bindBytes(6, CapnoV1.etco2)
    bindBytes(7, CapnoV1.ico2)
    bindBytes(8, CapnoV1.resp_rate)
  }

  public fun getCapnoWaveform(id: String): Query<CapnoV1> = select("SELECT * FROM CapnoV1 WHERE id = ?", id,
      table = "CapnoV1", mapper = ::capno)

  /**
   * There is no ORDER BY, so the order is whatever SQLite returns.
   */
  public fun listCapnoWaveformsFromRecord(record_id: String): Query<CapnoV1> =
      select("SELECT * FROM CapnoV1 WHERE record_id = ?", record_id, table = "CapnoV1", mapper = ::capno)

  /**
   * Same four-column layout as the other uncompressed tables; only the table name differs.
   */
  public fun insertCapnoWaveformUncompressed(CapnoV1Uncompressed: CapnoV1Uncompressed): QueryResult<Long> =
      insertUncompressed("CapnoV1Uncompressed", CapnoV1Uncompressed.id, CapnoV1Uncompressed.record_id,
      CapnoV1Uncompressed.meta, CapnoV1Uncompressed.data_)

  /**
   * Appends to the end of the row's data; an unknown uuid changes nothing.
   */
  public fun addCapnoDataUncompressed(blob: ByteArray, uuid: String): QueryResult<Long> =
      addUncompressed("CapnoV1Uncompressed", blob, uuid)

  public fun existsCapnoWaveformUncompressed(id: String): Query<Boolean> = exists("CapnoV1Uncompressed", id)

  public fun getCapnoWaveformUncompressed(id: String): Query<CapnoV1Uncompressed> =
      selectUncompressed("CapnoV1Uncompressed", "id", id, ::CapnoV1Uncompressed)

  public fun listCapnoUncompressedWaveformsFromRecord(record_id: String): Query<CapnoV1Uncompressed> =
      selectUncompressed("CapnoV1Uncompressed", "record_id", record_id, ::CapnoV1Uncompressed)

  /**
   * Ordered by rowid.
   */
  public fun listCapnoUncompressedIds(): Query<String> = selectIds("CapnoV1Uncompressed")

  public fun deleteCapnoWaveformUncompressed(id: String): QueryResult<Long> =
      deleteUncompressed("CapnoV1Uncompressed", id)

  /**
   * Every capno blob is summed without ifnull, matching the capno mapper, which reads all of them
   * as non-null.
   */
  public fun totalCapnoBlobSize(id: String): Query<Long> = blobSize("CapnoV1",
      "length(timestamp) + length(etco2) + length(ico2) + length(resp_rate)", "CapnoV1Uncompressed", id)

  // SpO2

  public fun insertSpo2Waveform(Spo2V1: Spo2V1): QueryResult<Long> =
      write("INSERT INTO Spo2V1 (id, record_id, meta, timestamp_storage, timestamp, spo2_storage, spo2) VALUES (?, ?, ?, ?, ?, ?, ?)",
      7, "Spo2V1") {
    // id, record_id and meta come first; the timestamp and spo2 pairs of Storage and blob follow
    // at 3 to 6.
    bindRow(Spo2V1.id, Spo2V1.record_id, Spo2V1.meta)
    bindString(3, spo2V1Adapter.timestamp_storageAdapter.encode(Spo2V1.timestamp_storage))
    bindBytes(4, Spo2V1.timestamp)
    bindString(5, spo2V1Adapter.spo2_storageAdapter.encode(Spo2V1.spo2_storage))
    bindBytes(6, Spo2V1.spo2)
  }

  public fun getSpo2Waveform(id: String): Query<Spo2V1> = select("SELECT * FROM Spo2V1 WHERE id = ?", id,
      table = "Spo2V1", mapper = ::spo2)

  /**
   * There is no ORDER BY on this list.
   */
  public fun listSpo2WaveformsFromRecord(record_id: String): Query<Spo2V1> =
      select("SELECT * FROM Spo2V1 WHERE record_id = ?", record_id, table = "Spo2V1", mapper = ::spo2)

  public fun insertSpo2WaveformUncompressed(Spo2V1Uncompressed: Spo2V1Uncompressed): QueryResult<Long> =
      insertUncompressed("Spo2V1Uncompressed", Spo2V1Uncompressed.id, Spo2V1Uncompressed.record_id,
      Spo2V1Uncompressed.meta, Spo2V1Uncompressed.data_)

  /**
   * Appends the blob in place; the row must already exist from insertSpo2WaveformUncompressed.
   */
  public fun addSpo2DataUncompressed(blob: ByteArray, uuid: String): QueryResult<Long> =
      addUncompressed("Spo2V1Uncompressed", blob, uuid)

  public fun existsSpo2WaveformUncompressed(id: String): Query<Boolean> = exists("Spo2V1Uncompressed", id)

  public fun getSpo2WaveformUncompressed(id: String): Query<Spo2V1Uncompressed> =
      selectUncompressed("Spo2V1Uncompressed", "id", id, ::Spo2V1Uncompressed)

  public fun listSpo2UncompressedWaveformsFromRecord(record_id: String): Query<Spo2V1Uncompressed> =
      selectUncompressed("Spo2V1Uncompressed", "record_id", record_id, ::Spo2V1Uncompressed)

  /**
   * Ordered by rowid.
   */
  public fun listSpo2UncompressedIds(): Query<String> = selectIds("Spo2V1Uncompressed")

  public fun deleteSpo2WaveformUncompressed(id: String): QueryResult<Long> =
      deleteUncompressed("Spo2V1Uncompressed", id)

  /**
   * A missing compressed or uncompressed row adds 0, so the result is never NULL.
   */
  public fun totalSpo2BlobSize(id: String): Query<Long> = blobSize("Spo2V1",
      "length(timestamp) + length(spo2)", "Spo2V1Uncompressed", id)

  // ECG pulse

  public fun insertEcgPulseWaveform(EcgPulseV1: EcgPulseV1): QueryResult<Long> =
      insertPulse("EcgPulseV1", EcgPulseV1.id, EcgPulseV1.record_id, EcgPulseV1.meta,
      ecgPulseV1Adapter.storageAdapter.encode(EcgPulseV1.storage), EcgPulseV1.data_)

  /**
   * The adapter's decode is passed as a function so that the shared selectPulse can turn column 3
   * back into Storage.
   */
  public fun getEcgPulseWaveform(id: String): Query<EcgPulseV1> =
      selectPulse("EcgPulseV1", "id", id, ecgPulseV1Adapter.storageAdapter::decode, ::EcgPulseV1)

  /**
   * Same SQL shape as getEcgPulseWaveform, but it filters on record_id, so it can return several
   * rows.
   */
  public fun listEcgPulseWaveformsFromRecord(record_id: String): Query<EcgPulseV1> =
      selectPulse("EcgPulseV1", "record_id", record_id, ecgPulseV1Adapter.storageAdapter::decode, ::EcgPulseV1)

  /**
   * The uncompressed pulse rows keep raw data without a Storage column.
   */
  public fun insertEcgPulseUncompressed(EcgPulseV1Uncompressed: EcgPulseV1Uncompressed): QueryResult<Long> =
      insertUncompressed("EcgPulseV1Uncompressed", EcgPulseV1Uncompressed.id, EcgPulseV1Uncompressed.record_id,
      EcgPulseV1Uncompressed.meta, EcgPulseV1Uncompressed.data_)

  /**
   * Appends to data through the CAST shown at addUncompressed.
   */
  public fun addEcgPulseDataUncompressed(blob: ByteArray, uuid: String): QueryResult<Long> =
      addUncompressed("EcgPulseV1Uncompressed", blob, uuid)

  public fun existsEcgPulseUncompressed(id: String): Query<Boolean> = exists("EcgPulseV1Uncompressed", id)

  public fun getEcgPulseUncompressed(id: String): Query<EcgPulseV1Uncompressed> =
      selectUncompressed("EcgPulseV1Uncompressed", "id", id, ::EcgPulseV1Uncompressed)

  public fun listEcgPulseUncompressedWaveformsFromRecord(record_id: String): Query<EcgPulseV1Uncompressed> =
      selectUncompressed("EcgPulseV1Uncompressed", "record_id", record_id, ::EcgPulseV1Uncompressed)

  /**
   * Ordered by rowid.
   */
  public fun listEcgPulseUncompressedIds(): Query<String> = selectIds("EcgPulseV1Uncompressed")

  public fun deleteEcgPulseUncompressed(id: String): QueryResult<Long> =
      deleteUncompressed("EcgPulseV1Uncompressed", id)

  /**
   * Only the single data column is counted on each side.
   */
  public fun totalEcgPulseBlobSize(id: String): Query<Long> = blobSize("EcgPulseV1", "length(data)",
      "EcgPulseV1Uncompressed", id)

  // PPG pulse

  public fun insertPpgPulseWaveform(PpgPulseV1: PpgPulseV1): QueryResult<Long> =
      insertPulse("PpgPulseV1", PpgPulseV1.id, PpgPulseV1.record_id, PpgPulseV1.meta,
      ppgPulseV1Adapter.storageAdapter.encode(PpgPulseV1.storage), PpgPulseV1.data_)

  /**
   * Same helper as the ECG pulse, with the PPG pulse adapter's decode.
   */
  public fun getPpgPulseWaveform(id: String): Query<PpgPulseV1> =
      selectPulse("PpgPulseV1", "id", id, ppgPulseV1Adapter.storageAdapter::decode, ::PpgPulseV1)

  /**
   * Filters on record_id, with no ORDER BY.
   */
  public fun listPpgPulseWaveformsFromRecord(record_id: String): Query<PpgPulseV1> =
      selectPulse("PpgPulseV1", "record_id", record_id, ppgPulseV1Adapter.storageAdapter::decode, ::PpgPulseV1)

  public fun insertPpgPulseWaveformUncompressed(PpgPulseV1Uncompressed: PpgPulseV1Uncompressed): QueryResult<Long> =
      insertUncompressed("PpgPulseV1Uncompressed", PpgPulseV1Uncompressed.id, PpgPulseV1Uncompressed.record_id,
      PpgPulseV1Uncompressed.meta, PpgPulseV1Uncompressed.data_)

  /**
   * Appends in place; an unknown uuid appends nothing.
   */
  public fun addPpgPulseDataUncompressed(blob: ByteArray, uuid: String): QueryResult<Long> =
      addUncompressed("PpgPulseV1Uncompressed", blob, uuid)

  public fun existsPpgPulseUncompressed(id: String): Query<Boolean> = exists("PpgPulseV1Uncompressed", id)

  public fun getPpgPulseUncompressed(id: String): Query<PpgPulseV1Uncompressed> =
      selectUncompressed("PpgPulseV1Uncompressed", "id", id, ::PpgPulseV1Uncompressed)

  public fun listPpgPulseUncompressedWaveformsFromRecord(record_id: String): Query<PpgPulseV1Uncompressed> =
      selectUncompressed("PpgPulseV1Uncompressed", "record_id", record_id, ::PpgPulseV1Uncompressed)

  /**
   * Ordered by rowid.
   */
  public fun listPpgPulseUncompressedIds(): Query<String> = selectIds("PpgPulseV1Uncompressed")

  public fun deletePpgPulseUncompressed(id: String): QueryResult<Long> =
      deleteUncompressed("PpgPulseV1Uncompressed", id)

  /**
   * The sum of both tables under the same id; an absent side adds 0.
   */
  public fun totalPpgPulseBlobSize(id: String): Query<Long> = blobSize("PpgPulseV1", "length(data)",
      "PpgPulseV1Uncompressed", id)

  // NIBP

  public fun insertNibpWaveform(NibpV1: NibpV1): QueryResult<Long> =
      write("INSERT INTO NibpV1 (id, record_id, meta, timestamp, start_deflation_index, storage, data, sampling_rate) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
      8, "NibpV1") {
    // bindRow covers parameters 0 to 2. The timestamp, deflation index, storage, data and
    // sampling_rate follow in column-list order.
    bindRow(NibpV1.id, NibpV1.record_id, NibpV1.meta)
    bindLong(3, NibpV1.timestamp)
    bindLong(4, NibpV1.start_deflation_index)
    // Encoded by the NIBP adapter and decoded by the nibp mapper.
    bindString(5, nibpV1Adapter.storageAdapter.encode(NibpV1.storage))
    bindBytes(6, NibpV1.data_)
    bindDouble(7, NibpV1.sampling_rate)
  }

  public fun getNIBPRecording(id: String): Query<NibpV1> = select("SELECT * FROM NibpV1 WHERE id = ?", id,
      table = "NibpV1", mapper = ::nibp)

  /**
   * Ordered by timestamp, so the earliest measurement comes first.
   */
  public fun listNibpWaveformsFromRecord(record_id: String): Query<NibpV1> =
      select("SELECT * FROM NibpV1 WHERE record_id = ? ORDER BY timestamp", record_id, table = "NibpV1",
      mapper = ::nibp)

  /**
   * Counts only NibpV1, because no uncompressed NIBP table is queried. ifnull turns the NULL sum
   * of no rows into 0, so the !! below holds.
   */
  public fun totalNibpBlobSize(id: String): Query<Long> =
      select("SELECT ifnull(sum(length(data)), 0) FROM NibpV1 WHERE id = ?", id, table = "NibpV1") {
    it.getLong(0)!!
  }

  // Row mappers

  private fun record(cursor: SqlCursor) = Record(cursor.getString(0)!!, cursor.getString(1), cursor.getLong(2),
      cursor.getString(3))

  /**
   * Mappers read columns by position, so they depend on each table's column order as SELECT *
   * returns it. Each !! marks a column expected non-null; a NULL there throws
   * NullPointerException.
   */
  private fun ecg(cursor: SqlCursor) = EcgV1(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2),
      cursor.getLong(3)!!, cursor.getDouble(4)!!, cursor.getLong(5)!!)

  /**
   * temp1 and temp2 are the only blobs read as nullable. The timestamp blob and both Storage
   * columns must be present.
   */
  private fun temp(cursor: SqlCursor) = TempV1(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2),
      tempV1Adapter.timestamp_storageAdapter.decode(cursor.getString(3)!!), cursor.getBytes(4)!!,
      tempV1Adapter.temp_storageAdapter.decode(cursor.getString(5)!!), cursor.getBytes(6), cursor.getBytes(7))

  /**
   * All four capno blobs and both Storage columns are read with !!.
   */
  private fun capno(cursor: SqlCursor) = CapnoV1(cursor.getString(0)!!, cursor.getString(1)!!,
      cursor.getString(2), capnoV1Adapter.timestamp_storageAdapter.decode(cursor.getString(3)!!),
      cursor.getBytes(4)!!, capnoV1Adapter.values_storageAdapter.decode(cursor.getString(5)!!),
      cursor.getBytes(6)!!, cursor.getBytes(7)!!, cursor.getBytes(8)!!)

  /**
   * Both Spo2 blobs and both Storage columns are read with !!; only meta may be null.
   */
  private fun spo2(cursor: SqlCursor) = Spo2V1(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2),
      spo2V1Adapter.timestamp_storageAdapter.decode(cursor.getString(3)!!), cursor.getBytes(4)!!,
      spo2V1Adapter.spo2_storageAdapter.decode(cursor.getString(5)!!), cursor.getBytes(6)!!)

  /**
   * sampling_rate is the last column, index 7, after the data blob.
   */
  private fun nibp(cursor: SqlCursor) = NibpV1(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2),
      cursor.getLong(3)!!, cursor.getLong(4)!!, nibpV1Adapter.storageAdapter.decode(cursor.getString(5)!!),
      cursor.getBytes(6)!!, cursor.getDouble(7)!!)

  // Shared statements of the tables that have the same columns

  private fun SqlPreparedStatement.bindRow(id: String, record_id: String, meta: String?) {
    // Every statement using this helper has id, record_id and meta as its first three parameters,
    // in that order.
    bindString(0, id)
    bindString(1, record_id)
    bindString(2, meta)
  }

  /**
   * table is spliced into the SQL and also names the table to notify, so it must be a known table
   * name.
   */
  private fun insertUncompressed(table: String, id: String, record_id: String, meta: String?,
      data_: ByteArray): QueryResult<Long> =
      write("INSERT INTO $table (id, record_id, meta, data) VALUES (?, ?, ?, ?)", 4, table) {
    bindRow(id, record_id, meta)
    bindBytes(3, data_)
  }

  // `||` yields TEXT, whose length() stops at the first zero byte: keep the column a BLOB
  private fun addUncompressed(table: String, blob: ByteArray, uuid: String): QueryResult<Long> =
      write("UPDATE $table SET data = CAST(data || ? AS BLOB) WHERE id = ?", 2, table) {
    // blob is parameter 0 because it comes first in the SQL text, before the id.
    bindBytes(0, blob)
    bindString(1, uuid)
  }

  /**
   * Returns the number of deleted rows, 0 for an unknown id.
   */
  private fun deleteUncompressed(table: String, id: String): QueryResult<Long> =
      write("DELETE FROM $table WHERE id = ?", 1, table) { bindString(0, id) }

  /**
   * row is the constructor of the row type, such as ::TempV1Uncompressed. column chooses whether
   * to match id or record_id.
   */
  private fun <T : Any> selectUncompressed(table: String, column: String, value: String,
      row: (String, String, String?, ByteArray) -> T): Query<T> =
      select("SELECT * FROM $table WHERE $column = ?", value, table = table) {
    // Columns 0 to 3 are id, record_id, meta and data; only meta may be null.
    row(it.getString(0)!!, it.getString(1)!!, it.getString(2), it.getBytes(3)!!)
  }

  /**
   * EXISTS always yields exactly one row holding 0 or 1, so the !! holds even when no row matches.
   */
  private fun exists(table: String, id: String): Query<Boolean> =
      select("SELECT EXISTS (SELECT 1 FROM $table WHERE id = ?)", id, table = table) { it.getBoolean(0)!! }

  /**
   * Takes no arguments, so the vararg of select is empty and nothing is bound.
   */
  private fun selectIds(table: String): Query<String> = select("SELECT id FROM $table ORDER BY rowid", table = table) {
    it.getString(0)!!
  }

  /**
   * storage arrives already encoded as text, so the caller chooses which adapter to use.
   */
  private fun insertPulse(table: String, id: String, record_id: String, meta: String?, storage: String,
      data_: ByteArray): QueryResult<Long> =
      write("INSERT INTO $table (id, record_id, meta, storage, data) VALUES (?, ?, ?, ?, ?)", 5, table) {
    bindRow(id, record_id, meta)
    bindString(3, storage)
    bindBytes(4, data_)
  }

  /**
   * storage decodes column 3, and row builds the result from the five columns.
   */
  private fun <T : Any> selectPulse(table: String, column: String, value: String, storage: (String) -> Storage,
      row: (String, String, String?, Storage, ByteArray) -> T): Query<T> =
      select("SELECT * FROM $table WHERE $column = ?", value, table = table) {
    row(it.getString(0)!!, it.getString(1)!!, it.getString(2), storage(it.getString(3)!!), it.getBytes(4)!!)
  }

  // Bytes of a waveform, stored compressed or not
  private fun blobSize(table: String, size: String, uncompressed: String, id: String): Query<Long> =
      select("SELECT ifnull((SELECT sum($size) FROM $table WHERE id = ?1), 0) + ifnull((SELECT sum(length(data)) FROM $uncompressed WHERE id = ?1), 0)",
      id, table = table, tables = arrayOf(uncompressed)) { it.getLong(0)!! }

  /**
   * Runs the statement, then notifies listeners of table. If the driver throws, no notification is
   * sent.
   */
  private fun write(sql: String, parameters: Int, table: String,
      binders: SqlPreparedStatement.() -> Unit): QueryResult<Long> {
    // The hash code of the SQL text is the statement identifier. Helpers splice in the table name,
    // so each table's statement gets its own text and its own hash.
    val identifier = sql.hashCode()
    // binders runs on the prepared statement to fill the parameters counted by parameters.
    val result = driver.execute(identifier, sql, parameters, binders)
    // Inside a transaction, TransacterImpl holds the notification until the transaction ends;
    // otherwise listeners on table are told at once.
    notifyQueries(identifier) { emit -> emit(table) }
    return result
  }

  /**
   * arguments are bound in order, so the vararg must follow the ? placeholders. table plus tables
   * are the tables whose changes mark the query stale.
   */
  private fun <T : Any> select(sql: String, vararg arguments: Any, table: String,
      tables: Array<String> = emptyArray(), mapper: (SqlCursor) -> T): Query<T> =
      SelectQuery(arrayOf(table, *tables), sql, arguments, mapper)

  /**
   * Keeps the SQL and its arguments. Nothing runs until execute, and each execute runs the SQL
   * again.
   */
  private inner class SelectQuery<out T : Any>(
    private val tables: Array<String>,
    private val sql: String,
    private val arguments: Array<out Any>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    // Registers on every watched table, so a blobSize query is told of changes to either of its
    // two tables.
    override fun addListener(listener: Query.Listener) {
      driver.addListener(*tables, listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(*tables, listener = listener)
    }

    // Uses the same hash-of-text identifier as write.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(sql.hashCode(), sql, mapper, arguments.size) {
      // Arguments must be Long or String; anything else fails the cast to String with
      // ClassCastException.
      arguments.forEachIndexed { index, argument ->
        when (argument) {
          is Long -> bindLong(index, argument)
          else -> bindString(index, argument as String)
        }
      }
    }

    // Shows the raw SQL, which identifies the query when it is logged.
    override fun toString(): String = "Query.sq:$sql"
  }
}
