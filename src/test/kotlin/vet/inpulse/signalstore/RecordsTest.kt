/*
 * Checks records in a store file opened in a given folder, including reopening it and changing or
 * clearing the finished value, and checks that a file at schema version 1 is opened through a
 * temporary copy: reads and writes go to the migrated copy, which is deleted on close, while the
 * original keeps its bytes and its version. The sql helper runs raw statements over JDBC against
 * the SQLite file and reports its user_version.
 */
package vet.inpulse.signalstore

import java.nio.file.Files
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import vet.inpulse.core.models.model.RecordMetadata
import vet.inpulse.signalstore.data.PatientData
import vet.inpulse.signalstore.data.RecordItem

class RecordsTest {
    private val fs = FileSystem.SYSTEM
    private val patient = PatientData("Rex", "dog")
    private val meta = RecordMetadata("SN-7", "2.1")

    private fun sql(path: Path, vararg statements: String): Long = DriverManager.getConnection("jdbc:sqlite:$path").use { c ->
        c.createStatement().use { s ->
            statements.forEach { s.executeUpdate(it) }
            s.executeQuery("PRAGMA user_version").use { it.next(); it.getLong(1) }
        }
    }

    @Test
    fun recordsAreKeptInAStoreOpenedInAFolder() = runBlocking {
        val folder = Files.createTempDirectory("records").toOkioPath()
        val a = RecordItem("a", patient, meta, null)
        // b is expected with finished 42 though inserted with 7, because setRecordFinished
        // overwrites the value.
        val b = RecordItem("b", null, null, 42L)
        SignalStore.open("r.inpdat", folder).use { store ->
            store.insertRecord("a", patient, meta)
            store.insertRecord("b", finished = 7L)
            store.setRecordFinished("b", 42L)
            assertEquals(a, store.loadRecord("a"))
            assertEquals(b, store.loadRecord("b"))
            // An id that was never written loads as null.
            assertNull(store.loadRecord("never-written"))
        }
        assertEquals(2L, sql(folder / "r.inpdat")) // the file is in the folder, at schema version 2
        // Reopening the same file must show both records exactly as written before.
        SignalStore.open("r.inpdat", folder).use { store ->
            assertEquals(listOf(a, b), store.listAllRecords().sortedBy { it.id })
            store.setRecordFinished("a", 5L)
            // Passing null clears the finished value.
            store.setRecordFinished("b", null)
            assertEquals(listOf(a.copy(finished = 5L), b.copy(finished = null)), store.listAllRecords().sortedBy { it.id })
        }
        // The folder is removed only after the store has been closed by use.
        fs.deleteRecursively(folder)
    }

    @Test
    fun versionOneFileIsMigratedInATempCopyDeletedOnClose() = runBlocking {
        val folder = Files.createTempDirectory("records-v1").toOkioPath()
        val original = folder / "old.inpdat"
        // row and series are shared column lists, spliced into several version-1 CREATE statements
        // below.
        val row = "(id TEXT PRIMARY KEY, record_id TEXT NOT NULL, meta TEXT"
        val series = ", timestamp_storage TEXT NOT NULL, timestamp BLOB NOT NULL"
        sql(
            original,
            "CREATE TABLE Record (id TEXT PRIMARY KEY, patient TEXT, finished INTEGER)",
            "CREATE TABLE Signal (id INTEGER PRIMARY KEY, name TEXT NOT NULL, data BLOB)",
            "CREATE TABLE EcgV1 $row, timestamp INTEGER NOT NULL, sampling_rate REAL NOT NULL, channels INTEGER NOT NULL)",
            "CREATE TABLE EcgDataV1 (ecg_id TEXT NOT NULL, sequence INTEGER NOT NULL, samples INTEGER NOT NULL, " +
                "storage TEXT NOT NULL, d1 BLOB, d2 BLOB, v1 BLOB, v2 BLOB, v3 BLOB, v4 BLOB, v5 BLOB, v6 BLOB, lead_off BLOB)",
            "CREATE TABLE PpgV1 $row, timestamp INTEGER NOT NULL)",
            "CREATE TABLE PpgDataV1 (ppg_id TEXT NOT NULL, sequence INTEGER NOT NULL, samples INTEGER NOT NULL, " +
                "storage TEXT NOT NULL, red BLOB NOT NULL, ir BLOB NOT NULL)",
            "CREATE TABLE NibpV1 $row, timestamp INTEGER NOT NULL, start_deflation_index INTEGER NOT NULL, " +
                "storage TEXT NOT NULL, data BLOB NOT NULL)",
            "CREATE TABLE TempV1 $row$series, temp_storage TEXT NOT NULL, temp1 BLOB, temp2 BLOB)",
            "CREATE TABLE Spo2V1 $row$series, spo2_storage TEXT NOT NULL, spo2 BLOB NOT NULL)",
            "CREATE TABLE CapnoV1 $row$series, values_storage TEXT NOT NULL, etco2 BLOB NOT NULL, " +
                "ico2 BLOB NOT NULL, resp_rate BLOB NOT NULL)",
            *listOf("EcgPulseV1", "PpgPulseV1").map { "CREATE TABLE $it $row, storage TEXT NOT NULL, data BLOB NOT NULL)" }
                .toTypedArray(),
            *listOf("Temp", "EcgPulse", "PpgPulse", "Spo2", "Capno")
                .map { "CREATE TABLE ${it}V1Uncompressed $row, data BLOB NOT NULL)" }.toTypedArray(),
            "INSERT INTO Record VALUES ('old', '{\"name\":\"Tom\"}', 3)",
            "INSERT INTO PpgV1 VALUES ('p-old', 'old', NULL, 10)",
            "PRAGMA user_version = 1",
        )
        // The original bytes are kept so the end of the test can show that opening never wrote to
        // the file.
        val before = fs.read(original) { readByteString() }

        val store = SignalStore.openAsTemp("old.inpdat", folder)
        // store.path is the working copy; it must differ from the original and exist while the
        // store is open.
        val copy = store.path!!
        store.use {
            assertNotEquals(original, copy)
            assertTrue(fs.exists(copy))
            // The version-1 patient JSON holds only a name, and the record's metadata, which had
            // no column at version 1, loads as null.
            assertEquals(RecordItem("old", PatientData("Tom"), null, 3L), store.loadRecord("old"))
            store.insertRecord("new", patient, meta, 9L)
            assertEquals(RecordItem("new", patient, meta, 9L), store.loadRecord("new"))
            store.createPpgWaveform("p-new", "new", 20, 100f)
            // p-old, written at version 1 without a sampling rate, loads at 250, while p-new keeps
            // its own 100.
            assertEquals(listOf(250f, 100f), store.listPpgWaveformsFromRecord("old").map { it.samplingRate } +
                store.listPpgWaveformsFromRecord("new").map { it.samplingRate })
            // A NIBP row written into the migrated copy must load back its timestamp 30.
            store.insertNibp("new", "n", 300f, 30, 0, floatArrayOf(1f), null)
            assertEquals(30L, store.loadNibp("n")!!.timestamp)
        }
        // Closing deletes the copy; the original keeps its bytes and version 1.
        assertFalse(fs.exists(copy))
        assertEquals(before, fs.read(original) { readByteString() })
        assertEquals(1L, sql(original))
        fs.deleteRecursively(folder)
    }
}
