// Stand-in for the inpulse sqlite module (vet.inpulse.sqlite): creates or migrates a schema, tracking its version in PRAGMA user_version.
package vet.inpulse.sqlite

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import vet.inpulse.shared.log.LoggerInterface

suspend fun SqlDriver.migrateDatabase(schema: SqlSchema<QueryResult.Value<Unit>>, logger: LoggerInterface) {
    val oldVersion = executeQuery(null, "PRAGMA user_version", { cursor ->
        QueryResult.Value(if (cursor.next().value) cursor.getLong(0) ?: 0L else 0L)
    }, 0).await()
    if (oldVersion != 0L && oldVersion >= schema.version) {
        logger.d { "Database is at version $oldVersion, nothing to do" }
        return
    }
    val driver = this
    object : TransacterImpl(driver) {}.transaction {
        if (oldVersion == 0L) {
            logger.d { "Creating database at version ${schema.version}" }
            schema.create(driver)
        } else {
            logger.d { "Migrating database from version $oldVersion to ${schema.version}" }
            schema.migrate(driver, oldVersion, schema.version)
        }
        driver.execute(null, "PRAGMA user_version = ${schema.version}", 0)
    }
}
