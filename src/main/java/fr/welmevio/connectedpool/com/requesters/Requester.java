/*
 * Base class for objects that exchange commands with one product, holding the shared state a
 * command sequence runs on. A numeric phase code records which sequence is in progress. Two queues
 * hold pending byte-array requests and URL request runnables. When a sequence fails, either
 * notifyError variant captures the current phase, marks the product offline, resets the phase to
 * none, drops both queues and posts an ERROR_COM ProductEvent on the default EventBus. Listeners
 * can then tell which phase broke. The other fields keep command parameters between calls.
 */
package fr.welmevio.connectedpool.com.requesters;

import android.os.Bundle;

import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Managing local and distant communication using the defined protocol from CommunicationProtocol
 * All Classes that communicates with the station should extend this super class.
 */
abstract public class Requester implements CommunicationProtocol {
    /**
     * Phase codes are distinct but neither contiguous nor declared in numeric order; for example,
     * PHASE_WIFI_STATE is 52 while PHASE_WIFI_CONFIG is 23. A new phase must therefore take an
     * unused value, which is what error bundles carry under the "phase" key.
     */
    public static final int PHASE_NONE = 0;
    public static final int PHASE_READ = 1;
    public static final int PHASE_ID = 2;
    public static final int PHASE_STATUS = 3;
    public static final int PHASE_CONFIG = 4;
    public static final int PHASE_RESET_STATION = 5;
    public static final int PHASE_KEY = 6;
    public static final int PHASE_NAME = 7;
    public static final int PHASE_MANUAL = 8;
    public static final int PHASE_MODE = 11;
    public static final int PHASE_READ_KEY = 13;
    public static final int PHASE_CANCEL = 17;
    public static final int PHASE_ASSOCIATE = 19;
    public static final int PHASE_DISSOCIATE = 20;
    public static final int PHASE_ID_INSTALL = 21;
    public static final int PHASE_EXIT_INSTALL = 22;
    public static final int PHASE_WIFI_STATE = 52;
    public static final int PHASE_WIFI_CONFIG = 23;
    public static final int PHASE_GET_HOTSPOTS = 24;
    public static final int PHASE_TEST = 25;
    public static final int PHASE_WRITE_NETWORK_CONFIG = 33;
    public static final int PHASE_SETUP_READ = 31;
    public static final int PHASE_LORAWAN_CONFIG = 38;

    public static final int PHASE_MAINTENANCE_READ = 45;
    public static final int PHASE_MAINTENANCE = 39;

    public static final int PHASE_CALIBRATION = 30;

    public static final int PHASE_INTERNET = 14;
    /**
     * Current phase, read through getPhase and set back to PHASE_NONE by both notifyError methods.
     */
    protected int mPhase = PHASE_NONE;

    /**
     * Pending raw requests, replaced by a new empty list on error.
     */
    protected ArrayList<byte[]> mRequests = new ArrayList<>();
    ArrayList<Runnable> mURLRequests = new ArrayList<>();



    public Product product;

    /**
     * The way we want the product will communicate
     */
    public enum RequesterType {
        local,
        remote
    }

    public Requester(Product product) {
        this.product = product;
    }

    int mNewCmdManual = 0;

    public void setNewCmdManual(int NewCmdManual) {
        mNewCmdManual = NewCmdManual;
    }

    public int getPhase() {
        return mPhase;
    }

    /**
     * Posts an error on EventBus, sets the product offline and clears the pending requests
     **/
    public void notifyError() {

        // The bundle is filled before mPhase is reset, so listeners receive the phase that was
        // running when the error happened rather than PHASE_NONE.
        Bundle bundle = new Bundle();
        bundle.putInt("phase",mPhase);
        product.communicationData.setOffLine();
        mPhase = PHASE_NONE;
        initRequests();
        EventBus.getDefault().post(new ProductEvent(product,ProductEvent.ERROR_COM,bundle));

    }

    /**
     * Works like notifyError() but also copies each key of the JSON object into the bundle as a
     * string, and optString turns non-string values into text. For {"code":3} the bundle holds the
     * phase plus code="3".
     */
    public void notifyError(JSONObject errorsJSONObject) {
        Bundle bundle = new Bundle();
        bundle.putInt("phase",mPhase);
        Iterator key = errorsJSONObject.keys();

        while(key.hasNext()) {
            String s = (String) key.next();
            bundle.putString(s,errorsJSONObject.optString(s));
        }

        product.communicationData.setOffLine();
        mPhase = PHASE_NONE;
        initRequests();
        EventBus.getDefault().post(new ProductEvent(product,ProductEvent.ERROR_COM,bundle));
    }

    /**
     * Assigns fresh lists instead of clearing the old ones, so code still holding a previous list
     * keeps its items.
     */
    private void initRequests() {
        mRequests = new ArrayList<>();
        mURLRequests = new ArrayList<>();
    }

    Hotspot mHotspot;

    String mPassword;
    String mNewName;

    int mNewCode;

    public static final int PHASE_CONSUMPTION_READ = 46;

    public static final int PHASE_WRITE_EXTERNAL_SENSOR_CALIBRATION = 53;

    public static final int PHASE_FREQUENCY_READ = 47;

    public static final int PHASE_ACK_INPUTS_ALERTS = 28;
    public static final int PHASE_CELLULAR_CONFIG = 29;


    public static final int PHASE_FACTORY_RESET = 44;

    public static final int PHASE_READ_NETWORK_CONFIG = 32;


    public static final int PHASE_ERASE_CALIBRATION = 43;

    public static final int PHASE_GET_IPX_INVENTORY = 41;
    public static final int PHASE_POST_IPX_INVENTORY = 40;
    public static final int PHASE_DISSOCIATE_IPX = 42;

    public static final int PHASE_REBOOT = 51;
    public static final int PHASE_INVENTORY = 15;
    public static final int PHASE_BUS_SCAN = 49;

    public static final int PHASE_READ_SENSOR = 26;

    public static final int PHASE_RESET_SENSOR_DATA = 27;
    public static final int PHASE_FIX_NUMBER_OF_INPUTS_OF_BPC2 = 50;


    public static final int PHASE_DETECT = 16;

    String parentSerialNumber;
    int indexIpxModule;
    int ipxTypeModule;
    String ipxNameModule;

    int mCurrentInput = 0;

    GeneralData mInternetParams;
    boolean mInternetChange = false;

    boolean mBlacklistOperation = false;
    CommandeAssociation mCommandeAssociationDissociation;

    /**
     * Does nothing here; a subclass can override it.
     */
    public void bluetoothKeyHasBeenHandled() {
    }

    public static final int PHASE_SENSOR_PRE_FEED = 34;
    public static final int PHASE_READ_SENSORS = 35;
    public static final int PHASE_MAINTENANCE_SWITCH_OUTPUT_STATE = 48;

    public static final int PHASE_SETUP_WRITE = 36;
    public static final int PHASE_SECONDARY_POWER_SOURCE_CONFIG = 54;
    public static final int PHASE_POWER_SOURCE_TYPE = 37;
    public static final int PHASE_DETECTSTATE = 18;

    boolean mIsMisting;


}
