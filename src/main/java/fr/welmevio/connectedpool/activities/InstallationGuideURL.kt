/*
 * Declares a contract for reading and writing two nullable URL strings, an installation guide link
 * and a support link.
 */
package fr.welmevio.connectedpool.activities

interface InstallationGuideURL {
    /////////////////////////////////////////// Public interface //////////////////////////////////////////
    fun getInstallationGuideURL(): String?
    fun setInstallationGuideURL(value: String?)

    /**
     * Paired getter and setter, both nullable.
     */
    fun getPolyConnectSupportURL(): String?
    fun setPolyConnectSupportURL(value: String?)
}
