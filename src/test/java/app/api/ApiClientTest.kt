/*
 * Tests ApiClient against a real HttpServer on a loopback port that the OS chooses. Its single
 * handler records the method, path, Authorization, x-api-key, Content-Type and body of the latest
 * request, and always replies 200 with a fixed JSON body. exchange turns the asynchronous Callback
 * into a blocking call with a latch, so assertions run after the reply or the failure. A new
 * server is created before each test and stopped after it.
 */
package app.api

import com.sun.net.httpserver.HttpServer
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The requests ApiClient sends: method, headers and body, as a server receives them. */
class ApiClientTest {
    /**
     * One request as the server saw it; a header field is null when that header was not sent, and
     * the no-authorization tests rely on this.
     */
    class Received(val method: String, val path: String, val authorization: String?, val apiKey: String?,
                   val contentType: String?, val body: String)

    private lateinit var server: HttpServer
    private var received: Received? = null
    private lateinit var url: String

    @Before
    fun start() {
        // Port 0 lets the OS pick a free port, which is read back into url.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Runs on the server's thread; received is recorded before the response is written.
        server.createContext("/") { ex ->
            received = Received(ex.requestMethod, ex.requestURI.path, ex.requestHeaders.getFirst("Authorization"),
                ex.requestHeaders.getFirst("x-api-key"), ex.requestHeaders.getFirst("Content-Type"),
                ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val reply = """{"code":"0000"}""".toByteArray()
            ex.sendResponseHeaders(200, reply.size.toLong())
            ex.responseBody.write(reply)
            ex.close()
        }
        server.start()
        // Any path reaches the root context; this one is what the POST test asserts.
        url = "http://127.0.0.1:${server.address.port}/promote/common/login"
    }

    @After
    fun stop() = server.stop(0)

    /** Runs [send] with a Callback and waits for the reply; returns the reply body. */
    private fun exchange(send: (Callback) -> Unit): String {
        // Released on either success or failure; after a failure, reply stays empty.
        val done = CountDownLatch(1)
        var reply = ""
        send(object : Callback {
            override fun onFailure(call: Call, e: IOException) = done.countDown()
            override fun onResponse(call: Call, response: Response) {
                reply = response.body!!.string()
                done.countDown()
            }
        })
        // Waits at most 10 seconds. await's result is not checked, so a timeout returns the empty
        // reply.
        done.await(10, TimeUnit.SECONDS)
        return reply
    }

    @Test
    fun postSendsJsonBodyAndAuthorization() {
        val reply = exchange { ApiClient.post(url, "Bearer abc", """{"username":"u"}""", it) }
        val r = received!!
        assertEquals("""{"code":"0000"}""", reply)
        assertEquals("POST", r.method)
        assertEquals("/promote/common/login", r.path)
        assertEquals("Bearer abc", r.authorization)
        // OkHttp sends the media type exactly as given to toMediaType, so the full string with the
        // charset is expected.
        assertEquals("application/json; charset=utf-8", r.contentType)
        assertEquals("""{"username":"u"}""", r.body)
    }

    @Test
    fun postWithoutAuthorizationSendsNoHeader() {
        // A blank authorization must leave out the header entirely, not send it empty.
        exchange { ApiClient.post(url, "", "", it) }
        val r = received!!
        assertEquals("POST", r.method)
        assertNull(r.authorization)
        assertEquals("", r.body)
    }

    @Test
    fun postWithHeadersSendsApiKey() {
        // The x-api-key header is sent while the blank authorization adds nothing.
        exchange { ApiClient.postWithHeaders(url, "YOUR_API_KEY", "", """{"phone":"0912345678"}""", it) }
        val r = received!!
        assertEquals("POST", r.method)
        assertEquals("YOUR_API_KEY", r.apiKey)
        assertNull(r.authorization)
        assertEquals("application/json; charset=utf-8", r.contentType)
        assertEquals("""{"phone":"0912345678"}""", r.body)
    }

    @Test
    fun getAuthorizedSendsGetWithAuthorization() {
        // getAuthorized delegates to get, so it sends the same GET with the header.
        exchange { ApiClient.getAuthorized(url, "Bearer xyz", it) }
        val r = received!!
        assertEquals("GET", r.method)
        assertEquals("Bearer xyz", r.authorization)
        // A GET carries no body, which the server reads as an empty string.
        assertEquals("", r.body)
    }

    @Test
    fun getWithoutAuthorization() {
        exchange { ApiClient.get(url, "", it) }
        val r = received!!
        assertEquals("GET", r.method)
        assertNull(r.authorization)
    }
}
