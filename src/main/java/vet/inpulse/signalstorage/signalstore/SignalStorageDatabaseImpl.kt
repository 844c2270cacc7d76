/*
 * Builds a SQLDelight database object whose transactions and generated queries share one driver,
 * plus a schema that creates or upgrades the tables behind it. The constructor hands the eight
 * column adapters to a single QueryQueries instance. Schema.create builds every table and index at
 * version 2 on an empty database. Schema.migrate moves an existing database from oldVersion to
 * newVersion, running AfterVersion callbacks between steps. Each step goes through
 * migrateInternal, which holds the one real schema change, from version 1 to 2.
 */
package vet.inpulse.signalstorage.signalstore

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import vet.inpulse.signalstorage.SignalStorageDatabase
import vet.inpulse.signalstore.CapnoV1
import vet.inpulse.signalstore.EcgDataV1
import vet.inpulse.signalstore.EcgPulseV1
import vet.inpulse.signalstore.NibpV1
import vet.inpulse.signalstore.PpgDataV1
import vet.inpulse.signalstore.PpgPulseV1
import vet.inpulse.signalstore.QueryQueries
import vet.inpulse.signalstore.Spo2V1
import vet.inpulse.signalstore.TempV1

/**
 * Each adapter is a distinct nested type, so passing one in the wrong slot fails to compile rather
 * than mapping columns wrongly.
 */
