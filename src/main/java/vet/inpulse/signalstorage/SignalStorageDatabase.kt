/*
 * Entry point to the database. The companion's invoke builds a SignalStorageDatabaseImpl from a
 * driver and eight column adapters, and Schema exposes that implementation's schema. Transacter
 * lets calls on queryQueries be grouped into one transaction.
 */
package vet.inpulse.signalstorage

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import vet.inpulse.signalstorage.signalstore.SignalStorageDatabaseImpl
import vet.inpulse.signalstore.CapnoV1
import vet.inpulse.signalstore.EcgDataV1
import vet.inpulse.signalstore.EcgPulseV1
import vet.inpulse.signalstore.NibpV1
import vet.inpulse.signalstore.PpgDataV1
import vet.inpulse.signalstore.PpgPulseV1
import vet.inpulse.signalstore.QueryQueries
import vet.inpulse.signalstore.Spo2V1
import vet.inpulse.signalstore.TempV1

public interface SignalStorageDatabase : Transacter {
  /**
   * Every statement of the store is reached through this object.
   */
  public val queryQueries: QueryQueries

  public companion object {
    /**
     * A getter, so each read delegates to the implementation's Schema.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = SignalStorageDatabaseImpl.Schema

    /**
     * The adapters convert the Storage columns of their tables to and from text.
     */
    public operator fun invoke(
      driver: SqlDriver,
      capnoV1Adapter: CapnoV1.Adapter,
      ecgDataV1Adapter: EcgDataV1.Adapter,
      ecgPulseV1Adapter: EcgPulseV1.Adapter,
      nibpV1Adapter: NibpV1.Adapter,
      ppgDataV1Adapter: PpgDataV1.Adapter,
      ppgPulseV1Adapter: PpgPulseV1.Adapter,
      spo2V1Adapter: Spo2V1.Adapter,
      tempV1Adapter: TempV1.Adapter,
    ): SignalStorageDatabase = SignalStorageDatabaseImpl(driver, capnoV1Adapter, ecgDataV1Adapter,
        ecgPulseV1Adapter, nibpV1Adapter, ppgDataV1Adapter, ppgPulseV1Adapter, spo2V1Adapter, tempV1Adapter)
  }
}
