package ixtarix

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.websocket.WebSockets

/**
 * A WebSocket installer to use with the HTTP client in
 * [Ixtarix] to install the WebSocket plugin for a given HTTP client.
 */

object WebSocketsInstaller : ((HttpClientConfig<*>) -> Unit) {
  /**
   * The object itself serves as an HttpClientConfig block that installs WebSockets.
   */
  override fun invoke(httpClient: HttpClientConfig<*>) {
    httpClient.install(WebSockets)
  }
}
