package vet.inpulse.signalstore

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.logs.LogSqliteDriver
import java.io.Closeable
import kotlin.random.Random
import kotlin.text.toHexString
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import okio.FileSystem
import okio.Path
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.sqlite.SqlDriverFactory

class SignalStore private constructor(
    private val driver: SqlDriver,
    internal val io: CoroutineDispatcher,
    internal val process: CoroutineDispatcher,
    private val path: Path?,
    private val deleteOnClose: Boolean,
) : Closeable {

    companion object {
        private val logger: LoggerInterface = signalStoreLogModule.getLogger("SignalStore")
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
                        driver = driver,
                        logger = { message -> logger.t { message } }
                    )
                },
            io = io,
            process = process,
            path = folder.resolve(name),
            deleteOnClose = false,
        )

        fun openAsTemp(
            name: String,
            originalFolder: Path? = null,
            io: CoroutineDispatcher = Dispatchers.IO,
            process: CoroutineDispatcher = Dispatchers.Default,
        ): SignalStore {
            val tempName = "${Random.nextBytes(4).toHexString()}-$name"
            val tempPath = FileSystem.SYSTEM_TEMPORARY_DIRECTORY.resolve(tempName)
            if (originalFolder != null) {
                /* seed the temporary store with a copy of the existing one, if present */
                val originalPath = originalFolder.resolve(name)
                if (FileSystem.SYSTEM.exists(originalPath)) {
                    FileSystem.SYSTEM.copy(originalPath, tempPath)
                }
            }
            return SignalStore(
                driver = SqlDriverFactory
                    .forPath(
                        name = tempName,
                        folder = FileSystem.SYSTEM_TEMPORARY_DIRECTORY,
                    ).let { driver ->
                        LogSqliteDriver(
                            driver = driver,
                            logger = { message -> logger.t { message } }
                        )
                    },
                io = io,
                process = process,
                path = tempPath,
                deleteOnClose = true,
            )
        }

        fun defaultFloatStorage(
            numSamples: Int,
        ) = Storage(
            dataType = DataType.Float32,
            processors = listOf(
                Processor.ByteReorder(
                    wordSize = DataType.Float32.wordSizeBytes,
                    elementsCount = numSamples,
                )
            ),
            compression = Compression.Deflate
        )

        fun defaultEcgStorage(
            numSamples: Int,
        ) = defaultFloatStorage(numSamples)

        fun defaultPpgStorage(
            numSamples: Int,
        ) = defaultFloatStorage(numSamples)

        fun defaultTempStorage(
            numSamples: Int,
        ) = defaultFloatStorage(numSamples)

        fun defaultCapnoValuesStorage() = Storage(
            dataType = DataType.Int8,
            processors = null,
            compression = Compression.Deflate
        )

        fun defaultSpo2ValuesStorage() = Storage(
            dataType = DataType.Float32,
            processors = null,
            compression = Compression.Deflate
        )

        fun defaultTimestampStorage() = Storage(
            dataType = DataType.Varint,
            processors = null,
            compression = Compression.Deflate
        )

        fun Uuid.toStoreName() = "${toString()}.inpdat"
    }

}
