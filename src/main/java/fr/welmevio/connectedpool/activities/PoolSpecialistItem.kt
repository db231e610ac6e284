/*
 * One list row: its type, optional icon resource, text and a type-specific payload.
 */
package fr.welmevio.connectedpool.activities

class PoolSpecialistItem (
     var type: PoolSpecialistItemType,
     var icon: Int?,
     var text: String?,
     var data: Any? = null
)
