/*
 * Kinds of eco indicator, each carrying the string resource id of its display label.
 */
package fr.welmevio.connectedpool.data_model.models

import fr.welmevio.connectedpool.R

import java.io.Serializable

enum class EcoIndicatorType(val labelResId : Int) : Serializable {

    WATER(R.string.water),

    ELECTRICITY(R.string.electricity),

    TREATMENT(R.string.treatment)

}
