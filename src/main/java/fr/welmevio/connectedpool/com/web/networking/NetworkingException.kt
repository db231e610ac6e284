/*
 * Closed set of networking failures. Four singleton cases carry no data, ServerResponseException
 * keeps the server's JSON reply, and ServerAnswering is a class with no fields.
 */
package fr.welmevio.connectedpool.com.web.networking

import org.json.JSONObject

sealed class NetworkingException: Exception() {
    object WrongParamsException: NetworkingException()
    object TokenInvalidException: NetworkingException()
    object RequestException: NetworkingException()
    object ResponseException: NetworkingException()
    class ServerResponseException(val response: JSONObject): NetworkingException()
    class ServerAnswering: NetworkingException()
}
