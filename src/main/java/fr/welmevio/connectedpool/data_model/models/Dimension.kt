/*
 * Describes the units a Metric can carry: each unit gives a string resource id for its label and
 * another for its compact symbol, and formats a raw double for display. Units of one physical kind
 * share an enum that also implements Metric.Convertible, and each constant overrides the convert
 * extension. A conversion to the same unit returns the receiver itself; any other target builds a
 * new Metric with the scaled value and the target unit. Currency and Dimensionless only format and
 * cannot convert.
 */
package fr.welmevio.connectedpool.data_model.models

import fr.welmevio.connectedpool.R

import java.io.Serializable

interface Dimension : Serializable {

    /**
     * String resource id of the full unit name; symbol is also a string resource id, not a
     * character.
     */
    val labelResId : Int

    val symbol : Int

    fun format(measure : Double) : String

    enum class Temperature(override val labelResId: Int, override val symbol: Int) : Dimension, Metric.Convertible<Temperature> {

        degreeCelsius(R.string.degreeCelsius, R.string.compactCelsiusDegree) {

            // Each when lists every constant of its enum with no else, so adding a unit will not
            // compile until every convert in that enum handles it.
            override fun Metric.convert(to: Temperature) = when (to) {
                degreeCelsius -> this
            }

            // Rounds to one decimal using the default locale, so 12.36 shows as 12.4, or as 12,4
            // under a comma-decimal locale.
            override fun format(measure: Double) = "%.1f".format(measure)

        };
    }

    enum class Distance(override val labelResId: Int, override val symbol: Int) : Dimension, Metric.Convertible<Distance> {

        meter(R.string.meter, R.string.compactMeter) {

            override fun Metric.convert(to: Distance) = when (to) {

                meter -> this

            }

            override fun format(measure: Double) = "%.1f".format(measure)

        };

    }

    enum class Volume(override val labelResId: Int, override val symbol: Int) : Dimension, Metric.Convertible<Volume> {

        cubicMeter(R.string.cubicMeter, R.string.compactCubicMeter) {

            override fun Metric.convert(to: Volume) = when (to) {

                cubicMeter -> this

                // 2 m³ becomes Metric(2000.0, liter); the gallon branch multiplies by 264.172
                // instead, giving 528.344.
                liter -> Metric(this.value.times(1000.0), Volume.liter)

                gallon -> Metric(this.value.times(264.172), Volume.gallon)


            }

            override fun format(measure: Double) = "%.1f".format(measure)

        },

        liter(R.string.liter, R.string.compactLiter) {

            override fun Metric.convert(to: Volume) = when (to) {
                cubicMeter -> Metric(this.value.div(1000.0), Volume.cubicMeter)

                liter -> this

                gallon -> Metric(this.value.times(0.264172), Volume.gallon)

            }

            override fun format(measure: Double) = "%.1f".format(measure)

        },

        gallon(R.string.gallon, R.string.compactGallon) {

            override fun Metric.convert(to: Volume) = when (to) {
                cubicMeter -> Metric(this.value.div(264.172), Volume.cubicMeter)

                // Divides by the factor that the liter-to-gallon branch multiplies by, so 1 gal
                // gives about 3.785 L and a round trip returns the starting value up to
                // floating-point error.
                liter -> Metric(this.value.div(0.264172), Volume.liter)

                gallon -> this

            }

            override fun format(measure: Double) = "%.1f".format(measure)

        }

    }

    enum class Surface(override val labelResId: Int, override val symbol: Int) : Dimension, Metric.Convertible<Surface> {

        squareMeter(R.string.squareMeter, R.string.compactSquareMeter) {

            override fun Metric.convert(to: Surface) = when (to) {

                squareMeter -> this

            }

            override fun format(measure: Double) = "%.1f".format(measure)

        };

    }

    enum class Power(override val labelResId: Int, override val symbol: Int) : Dimension, Metric.Convertible<Power> {

        kiloWattHour(R.string.kiloWattHour, R.string.compactKiloWattHour) {

            override fun Metric.convert(to: Power) = when (to) {

                // 1.5 kWh becomes Metric(1500.0, wattHour).
                wattHour -> Metric(this.value.times(1000.0), Power.wattHour)

                kiloWattHour -> this

            }

            override fun format(measure: Double) = "%.1f".format(measure)

        },

        wattHour(R.string.wattHour, R.string.compactWattHour) {

            override fun Metric.convert(to: Power) = when (to) {

                wattHour -> this

                kiloWattHour -> Metric(this.value.div(1000.0), Power.kiloWattHour)

            }

            override fun format(measure: Double) = "%.1f".format(measure)

        };

    }

    /**
     * Singleton for unitless values; it has no convert because it does not implement
     * Metric.Convertible.
     */
    object Dimensionless : Dimension {
        override val labelResId: Int
            get() = R.string.dimensionless

        override val symbol: Int
            get() = R.string.compactDimensionless

        override fun format(measure: Double) = "%.1f".format(measure)


    }

    enum class Currency(override val labelResId: Int, override val symbol: Int) : Dimension {

        euro(R.string.euro, R.string.compactEuro) {

            override fun format(measure: Double) = "%.1f".format(measure)

        };

    }

}
