/*
 * Callback that reports how many frames are still left to send.
 */
package fr.welmevio.connectedpool.com.ble

interface UpdateProgressionListener {
    fun onProgressionReceived(remainingFramesToSend: Int)
}
