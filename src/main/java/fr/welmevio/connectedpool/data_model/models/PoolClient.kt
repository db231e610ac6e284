/*
 * Pairs a pool customer with a connected pool in one value.
 */
package fr.welmevio.connectedpool.data_model.models

data class PoolClient(val poolCustomer: PoolCustomerElement, val connectedPool: ConnectedPool)
