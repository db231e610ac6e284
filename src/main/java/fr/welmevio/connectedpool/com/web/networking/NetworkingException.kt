package fr.welmevio.connectedpool.com.web.networking

sealed class NetworkingException: Exception() {
    object WrongParamsException: NetworkingException()
    object TokenInvalidException: NetworkingException()
    object RequestException: NetworkingException()
    object ResponseException: NetworkingException()
}
