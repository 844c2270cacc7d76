// Stand-in for the inpulse sqlite module (vet.inpulse.sqlite): opens a JDBC SQLite driver for a database file in a folder.
package vet.inpulse.sqlite

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import okio.FileSystem
import okio.Path

object SqlDriverFactory {
    fun forPath(name: String, folder: Path): SqlDriver {
        FileSystem.SYSTEM.createDirectories(folder)
        return JdbcSqliteDriver("jdbc:sqlite:" + folder.resolve(name))
    }
}
