/*
 * A group of rows under an optional title; a null title hides the section header.
 */
package fr.welmevio.connectedpool.activities

class PoolSpecialistSection (
     var title: String? = null,
     var items: Array<PoolSpecialistItem>
)
