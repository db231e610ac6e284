package fr.welmevio.connectedpool.fragments.clientsfragment

import fr.welmevio.connectedpool.data_model.models.ConnectedPool

class ItemsIndexedContentType(private val items: List<ConnectedPool>) {
    // The item is read but no content type is assigned
    operator fun invoke(i: Int): Any? {
        // An index outside items still throws here, before null is returned.
        items[i]
        return null
    }
}
