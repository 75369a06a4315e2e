// Stand-in for the Supabase Data API (PostgREST) that SupabaseAlertDispatcher posts to; the real
// service can't be had here. It serves HTTPS on 127.0.0.1 with the certificate that
// tools/android-build.sh makes (system property stub.keystore), keeps inserted rows in memory and
// answers duplicates and organization errors the way the app's classifyDataApiStatus reads them.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * Answers inserts like the Data API, but differs in three ways: any method other than POST gets
 * 405, while PostgREST also serves GET, PATCH and DELETE; the body is read as a single JSON
 * object, so the array form of a bulk insert, which PostgREST accepts, is not handled; and a
 * successful insert always gets 201 with an empty body, ignoring a Prefer: return=representation
 * header that would make PostgREST send the row back.
 */
class SupabaseDataApiStub(
    private val apiKey: String,
    private val organizations: Set<String>,
    private val inactiveOrganizations: Set<String> = emptySet(),
    port: Int = 443,
) : AutoCloseable {
    private val tables = mapOf(ALERTS to mutableListOf<JSONObject>(), SHIFT_EVENTS to mutableListOf())
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.createContext("/rest/v1/") { exchange -> exchange.use(::handle) }
        server.start()
    }

    @Synchronized
    fun rows(table: String): List<JSONObject> = tables.getValue(table).toList()

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val table = exchange.requestURI.path.removePrefix("/rest/v1/")
        val (status, error) = when {
            exchange.requestMethod != "POST" -> 405 to null
            exchange.requestHeaders.getFirst("apikey") != apiKey -> 401 to error("PGRST301", "Invalid API key")
            table !in tables -> 404 to error("42P01", "relation \"public.$table\" does not exist")
            else -> insert(table, JSONObject(exchange.requestBody.readBytes().decodeToString()))
        }
        if (error == null) {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        val body = error.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    @Synchronized
    private fun insert(table: String, row: JSONObject): Pair<Int, JSONObject?> {
        val organization = row.optString("organization")
        if (organization in inactiveOrganizations) return 400 to error("P0001", "alertiguard_organization_inactive")
        if (organization !in organizations) return 400 to error("P0001", "alertiguard_organization_unknown")
        val rows = tables.getValue(table)
        if (rows.any { it.optString("event_id") == row.optString("event_id") }) {
            return 409 to duplicate("${table}_pkey")
        }
        if (table == SHIFT_EVENTS && rows.any {
                it.optString("session_id") == row.optString("session_id") &&
                    it.optString("event_type") == row.optString("event_type")
            }
        ) {
            return 409 to duplicate("alertiguard_shift_events_session_id_event_type_key")
        }
        rows += row
        return 201 to null
    }

    private fun duplicate(constraint: String) =
        error("23505", "duplicate key value violates unique constraint \"$constraint\"")

    private fun error(code: String, message: String) = JSONObject().put("code", code).put("message", message)

    private fun sslContext(): SSLContext {
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.keystore")).use { keys.load(it, PASSWORD) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, PASSWORD)
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }

    companion object {
        const val ALERTS = "alertiapp_alerts"
        const val SHIFT_EVENTS = "alertiguard_shift_events"
        private val PASSWORD = "changeit".toCharArray()
    }
}
