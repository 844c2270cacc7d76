/*
 * Row of PpgPulseV1, which shares its columns with EcgPulseV1.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.ColumnAdapter

public data class PpgPulseV1(
  public val id: String,
  public val record_id: String,
  public val meta: String?,
  public val storage: Storage,
  public val data_: ByteArray,
) {
  /**
   * Its encode runs before insertPulse; its decode is passed to selectPulse.
   */
  public class Adapter(
    public val storageAdapter: ColumnAdapter<Storage, String>,
  )
}
