package fr.welmevio.connectedpool.com.web.networking

import fr.welmevio.connectedpool.com.http.HTTP_BaseLink
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import java.util.ArrayList

/**
 * ArrayList.clone is shallow, so flags set on each cloned entry change the same Product objects
 * that DataManager holds. On every path the continuation is resumed with success, exactly once, at
 * the end.
 */
internal class DeviceListSynchronisationRunnable(private val continuation: Continuation<Result<Unit>>) : Runnable
{
    /**
     * run()
     * Main method that executes the device list synchronisation.
     */
    override fun run()
    {
        //Clones the device list
        val deviceListClone = DataManager.getInstance().devicesList.clone() as ArrayList<Product>

        //Checks all the devices and update their web/online status
        for (device in deviceListClone)
        {
            // If the server list is null, every device gets its web-server flag cleared.
            val serverList: ArrayList<String>? = HTTP_BaseLink.getInstance().listeIDsServeur
            if (serverList != null)
            {
                // -1 means no server ID equals this serial number. Any index of 0 or more is a
                // match, and the loop stops at the first match.
                var iMatch = -1

                for (index in serverList.indices)
                {
                    val idWeb = serverList[index]

                    if (device.manufacturerData.sn == idWeb)
                    {
                        iMatch = index
                        break
                    }
                }

                if (iMatch >= 0)
                {
                    //Device is listed by the server: mark it online
                    device.communicationData.setByWebSrv(true)
                    // This pass only sets devices online. A device missing from the server list
                    // keeps whatever online state it had.
                    device.communicationData.setOnline()
                }
                else
                {
                    //Found offline devices and update their status
                    device.communicationData.setByWebSrv(false)
                }
            }
            else
            {
                //Found offline devices and update their status
                device.communicationData.setByWebSrv(false)
            }
        }
        // This runs after the first pass, so radio products copy their parent's web-server flag as
        // it was just updated.
        for (device in deviceListClone)
        {
            //Check all the cloned devices list to check their type and update the data they are storing
            if (device.isRadioProduct)
            {
                //Looks up the parent of this device
                val parentDevice: Product? = DataManager.getInstance().getDevice(device.generalData.parentSN)

                //Syncs the parent device data
                if (parentDevice != null)
                {
                    device.manufacturerData.setIDWeb(parentDevice.manufacturerData.getIDWeb())
                    device.communicationData.setByNet(parentDevice.communicationData.isByNet)
                    device.communicationData.setByWebSrv(parentDevice.communicationData.isByWebSrv)
                    // An online parent makes the child online. An offline parent leaves the
                    // child's online state unchanged.
                    if (parentDevice.communicationData.isOnline)
                    {
                        device.communicationData.setOnline()
                    }
                }
            }
            else if (device.isIpxProduct)
            {
                //Looks up the parent of this device by its platform identifier
                val parentDevice: Product? = DataManager.getInstance().getDeviceWithPlatformId(device.ipxData.parentIpxIdentifier)

                //Syncs the parent device IPX modules data
                if (parentDevice != null)
                {
                    // The IPX module's serial number is added to its parent, and the parent is
                    // saved immediately.
                    parentDevice.ipxData.addIpxModule(device.manufacturerData.sn)
                    DataManager.getInstance().saveProduct(parentDevice)
                }
            }
            else if (device.isPoolProgrammingProduct)
            {
                //Iterate over a copy so modules can be removed from the original collection
                val ipxModulesClone: ArrayList<String> = ArrayList<String>(device.ipxData.ipxModules)

                //Proceed to the IPX modules cleaning
                for (moduleSn in ipxModulesClone)
                {
                    val module: Product? = DataManager.getInstance().getDeviceWithPlatformId(moduleSn)
                    if (module != null)
                    {
                        // A module stays in the list only if it still exists and points back to
                        // this device's idIJC. A missing module is removed.
                        if (module.ipxData.parentIpxIdentifier == device.manufacturerData.idIJC)
                        {
                            continue
                        }
                    }
                    device.ipxData.ipxModules.remove(moduleSn)
                }

                //Saves the changes
                DataManager.getInstance().saveProduct(device)
            }
        }
        //Clears all servers lists no longer used
        HTTP_BaseLink.getInstance().clearAllLists()
        // Resumed only after the server lists are cleared, so callers never see the old lists.
        continuation.resume(Result.success(Unit))
    }
}
