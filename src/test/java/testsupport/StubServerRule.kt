package testsupport

import org.junit.rules.ExternalResource
import stubserver.StubServer

/**
 * Runs the stand-in servers for one test class and points the library's beacon.server.url
 * setting at them.
 */
class StubServerRule : ExternalResource() {
    val server = StubServer()
    lateinit var url: String

    override fun before() = StubServer.setServerUrl(server.start().also { url = it })

    override fun after() {
        server.shutdown()
        StubServer.setServerUrl(null)
    }
}