internal class SignalStorageDatabaseImpl(
  driver: SqlDriver,
  capnoV1Adapter: CapnoV1.Adapter,
  ecgDataV1Adapter: EcgDataV1.Adapter,
  ecgPulseV1Adapter: EcgPulseV1.Adapter,
  nibpV1Adapter: NibpV1.Adapter,
  ppgDataV1Adapter: PpgDataV1.Adapter,
  ppgPulseV1Adapter: PpgPulseV1.Adapter,
  spo2V1Adapter: Spo2V1.Adapter,
  tempV1Adapter: TempV1.Adapter,
) : TransacterImpl(driver), SignalStorageDatabase {
  /**
   * The adapters go in QueryQueries' parameter order (ecg data, ppg data, temp, capno, spo2, ppg
   * pulse, ecg pulse, nibp), not the alphabetical order of this constructor.
   */
  override val queryQueries: QueryQueries = QueryQueries(driver, ecgDataV1Adapter, ppgDataV1Adapter,
      tempV1Adapter, capnoV1Adapter, spo2V1Adapter, ppgPulseV1Adapter, ecgPulseV1Adapter,
      nibpV1Adapter)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // A database built by create counts as version 2 at once, so create must already contain every
    // column that migrateInternal adds for the step to 2.
    override val version: Long
      get() = 2

    // Tables are created parents first, Record before the tables whose record_fk points at it, and
    // EcgV1 and PpgV1 before their data tables. Each execute passes a null identifier and zero
    // bound parameters, because the DDL text is fixed.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE Record (
          |    id TEXT PRIMARY KEY,
          |    patient TEXT,
          |    finished INTEGER,
          |    metadata TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE Signal (
          |    id INTEGER PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    data BLOB
          |)
          """.trimMargin(), 0)
      // Holds per-recording ECG header data; the waveform samples themselves live in EcgDataV1
      // rows that point back here through ecg_id.
      driver.execute(null, """
          |CREATE TABLE EcgV1 (
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    timestamp INTEGER NOT NULL,
          |    sampling_rate REAL NOT NULL,
          |    channels INTEGER NOT NULL,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      // Rows are chunks of one ECG, ordered by sequence. The table has no primary key, so nothing
      // here rejects two rows with the same ecg_id and sequence. Each lead is a nullable blob,
      // read together with the storage tag.
      driver.execute(null, """
          |CREATE TABLE EcgDataV1 (
          |    ecg_id TEXT NOT NULL,
          |    sequence INTEGER NOT NULL,
          |    samples INTEGER NOT NULL,
          |    storage TEXT NOT NULL,
          |    d1 BLOB,
          |    d2 BLOB,
          |    v1 BLOB,
          |    v2 BLOB,
          |    v3 BLOB,
          |    v4 BLOB,
          |    v5 BLOB,
          |    v6 BLOB,
          |    lead_off BLOB,
          |    CONSTRAINT waveform_fk FOREIGN KEY (ecg_id) REFERENCES EcgV1(id)
          |)
          """.trimMargin(), 0)
      // The 250.0 default is the same one the 1-to-2 migration uses, so fresh and upgraded
      // databases give old rows the same rate.
      driver.execute(null, """
          |CREATE TABLE PpgV1 (
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    timestamp INTEGER NOT NULL,
          |    sampling_rate REAL NOT NULL DEFAULT 250.0,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      // Unlike EcgDataV1, both channel blobs are NOT NULL, so every PPG chunk must carry red and
      // ir data.
      driver.execute(null, """
          |CREATE TABLE PpgDataV1 (
          |    ppg_id TEXT NOT NULL,
          |    sequence INTEGER NOT NULL,
          |    samples INTEGER NOT NULL,
          |    storage TEXT NOT NULL,
          |    red BLOB NOT NULL,
          |    ir BLOB NOT NULL,
          |    CONSTRAINT waveform_fk FOREIGN KEY (ppg_id) REFERENCES PpgV1(id)
          |)
          """.trimMargin(), 0)
      // This table and the other Uncompressed tables keep one data blob and no storage column. The
      // matching V1 table beside each one adds storage text columns next to its blobs.
      driver.execute(null,
          "CREATE TABLE TempV1Uncompressed (\n    id TEXT PRIMARY KEY,\n    record_id TEXT NOT NULL,\n    meta TEXT,\n    data BLOB NOT NULL,\n    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)\n)",
          0)
      // Timestamps and temperatures are separate blobs, each with its own storage tag. temp1 and
      // temp2 may be null, while timestamp may not.
      driver.execute(null, """
          |CREATE TABLE TempV1(
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    timestamp_storage TEXT NOT NULL,
          |    timestamp BLOB NOT NULL,
          |    temp_storage TEXT NOT NULL,
          |    temp1 BLOB,
          |    temp2 BLOB,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          "CREATE TABLE EcgPulseV1Uncompressed(\n    id TEXT PRIMARY KEY,\n    record_id TEXT NOT NULL,\n    meta TEXT,\n    data BLOB NOT NULL,\n    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)\n)",
          0)
      driver.execute(null, """
          |CREATE TABLE EcgPulseV1(
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    storage TEXT NOT NULL,
          |    data BLOB NOT NULL,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE PpgPulseV1Uncompressed(
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    data BLOB NOT NULL,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE PpgPulseV1(
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    storage TEXT NOT NULL,
          |    data BLOB NOT NULL,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE Spo2V1Uncompressed(
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    data BLOB NOT NULL,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      // Follows the same layout as TempV1, but the single spo2 value blob is required.
      driver.execute(null, """
          |CREATE TABLE Spo2V1(
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    timestamp_storage TEXT NOT NULL,
          |    timestamp BLOB NOT NULL,
          |    spo2_storage TEXT NOT NULL,
          |    spo2 BLOB NOT NULL,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE CapnoV1Uncompressed(
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    data BLOB NOT NULL,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      // One values_storage tag covers all three value blobs, etco2, ico2 and resp_rate, while
      // timestamps keep their own tag.
      driver.execute(null, """
          |CREATE TABLE CapnoV1(
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    timestamp_storage TEXT NOT NULL,
          |    timestamp BLOB NOT NULL,
          |    values_storage TEXT NOT NULL,
          |    etco2 BLOB NOT NULL,
          |    ico2 BLOB NOT NULL,
          |    resp_rate BLOB NOT NULL,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      // The 600.0 default matches the ALTER in migrateInternal, so NIBP rows written before
      // version 2 read back at 600 Hz.
      driver.execute(null, """
          |CREATE TABLE NibpV1(
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    timestamp INTEGER NOT NULL,
          |    start_deflation_index INTEGER NOT NULL,
          |    storage TEXT NOT NULL,
          |    data BLOB NOT NULL,
          |    sampling_rate REAL NOT NULL DEFAULT 600.0,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX ecg_data_v1_index ON EcgDataV1 (ecg_id, sequence)", 0)
      driver.execute(null, "CREATE INDEX ppg_data_v1_index ON PpgDataV1 (ppg_id, sequence)", 0)
      return QueryResult.Unit
    }

    // Applies each schema step whose boundary falls between oldVersion and newVersion. Only the
    // 1-to-2 step exists, so a call such as (2, 3) changes nothing.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit>  {
      // The step runs only when the range crosses from version 1 or below to above 1. For example,
      // (1, 2) and (0, 5) run it, but (2, 5) does not.
      if (oldVersion <= 1 && newVersion > 1) {
        // ADD COLUMN with NOT NULL needs the DEFAULT, which also fills every existing row with
        // 250.0 (600.0 for NIBP below).
        driver.execute(null, "ALTER TABLE PpgV1 ADD COLUMN sampling_rate REAL NOT NULL DEFAULT 250.0", 0)
        driver.execute(null, "ALTER TABLE NibpV1 ADD COLUMN sampling_rate REAL NOT NULL DEFAULT 600.0", 0)
        driver.execute(null, "ALTER TABLE Record ADD COLUMN metadata TEXT", 0)
      }
      return QueryResult.Unit
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // lastVersion is the version the database has reached so far; each callback moves it
      // forward.
      var lastVersion = oldVersion
      // Migrate up to each callback's version in order, running the callback right after it
      callbacks
          .filter { oldVersion <= it.afterVersion && it.afterVersion < newVersion }
          .sortedWith(SignalStorageDatabaseImplSchemaClosure())
          .forEach { callback ->
            migrateInternal(driver, lastVersion, callback.afterVersion + 1)

            // At this point the database is at callback.afterVersion + 1. Any data fix-up the
            // callback makes sees that schema, not the final one.
            callback.block(driver)

            // Setting lastVersion here keeps the next migrateInternal call from repeating steps
            // already applied. With old 1, new 2 and a callback after 1, the ALTERs run, then the
            // callback, and lastVersion becomes 2.
            lastVersion = callback.afterVersion + 1L
          }

      // This covers the steps left after the last callback, or all steps when no callback matched.
      // With old 1, new 2 and no callbacks, it calls migrateInternal(1, 2). In the callback
      // example above, 2 < 2 is false, so the check skips it.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}
