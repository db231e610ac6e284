/*
 * Declares a contract returning a list of Input.SensorType values plus two integer values.
 */
package fr.welmevio.connectedpool.data_model.models

interface SensorSubType {
    fun subSensors(): ArrayList<Input.SensorType>
    fun getType(): Int
    fun getIntValue(): Int
}
