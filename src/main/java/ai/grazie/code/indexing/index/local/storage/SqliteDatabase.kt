/*
 * Opens one SQLite file per scope, creating five tables and an index on chunks.vector_id, and
 * wraps its single connection so that every read, write and transaction runs while holding this
 * object's monitor. The bind, update and query helpers turn SQL with positional parameters into
 * prepared statements that are closed after use, and query reads all rows into a list before
 * returning. readStoredRepository reads the recorded repository through a separate read-only
 * connection without touching the schema.
 */
package ai.grazie.code.indexing.index.local.storage

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.repository.Repository
import org.sqlite.SQLiteConfig
import java.nio.file.Path
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import kotlin.io.path.isRegularFile

/**
 * The metadata database of one local index scope, used through a single JDBC connection. Calls
 * are serialized on this object, so a scope can be shared between threads.
 */
class SqliteDatabase private constructor(
    val file: Path,
    private val connection: Connection,
) : AutoCloseable {

    /**
     * Runs [block] on the connection in auto-commit mode, for reads and single-statement writes.
     */
    fun <T> withConnection(block: (Connection) -> T): T = synchronized(this) { block(connection) }

    /**
     * Runs [block] in a transaction, which is rolled back when [block] throws.
     */
    fun <T> transaction(block: (Connection) -> T): T = synchronized(this) {
        // Turning auto-commit off starts the transaction that commit or rollback ends.
        connection.autoCommit = false
        try {
            // Commits only when the block returns normally.
            block(connection).also { connection.commit() }
        } catch (e: Throwable) {
            // Any Throwable, cancellation included, undoes the block's writes before being
            // rethrown.
            connection.rollback()
            throw e
        } finally {
            // Restored so later withConnection calls commit each statement on its own.
            connection.autoCommit = true
        }
    }

    override fun close() = synchronized(this) {
        connection.close()
    }

    companion object {
        /**
         * IF NOT EXISTS lets every open rerun the schema on an existing file; the CHECK on
         * scope_info allows only the row with id 1.
         */
        private val SCHEMA = listOf(
            """
            CREATE TABLE IF NOT EXISTS scope_info (
                id INTEGER PRIMARY KEY CHECK (id = 1),
                repository_id TEXT NOT NULL,
                customer_code TEXT NOT NULL,
                descriptor_name TEXT NOT NULL
            )
            """,
            """
            CREATE TABLE IF NOT EXISTS snapshots (
                rev TEXT PRIMARY KEY,
                branches TEXT NOT NULL,
                clusters INTEGER NOT NULL,
                files_count INTEGER NOT NULL,
                files_size_kb INTEGER NOT NULL,
                created_by TEXT NOT NULL,
                created_at INTEGER NOT NULL,
                completed INTEGER NOT NULL,
                permanent INTEGER NOT NULL
            )
            """,
            """
            CREATE TABLE IF NOT EXISTS clusters (
                rev TEXT NOT NULL,
                id TEXT NOT NULL,
                content_hash TEXT NOT NULL,
                files INTEGER NOT NULL,
                bytes INTEGER NOT NULL,
                lines INTEGER NOT NULL,
                created_by TEXT NOT NULL,
                finalized INTEGER NOT NULL,
                PRIMARY KEY (rev, id)
            )
            """,
            """
            CREATE TABLE IF NOT EXISTS vectors (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                hash TEXT NOT NULL UNIQUE
            )
            """,
            """
            CREATE TABLE IF NOT EXISTS chunks (
                rev TEXT NOT NULL,
                cluster_id TEXT NOT NULL,
                path TEXT NOT NULL,
                start_line INTEGER NOT NULL,
                end_line INTEGER NOT NULL,
                type TEXT NOT NULL,
                vector_id INTEGER NOT NULL
            )
            """,
            "CREATE INDEX IF NOT EXISTS chunks_vector_id ON chunks (vector_id)",
        )

        /**
         * Opens the database at [file], creating it and its schema when missing, and records
         * [repository] and [descriptor] unless a repository is already recorded.
         */
        fun open(file: Path, descriptor: IndexDescriptor, repository: Repository): SqliteDatabase {
            val connection = SQLiteConfig().createConnection(url(file))
            try {
                connection.createStatement().use { statement ->
                    SCHEMA.forEach { statement.executeUpdate(it) }
                }
                // With the row fixed at id 1, INSERT OR IGNORE keeps the first repository
                // recorded, and reopening the file with another repository leaves the old values.
                connection.update(
                    "INSERT OR IGNORE INTO scope_info (id, repository_id, customer_code, descriptor_name) VALUES (1, ?, ?, ?)",
                    repository.id, repository.customerCode, descriptor.name,
                )
            } catch (e: Throwable) {
                // Closes the connection when schema setup fails, so it isn't left open.
                connection.close()
                throw e
            }
            return SqliteDatabase(file, connection)
        }

        /**
         * The repository recorded in the database at [file], read without creating or changing
         * anything; null when there is none or it can't be read.
         */
        fun readStoredRepository(file: Path): Repository? {
            // A missing file returns null here, since opening one through the driver would create
            // it.
            if (!file.isRegularFile()) return null
            return try {
                // Read-only, so a file without scope_info fails the query instead of gaining
                // tables; the failure is logged and gives null.
                val config = SQLiteConfig().apply { setReadOnly(true) }
                config.createConnection(url(file)).use { connection ->
                    connection.query("SELECT repository_id, customer_code FROM scope_info WHERE id = 1") {
                        Repository(it.getString(1), it.getString(2))
                    }.singleOrNull()
                }
            } catch (e: Exception) {
                logger.debug(e) { "Can't read the repository stored in $file" }
                null
            }
        }

        private fun url(file: Path): String = "jdbc:sqlite:${file.toAbsolutePath()}"
    }
}

internal fun PreparedStatement.bind(vararg params: Any?): PreparedStatement = apply {
    // JDBC parameters are numbered from 1.
    params.forEachIndexed { i, param -> setObject(i + 1, param) }
}

internal fun Connection.update(sql: String, vararg params: Any?): Int =
    prepareStatement(sql).use { it.bind(*params).executeUpdate() }

/**
 * Rows are read into a list and the ResultSet is closed before returning, so row must not keep the
 * ResultSet it is handed.
 */
internal fun <T> Connection.query(sql: String, vararg params: Any?, row: (ResultSet) -> T): List<T> =
    prepareStatement(sql).use { statement ->
        statement.bind(*params).executeQuery().use { rs ->
            buildList { while (rs.next()) add(row(rs)) }
        }
    }
