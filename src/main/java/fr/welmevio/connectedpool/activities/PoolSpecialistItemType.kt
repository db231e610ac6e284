/*
 * Row kinds for the pool specialist list, each with the int used as its RecyclerView view type.
 */
package fr.welmevio.connectedpool.activities

enum class PoolSpecialistItemType(val intValue: Int) {
    Header(0),
    Company(1),
    Contact(2),
    Contact_phone(3),
    Contact_mail(4),
    Contact_address(5),
    Contact_website(6),
    Advice(7),
    Shop(8),
    Message(9);

    companion object {
        /**
         * A linear search over all constants. An int with no matching constant makes first throw
         * NoSuchElementException.
         */
        fun fromIntValue(intValue: Int): PoolSpecialistItemType {
            return PoolSpecialistItemType.values().first {
                it.intValue == intValue
            }
        }
    }
}
