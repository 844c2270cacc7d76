package vet.inpulse.signalstorage.signalstore

import app.cash.sqldelight.db.AfterVersion

/**
 * Orders the migration callbacks by the version they run after.
 */
internal class SignalStorageDatabaseImplSchemaClosure : Comparator<AfterVersion> {
  override fun compare(a: AfterVersion, b: AfterVersion): Int = a.afterVersion.compareTo(b.afterVersion)
}
