package fr.welmevio.connectedpool.activities

import androidx.recyclerview.widget.RecyclerView
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram
import fr.welmevio.connectedpool.data_model.models.PoolTech
import fr.welmevio.connectedpool.data_model.models.PoolTech.ControllerMode
import fr.welmevio.connectedpool.data_model.models.PoolTech.DispenserMode
import fr.welmevio.connectedpool.data_model.models.PoolTech.ElectrolyzerMode
import fr.welmevio.connectedpool.data_model.models.PoolTech.PHMode
import fr.welmevio.connectedpool.data_model.products.Product
import java.util.Locale

class PoolTechOutputActivity : WFBLActivity() {
    private lateinit var pumpProgram: PoolProgram
    private lateinit var poolTechDevice: Product
    private lateinit var pendingPoolTechOutput : PoolTech.Output
    private lateinit var poolTechOutput : PoolTech.Output
    private var input: Input? = null

    // Shows the current setpoint of the output and opens the setpoint editor when tapped
    class SetpointSection(private val activity: PoolTechOutputActivity) : Section() {
        /**
         * Binds the setpoint row. Each field is read from pendingPoolTechOutput first and falls
         * back to poolTechOutput, so an edit that has not been sent yet is shown instead of the
         * device value.
         */
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as SetpointViewHolder
            holder.tvTitle.text = activity.getString(R.string.setpoint)
            // The output type always comes from poolTechOutput, because pending edits change modes
            // and setpoints, never the type.
            if (activity.poolTechOutput.type == PoolTech.IpxOutputType.CONTROLLER) {
                when (activity.pendingPoolTechOutput.controllerMode ?: activity.poolTechOutput.controllerMode) {
                    ControllerMode.AUTO -> {
                        if (activity.input?.type == Input.SensorType.redoxSensor) {
                            // Formatting uses the default locale, so decimal separators follow the
                            // device language. For example, a chlorine setpoint of 1.5 is shown as
                            // "1,5 ppm" under a French locale.
                            holder.tvStatus.text = "%d".format(Locale.getDefault(), activity.pendingPoolTechOutput.orpSetpoint ?: activity.poolTechOutput.orpSetpoint) + " mV"
                        } else if (activity.input?.type == Input.SensorType.chlorine) {
                            holder.tvStatus.text = "%.1f".format(Locale.getDefault(), activity.pendingPoolTechOutput.chlorineSetpoint ?: activity.poolTechOutput.chlorineSetpoint) + " ppm"
                        }
                    }

                    // OFF shows the off label and not a number, even if a setpoint value is
                    // stored.
                    ControllerMode.OFF -> {
                        holder.tvStatus.text = activity.getString(R.string.off)
                    }

                    else -> {
                        holder.tvStatus.text = activity.getString(R.string.waitingForData)
                    }
                }
            } else if (activity.poolTechOutput.type == PoolTech.IpxOutputType.ELECTROLYZER) {
                when (activity.pendingPoolTechOutput.electrolyzerMode ?: activity.poolTechOutput.electrolyzerMode) {
                    ElectrolyzerMode.AUTO -> {
                        if (activity.input?.type == Input.SensorType.redoxSensor) {
                            holder.tvStatus.text = "%d".format(Locale.getDefault(), activity.pendingPoolTechOutput.orpSetpoint ?: activity.poolTechOutput.orpSetpoint) + " mV"
                        } else if (activity.input?.type == Input.SensorType.chlorine) {
                            holder.tvStatus.text = "%.1f".format(Locale.getDefault(), activity.pendingPoolTechOutput.chlorineSetpoint ?: activity.poolTechOutput.chlorineSetpoint) + " ppm"
                        }
                    }

                    ElectrolyzerMode.OFF -> {
                        holder.tvStatus.text = activity.getString(R.string.off)
                    }

                    ElectrolyzerMode.PERCENTAGE -> {
                        // A percentage of 0 is shown as off rather than "0 %".
                        val percentageSetpoint: Int? = activity.pendingPoolTechOutput.percentageSetpoint ?: activity.poolTechOutput.percentageSetpoint
                        percentageSetpoint?.let {
                            if (it > 0) {
                                holder.tvStatus.text = "%d".format(Locale.getDefault(), percentageSetpoint) + " %"
                            } else {
                                holder.tvStatus.text = activity.getString(R.string.off)
                            }
                        }
                    }

                    else -> {
                        holder.tvStatus.text = activity.getString(R.string.waitingForData)
                    }
                }
            } else if (activity.poolTechOutput.type == PoolTech.IpxOutputType.CHLORINEDISPENSER) {
                when (activity.pendingPoolTechOutput.dispenserMode ?: activity.poolTechOutput.dispenserMode) {
                    DispenserMode.AUTO -> {
                        if (activity.input?.type == Input.SensorType.redoxSensor) {
                            holder.tvStatus.text = "%d".format(Locale.getDefault(), activity.pendingPoolTechOutput.orpSetpoint ?: activity.poolTechOutput.orpSetpoint) + " mV"
                        } else if (activity.input?.type == Input.SensorType.chlorine) {
                            holder.tvStatus.text = "%.1f".format(Locale.getDefault(), activity.pendingPoolTechOutput.chlorineSetpoint ?: activity.poolTechOutput.chlorineSetpoint) + " ppm"
                        }
                    }

                    DispenserMode.OFF -> {
                        holder.tvStatus.text = activity.getString(R.string.off)
                    }

                    DispenserMode.MANUAL -> {
                        // MANUAL shows the dosage rate in mL/h and does not depend on the sensor
                        // type.
                        holder.tvStatus.text = "%d".format(Locale.getDefault(), activity.pendingPoolTechOutput.dosageSetpoint ?: activity.poolTechOutput.dosageSetpoint) + " " + "mL/h"
                    }

                    else -> {
                        holder.tvStatus.text = activity.getString(R.string.waitingForData)
                    }
                }
            } else if (activity.poolTechOutput.type == PoolTech.IpxOutputType.PHREGULATOR) {
                // pH is shown without a unit, with one decimal.
                val phSetpoint = activity.pendingPoolTechOutput.pHSetpoint ?: activity.poolTechOutput.pHSetpoint
                if (phSetpoint != null) {
                    holder.tvStatus.text = "%.1f".format(Locale.getDefault(), phSetpoint)
                } else {
                    holder.tvStatus.text = activity.getString(R.string.waitingForData)
                }
            }
            // Tapping opens either the alarm popup or the setpoint editor, never both.
            holder.itemView.setOnClickListener {
                // Active alarms take priority. While any alarm is present, the setpoint cannot be
                // edited from this row.
                if (activity.poolTechOutput.stateAlarms?.isNotEmpty() == true) {
                    activity.deviceAlertPopup()
                } else if (activity.pumpProgram.state != PoolProgram.PoolProgramState.inactive) {
                    if (activity.poolTechOutput.type == PoolTech.IpxOutputType.CONTROLLER) {
                        val newControllerMode = activity.pendingPoolTechOutput.controllerMode ?: activity.poolTechOutput.controllerMode
                        newControllerMode?.let { controllerMode ->
                            if (controllerMode != ControllerMode.OFF) {
                                val min = controllerMode.getMin(activity.input)
                                val max = controllerMode.getMax(activity.input)
                                val regularExpression = controllerMode.getRegularExpression(activity.input)
                                val setpointKey = controllerMode.getSetpointKey(activity.input)
                                // The editor opens only when the mode gives bounds, an input
                                // pattern and a key for the current input. If any of these is
                                // null, the tap is ignored.
                                if (min != null && max != null && regularExpression != null && setpointKey != null) {
                                    // Only an ORP setpoint in AUTO is entered as a whole number of
                                    // mV. Chlorine and other values take decimals.
                                    val isIntSetpoint = controllerMode == ControllerMode.AUTO && activity.input?.type == Input.SensorType.redoxSensor
                                    // Bounds are widened to Double so every output type can share
                                    // one popup signature.
                                    activity.setpointPopup(
                                        isIntSetpoint,
                                        min.toDouble(),
                                        max.toDouble(),
                                        regularExpression,
                                        setpointKey
                                    )
                                }
                            }
                        }
                    } else if (activity.poolTechOutput.type == PoolTech.IpxOutputType.ELECTROLYZER) {
                        val newElectrolyzerMode = activity.pendingPoolTechOutput.electrolyzerMode ?: activity.poolTechOutput.electrolyzerMode
                        newElectrolyzerMode?.let { electrolyzerMode ->
                            if (electrolyzerMode != ElectrolyzerMode.OFF) {
                                val min = electrolyzerMode.getMin(activity.input)
                                val max = electrolyzerMode.getMax(activity.input)
                                // This is a var because AUTO without an input may narrow the
                                // pattern below.
                                var regularExpression = electrolyzerMode.getRegularExpression(activity.input)
                                val setpointKey = electrolyzerMode.getSetpointKey(activity.input)
                                if (min != null && max != null && regularExpression != null && setpointKey != null) {
                                    // PERCENTAGE is always a whole number. AUTO is a whole number
                                    // only for an ORP sensor. Any other mode takes decimals.
                                    val isIntSetpoint = when (electrolyzerMode) {
                                        ElectrolyzerMode.PERCENTAGE -> {
                                            true
                                        }

                                        ElectrolyzerMode.AUTO -> {
                                            activity.input?.type == Input.SensorType.redoxSensor
                                        }

                                        else -> {
                                            false
                                        }
                                    }
                                    // This applies only to AUTO when no input is attached. In that
                                    // case the configuration value read from the device JSON
                                    // decides the pattern.
                                    if (electrolyzerMode == ElectrolyzerMode.AUTO && activity.input == null) {
                                        if (PoolTech.Companion.parseConfigurationCodeBValue(activity.poolTechDevice.ipxData.ipxDataJson) == "3") {
                                            // The value must end in 0 or 5, so only multiples of 5
                                            // are accepted. For example, "650" passes and "652" is
                                            // rejected.
                                            regularExpression = "^[0-9]*[05]$"
                                        }
                                    }
                                    activity.setpointPopup(
                                        isIntSetpoint,
                                        min.toDouble(),
                                        max.toDouble(),
                                        regularExpression,
                                        setpointKey
                                    )
                                }
                            }
                        }
                    } else if (activity.poolTechOutput.type == PoolTech.IpxOutputType.CHLORINEDISPENSER) {
                        val newDispenserMode = activity.pendingPoolTechOutput.dispenserMode ?: activity.poolTechOutput.dispenserMode
                        newDispenserMode?.let { dispenserMode ->
                            if (dispenserMode != DispenserMode.OFF) {
                                val min = dispenserMode.getMin(activity.input)
                                val max = dispenserMode.getMax(activity.input)
                                val regularExpression = dispenserMode.getRegularExpression(activity.input)
                                val setpointKey = dispenserMode.getSetpointKey(activity.input)
                                if (min != null && max != null && regularExpression != null && setpointKey != null) {
                                    // MANUAL dosage is a whole number of mL/h. AUTO follows the
                                    // same ORP rule as the other outputs.
                                    val isIntSetpoint = when (dispenserMode) {
                                        DispenserMode.MANUAL -> {
                                            true
                                        }

                                        DispenserMode.AUTO -> {
                                            activity.input?.type == Input.SensorType.redoxSensor
                                        }

                                        else -> {
                                            false
                                        }
                                    }
                                    activity.setpointPopup(
                                        isIntSetpoint,
                                        min.toDouble(),
                                        max.toDouble(),
                                        regularExpression,
                                        setpointKey
                                    )
                                }
                            }
                        }
                    } else if (activity.poolTechOutput.type == PoolTech.IpxOutputType.PHREGULATOR) {
                        val newPHMode = activity.pendingPoolTechOutput.pHMode ?: activity.poolTechOutput.pHMode
                        newPHMode?.let { phMode ->
                            if (phMode != PHMode.OFF) {
                                // The pH mode bounds and pattern do not depend on the input,
                                // unlike the other output types.
                                val min = phMode.getMin()
                                val max = phMode.getMax()
                                val regularExpression = phMode.getRegularExpression()
                                val setpointKey = phMode.getSetpointKey()
                                if (min != null && max != null && regularExpression != null && setpointKey != null) {
                                    // A pH setpoint is always entered with decimals.
                                    val isIntSetpoint = false
                                    activity.setpointPopup(
                                        isIntSetpoint,
                                        min.toDouble(),
                                        max.toDouble(),
                                        regularExpression,
                                        setpointKey
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

    }
}
