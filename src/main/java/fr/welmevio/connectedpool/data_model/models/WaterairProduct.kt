package fr.welmevio.connectedpool.data_model.models

import org.json.JSONObject

/**
 * Product entry read from a JSON object: its name, its code and whether it is sold.
 */
 class  WaterairProduct(jsonObject: JSONObject) {
     /**
      * Name of the product.
      */
     val name: String

     /**
      * String describing a type of pool equipment.
      */
     val code: String

     /**
      * Value of the "sold" flag of the product.
      */
     val sold: Boolean

     /**
      * Absent keys do not throw; each field takes the opt* fallback instead, so sold is false when
      * the key is missing.
      */
     init {
         name = jsonObject.optString("name")
         code = jsonObject.optString("code")
         sold = jsonObject.optBoolean("sold")
     }
 }
