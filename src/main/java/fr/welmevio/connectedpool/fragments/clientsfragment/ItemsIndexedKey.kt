/*
 * Adapts a key function that takes an index and a pool into a key lookup by index alone over
 * items.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment

import fr.welmevio.connectedpool.data_model.models.ConnectedPool

class ItemsIndexedKey(
    private val key: (Int, ConnectedPool) -> Any,
    private val items: List<ConnectedPool>
) {
    operator fun invoke(i: Int): Any = key.invoke(i, items[i])
}
