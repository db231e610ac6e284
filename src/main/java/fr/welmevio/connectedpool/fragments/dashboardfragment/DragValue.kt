/*
 * Two-value enum, Start and End, naming the ends of a drag.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment

enum class DragValue { Start, End }
