// Stand-in for WebRTC's ICE server description.
package to

class p_2(val urls: List<String>, val username: String, val password: String)
