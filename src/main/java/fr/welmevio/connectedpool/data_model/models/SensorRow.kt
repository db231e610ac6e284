/*
 * Finds where a sensor sits among a device's inputs and returns that position as a pair of
 * indexes. Inputs that report isReset are skipped, so the first index counts only the remaining
 * inputs. On bus-connected devices, the second index is the position of the first sub-sensor with
 * the same type. Otherwise, inputs are matched by identity and the second index is null.
 */
package fr.welmevio.connectedpool.data_model.models

import fr.welmevio.connectedpool.data_model.products.Product

class SensorRow(var device: Product, var sensor: Input) {

    /**
     * Yields (null, null) when the device has no input data or nothing matches.
     */
    val index: Pair<Int?, Int?> get() {

        device.inputsData?.mInputs?.let { allSensors ->

            var list = allSensors.filter {
                it.isReset() == false
            }

            list.forEachIndexed { index, input ->

                if (device.usesBusConnectedSensor()) {

                    val iterator = input.sensors.iterator()
                    var it = 0
                    var mSensor: Int? = -1

                    while (iterator.hasNext()) {
                        val current = iterator.next()

                        // Only the type is compared, so the first non-reset input holding any
                        // sensor of that type wins.
                        if (sensor.type == current.type) {
                            mSensor = it
                            break
                        }

                        it++
                    }

                    // -1 marks no match; null makes the let below fall through to the next input.
                    if (mSensor == -1) {
                        mSensor = null
                    }

                    mSensor?.let { sensorIndex ->
                        return Pair(index, sensorIndex)
                    }

                } else if (input === sensor) {
                    return Pair(index, null)
                }
            }
        }

        return Pair(null, null)
    }
}
