package fr.welmevio.connectedpool.com.web.networking

import fr.welmevio.connectedpool.data_model.products.Product
import java.util.ArrayList
import java.util.concurrent.CountDownLatch

/**
 * Handles one product, found by serial number in ijcProducts. Only the match path counts the latch
 * down here; the other path passes the latch on.
 */
internal class ProductSynchronisationRunnable(
    private val ijcProducts: ArrayList<Product>,
    private val product: Product,
    private val doneSignal: CountDownLatch
) : Runnable
{
    override fun run()
    {
        //Check if the IJC product already exists
        val ijcProduct = ijcProducts.find { it.manufacturerData.sn == product.manufacturerData.sn }

        if(ijcProduct != null)
        {
            //Remove the product if it has an IJC identifier
            if(product.manufacturerData.idIJC.isNotEmpty())
            {
                // Removal applies only to a matched product with a non-empty idIJC. The latch is
                // counted down either way.
                NetworkingModule.removeProduct(product, false, null)
            }

            doneSignal.countDown()
        }
        else
        {
            //Fetch the module programs, the latch is released by the program request
            NetworkingProgram.getModulePrograms(product, doneSignal)
        }
    }
}
