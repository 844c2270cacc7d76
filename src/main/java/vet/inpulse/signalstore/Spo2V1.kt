/*
 * Compressed SpO2 waveform row: timestamps and SpO2 values as blobs, each tagged with its Storage
 * format.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.ColumnAdapter

/**
 * Each blob is paired with the storage column needed to decode it.
 */
public data class Spo2V1(
  public val id: String,
  public val record_id: String,
  public val meta: String?,
  public val timestamp_storage: Storage,
  public val timestamp: ByteArray,
  public val spo2_storage: Storage,
  public val spo2: ByteArray,
) {
  /**
   * Column adapters that map each Storage column to and from its string column.
   */
  public class Adapter(
    public val timestamp_storageAdapter: ColumnAdapter<Storage, String>,
    public val spo2_storageAdapter: ColumnAdapter<Storage, String>,
  )
}
