/*
 * Shows a garden's lighting outputs and sensor readings as two sections of a grid RecyclerView,
 * and turns taps into manual lighting commands, program-settings screens or sensor-history
 * screens. onActivityCreated wires the adapter, the grid, pull-to-refresh and the send button.
 * onResume redraws cached data and then calls onClickRefresh, which asks connectedGarden for a
 * batch status. The answer comes back as a ProductEvent on the main thread. There updateUI
 * rebuilds the lightingPrograms and sensors lists that both sections read by position, and the
 * status-detect runnable is re-armed. The inherited device field is shared by every click handler,
 * and each handler sets it from DataManager before acting.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.LightingProgramActivity;
import fr.welmevio.connectedpool.activities.SensorHistoryActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends WFBLFragment, which supplies mActivity, connectedGarden, connectedPool, device,
 * isResumed and the status-detect handler used throughout. A single shared object is handed out by
 * getInstance.
 */
public class ConnectedGardenLightingDevicesFragment extends WFBLFragment
{
    //region Fields

    private static ConnectedGardenLightingDevicesFragment instance = null;
    /**
     * Main-looper handler used only to debounce Bluetooth scan events into one delayed updateUI
     * call.
     */
    private Handler    UIRefreshHandler;
    /**
     * Clears delayedRefresh and then redraws; posted by onBluetoothEvent at most once per pending
     * window.
     */
    private Runnable   UIRefreshRunnable;
    /**
     * True from the first scan event until UIRefreshRunnable runs, so further scans in that second
     * do not post another refresh.
     */
    private boolean    delayedRefresh = false;
    /**
     * Relay lines shown in the commands section, refilled from scratch on every updateUI; row
     * position equals list index.
     */
    private ArrayList<RelayLine> lightingPrograms;
    /**
     * Inputs or bus sub-sensors shown in the sensors section, refilled on every updateUI;
     * handleSensorClick finds them again by reference, so they must be the very objects held by
     * the products.
     */
    private ArrayList<Input> sensors;
    private RecyclerView             recyclerView;
    /**
     * Sectioned adapter whose two sections read lightingPrograms and sensors through the fragment
     * reference.
     */
    private LightingDevicesAdapter   recyclerViewAdapter;
    /**
     * The fragment's own send button; hidden when hosted in GardenMainActivity or outside garden
     * mode, where the activity's button is used instead.
     */
    public FloatingActionButton fab;
    /**
     * Empty-state placeholder shown by updateUI when the active mode's lighting product list is
     * empty; its button starts the add-product flow.
     */
    public  LinearLayout holder;
    protected Button holderButton;
    protected ImageView holderPicto;
    protected TextView holderTextView;
    private   View appBarBackground;
    protected SwipeRefreshLayout swipeLayout;
    /**
     * Entries of the popup menu currently open; each entry's position in this list is used as its
     * menu item id, so the click listener can map an id straight back to an entry.
     */
    private   ArrayList<MenuItem> contextMenuItems = new ArrayList<>();

    //endregion

    //region Lifecycle

    public static ConnectedGardenLightingDevicesFragment getInstance()
    {
        // Created on the first call; later calls return the same object until clearInstance drops
        // it.
        if( instance == null )
            instance = new ConnectedGardenLightingDevicesFragment();

        return instance;
    }

    public static void clearInstance()
    {
        // Drops the shared reference so the next getInstance builds a fresh fragment; the current
        // fragment itself is untouched.
        if( instance != null )
            instance = null;
    }

    //endregion

    //region Lifecycle_Fragment

    @Override
    public View onCreateView( LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState )
    {
        // Inflated with attachToRoot false, since the fragment manager attaches the returned view
        // to the container itself.
        View rootView = inflater.inflate( R.layout.connected_garden_lighting_devices_fragment, container, false );
        recyclerView = rootView.findViewById( R.id.recyclerView );
        swipeLayout    = rootView.findViewById( R.id.swipe_container );
        appBarBackground = rootView.findViewById( R.id.appBarBackground );
        holder = rootView.findViewById( R.id.holder );
        holderButton = rootView.findViewById( R.id.holder_button );
        holderPicto = rootView.findViewById( R.id.holder_imageView );
        holderTextView = rootView.findViewById( R.id.holder_textView );
        fab = rootView.findViewById( R.id.FAB );

        return rootView;
    }

    /**
     * Runs after the views from onCreateView exist and mActivity is available, so all wiring that
     * needs both happens here.
     */
    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );

        // Both lists must exist before the adapter, because its sections size themselves from them
        // through the fragment.
        lightingPrograms = new ArrayList<>();
        sensors = new ArrayList<>();

        recyclerViewAdapter = new LightingDevicesAdapter( this );
        recyclerView.setAdapter( recyclerViewAdapter );
        // The grid manager built below takes the place of this linear one before the first layout.
        recyclerView.setLayoutManager( new LinearLayoutManager( mActivity ) );

        // Inside GardenMainActivity the background is hidden. Otherwise it is made taller by the
        // status bar height, for example 200 px plus a 63 px bar gives 263 px, so it reaches under
        // a translucent status bar.
        if( mActivity instanceof GardenMainActivity )
            appBarBackground.setVisibility( View.GONE );
        else
        {
            //resize app bar background
            ViewGroup.LayoutParams layoutParams = appBarBackground.getLayoutParams();
            layoutParams.height = layoutParams.height + Utilitaires.getStatusBarHeight( mActivity );
            appBarBackground.setLayoutParams(layoutParams);
        }

        //grid layout
        final GridLayoutManager layoutManager = new GridLayoutManager( mActivity, Utilitaires.calculateNoOfColumns( mActivity ) )
        {
            // The grid scrolls only vertically; horizontal scrolling is refused.
            @Override
            public boolean canScrollHorizontally()
            {
                return false;
            }
        };
        // Header and footer view types get the whole row. Every item gets one cell. With 3
        // columns, a header spans 3 and items sit three to a row.
        layoutManager.setSpanSizeLookup( new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize( int position )
            {
                switch( recyclerViewAdapter.getSectionItemViewType(position) )
                {
                    //header and footer take the full width
                    case 0:
                    case 1:
                        return layoutManager.getSpanCount();
                    default:
                        return 1;
                }
            }
        });
        recyclerView.setLayoutManager( layoutManager );

        // Pull-to-refresh takes the same path as onResume; the null view is passed because
        // onClickRefresh does not read it.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                onClickRefresh( null );
            }
        });
        // Spinner colours for the swipe indicator.
        swipeLayout.setColorSchemeResources( R.color.primary, R.color.primary_dark );

        // Bound to the main looper, so the debounced updateUI touches views on the UI thread
        // whatever thread posts it.
        UIRefreshHandler = new Handler( Looper.getMainLooper() );
        UIRefreshRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The flag is cleared before redrawing, so a scan arriving during or after this
                // run can schedule the next refresh.
                delayedRefresh = false;
                updateUI();
            }
        };

        // Send icon prepared once here, used by whichever button is visible.
        Drawable icon = ContextCompat.getDrawable( mActivity, R.drawable.ic_send_white_48dp );
        // mutate gives this drawable its own state, so the white filter below does not tint other
        // users of the same resource.
        icon.mutate();
        icon.setColorFilter(ContextCompat.getColor( mActivity, R.color.whitecolor ), PorterDuff.Mode.SRC_ATOP);
        // Outside garden mode, and inside GardenMainActivity, the fragment's own button is hidden.
        // Inside GardenMainActivity the icon goes to the activity's button.
        if( !App.getInstance().isConnectedGardenBased() || mActivity instanceof GardenMainActivity )
        {
            fab.setVisibility(View.GONE);
            // Only the activity's button gets the icon here; its click handling is not set by this
            // fragment.
            if( mActivity instanceof GardenMainActivity )
                ( (GardenMainActivity) mActivity ).fab.setImageDrawable(icon);
        }
        else
        {
            fab.setImageDrawable(icon);
            // Tapping the fragment's own button sends the batch write through onClickTransmit.
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onClickTransmit( null );
                }
            });
        }
        // The placeholder's button starts the add-product flow shown when no lighting product
        // exists.
        holderButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickAddProduct();
            }
        });
    }

    /**
     * Opens the help/pairing screen with the lighting product types as an integer list extra. The
     * HELP_BL_ACTIVITY request code tags the result delivered back to this fragment.
     */
    public void onClickAddProduct()
    {
        Intent intent = new Intent( mActivity, HelpBlActivity.class );
        intent.putIntegerArrayListExtra( "fr.welmevio.connectedpool.types", Product.getLightingTypes() );
        startActivityForResult( intent, HelpBlActivity.HELP_BL_ACTIVITY );
        mActivity.overridePendingTransition( R.anim.slide_in, R.anim.slide_out );
    }

    /**
     * Ignored unless the fragment is resumed. Otherwise it stops the pending status-detect timer,
     * ends any BLE connection and drops queued requests tagged devicesRequests, so only the new
     * status request below is outstanding.
     */
    public void onClickRefresh(View view)
    {
        if( !isResumed )
            return;

        mStatusDetectHandler.removeCallbacks( mStatusDetectRunnable );
        BleManager.getInstance().endConnection();
        App.getInstance().cancelPendingRequests( "devicesRequests" );

        requestStatus();
    }

    /**
     * Sends one batchDevicesStatus request listing the serial numbers of the garden's non-relay
     * LoRa children; the reply arrives as a ProductEvent that redraws and stops the spinner. With
     * no garden or no product list, no request goes out, so the spinner and busy state are stopped
     * here and the screen is redrawn at once.
     */
    protected void requestStatus()
    {
        if( connectedGarden != null )
        {
            if( connectedGarden.getLightingProducts() != null )
            {
                //send webservice batchDevicesStatus request
                JSONObject jsonRequestObject = new JSONObject();

                try
                {
                    JSONArray serialNumbersArray = new JSONArray();
                    for( Product item : connectedGarden.getLightingProducts() )
                    {
                        // Filters the products. With a relay R, a LoRa child A and a
                        // Bluetooth-only B, only A's serial number is sent.
                        if(!item.isRelayProduct() && item.isLoRaChild()) {
                            // byWebSrv becomes true only when a relay exists and reports online;
                            // the product is marked online either way before the reply arrives.
                            item.communicationData.setByWebSrv( connectedGarden.getRelayProduct() != null && connectedGarden.getRelayProduct().communicationData.isOnline());
                            item.communicationData.setOnline();
                            serialNumbersArray.put(item.manufacturerData.getSN());
                        }
                    }
                    // On a JSONException the request still goes out, carrying whatever was put
                    // before the failure.
                    jsonRequestObject.put( "serialNumbers", serialNumbersArray );
                }
                catch( JSONException ignored ){}

                // Asynchronous; results come back through onProductEvent.
                connectedGarden.batchDevicesStatus( jsonRequestObject );
            }
            else
            {
                swipeLayout.setRefreshing( false );
                showBusy( false );
                updateUI();
            }
        }
        else
        {
            swipeLayout.setRefreshing( false );
            showBusy( false );
            updateUI();
        }
    }

    /**
     * Cached data is drawn first, then the spinner is shown and a fresh status request replaces it
     * when the reply comes in.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        updateView();
        swipeLayout.setRefreshing( true );
        onClickRefresh( null );
    }

    //endregion

    //region Actions

    public void updateView()
    {
        // Delegates to the base class before redrawing.
        ensureBleIsAvailable();

        updateUI();

        // Clearing device after the redraw means no click handler's earlier selection survives a
        // return to this screen.
        device = null; //selected device reset
    }

    /**
     * Opens the controller screen for one lighting product. The device object comes from
     * DataManager. In garden mode with a relay and a LoRa child, the device is routed through the
     * relay: it takes the relay's serial as parent and copies its byNet and byWebSrv flags. It is
     * marked online when the relay is. Pool mode does the same with the gateway. Any other case
     * clears byParent. The three program handlers and the menu listener repeat these routing
     * rules.
     */
    public void handleLightingDeviceClick( Product lightingProduct )
    {
        //prepare header infos
        device = DataManager.getInstance().getDevice( lightingProduct );

        if( App.getInstance().isConnectedGardenBased() && mActivity.connectedGarden != null )
        {
            if( mActivity.connectedGarden.getRelayProduct() != null && device.isLoRaChild() )
            {
                device.generalData.setParentSN( mActivity.connectedGarden.getRelayProduct().manufacturerData.getSN() );
                device.communicationData.setByNet( mActivity.connectedGarden.getRelayProduct().communicationData.isByNet() );
                device.communicationData.setByWebSrv( mActivity.connectedGarden.getRelayProduct().communicationData.isByWebSrv() );
                device.communicationData.setByParent( true );

                if( mActivity.connectedGarden.getRelayProduct().communicationData.isOnline() )
                {
                    device.communicationData.setOnline();
                }
            }
            else
            {
                device.communicationData.setByParent(false);
            }
        }
        else if( App.getInstance().isConnectedPoolBased() && mActivity.connectedPool != null )
        {
            if( mActivity.connectedPool.getGateway() != null && device.isLoRaChild() )
            {
                device.generalData.setParentSN( mActivity.connectedPool.getGateway().manufacturerData.getSN() );
                device.communicationData.setByNet( mActivity.connectedPool.getGateway().communicationData.isByNet() );
                device.communicationData.setByWebSrv( mActivity.connectedPool.getGateway().communicationData.isByWebSrv() );
                device.communicationData.setByParent( true );

                if( mActivity.connectedPool.getGateway().communicationData.isOnline() )
                {
                    device.communicationData.setOnline();
                }
            }
            else
            {
                device.communicationData.setByParent(false);
            }
        }
        // Checked after the relay routing, so a live Bluetooth link overrides it: the device is
        // online and not reached through a parent.
        if( device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null )
        {
            device.communicationData.setOnline();
            device.communicationData.setByParent( false );
        }

        // Online state is set on the list product passed in, from its own accessibility, not on
        // the device object taken from DataManager.
        if( lightingProduct.communicationData.isAccessible() )
            lightingProduct.communicationData.setOnline();
        else
            lightingProduct.communicationData.setOffLine();
        //end prepare header infos

        Intent intent = App.getControllerViewIntent( mActivity, device );
        // The intent comes from App for the prepared device; the slide animation replaces the
        // default transition.
        startActivity( intent );
        mActivity.overridePendingTransition( R.anim.slide_in, R.anim.slide_out );
    }

    /**
     * Toggles one output with a single manual command and no duration. State 1 sends
     * stopManualCommand. Otherwise an off-mode line sends manualOn, an auto line with time left
     * sends stopManualCommand, and an auto line with no time left sends manualOn. For example,
     * state 0, auto mode and 300 s left sends stopManualCommand. The local state is set before
     * sending, so the next redraw already shows the new state.
     */
    public void handleLightingProgramClick( final Product lightingProduct, final int lightingProgramIndex )
    {
        //prepare header infos
        device = DataManager.getInstance().getDevice( lightingProduct );

        if( App.getInstance().isConnectedGardenBased() && mActivity.connectedGarden != null )
        {
            if( mActivity.connectedGarden.getRelayProduct() != null && device.isLoRaChild() )
            {
                device.generalData.setParentSN( mActivity.connectedGarden.getRelayProduct().manufacturerData.getSN() );
                device.communicationData.setByNet( mActivity.connectedGarden.getRelayProduct().communicationData.isByNet() );
                device.communicationData.setByWebSrv( mActivity.connectedGarden.getRelayProduct().communicationData.isByWebSrv() );
                device.communicationData.setByParent( true );

                if( mActivity.connectedGarden.getRelayProduct().communicationData.isOnline() )
                {
                    device.communicationData.setOnline();
                }
            }
            else
            {
                device.communicationData.setByParent(false);
            }
        }
        else if( App.getInstance().isConnectedPoolBased() && mActivity.connectedPool != null )
        {
            if( mActivity.connectedPool.getGateway() != null && device.isLoRaChild() )
            {
                device.generalData.setParentSN( mActivity.connectedPool.getGateway().manufacturerData.getSN() );
                device.communicationData.setByNet( mActivity.connectedPool.getGateway().communicationData.isByNet() );
                device.communicationData.setByWebSrv( mActivity.connectedPool.getGateway().communicationData.isByWebSrv() );
                device.communicationData.setByParent( true );

                if( mActivity.connectedPool.getGateway().communicationData.isOnline() )
                {
                    device.communicationData.setOnline();
                }
            }
            else
            {
                device.communicationData.setByParent(false);
            }
        }
        if( device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null )
        {
            device.communicationData.setOnline();
            device.communicationData.setByParent( false );
        }

        if( lightingProduct.communicationData.isAccessible() )
            lightingProduct.communicationData.setOnline();
        else
            lightingProduct.communicationData.setOffLine();
        //end prepare header infos

         int totalSec = device.lightingStatusData.getTimeLeft( lightingProgramIndex );

        //send message
        JSONObject jsonRequestObject = new JSONObject();
        try
        {
            // State 1 is checked first, so a line forced on manually is switched off whatever its
            // mode.
            if( device.lightingStatusData.getState( lightingProgramIndex ) == 1 )
            {
                jsonRequestObject.put( "command", "stopManualCommand" );
                device.lightingStatusData.setState( lightingProgramIndex, 0, 0, 0 );
            }
            else
            {
                if (device.lightingData.mLines[ lightingProgramIndex ].getMode() == RelayLine.LightingMode.off)
                {
                    jsonRequestObject.put( "command", "manualOn" );
                    device.lightingStatusData.setState( lightingProgramIndex, 1, 0, 0 );
                }
                else if (totalSec > 0)
                {
                    jsonRequestObject.put( "command", "stopManualCommand" );
                    device.lightingStatusData.setState( lightingProgramIndex, 0, 0, 0 );
                }
                else
                {
                    jsonRequestObject.put( "command", "manualOn" );
                    device.lightingStatusData.setState( lightingProgramIndex, 1, 0, 0 );
                }
            }

            // outputIndex is added in every branch, after the command.
            jsonRequestObject.put( "outputIndex", lightingProgramIndex  );
        }
        catch( JSONException e )
        {
            // On a JSONException the partly filled object is still sent below.
            e.printStackTrace();
        }
        // Sent through the device object; the reply handling is outside this method.
        device.sendManualCommand( jsonRequestObject );
    }

    /**
     * Builds and shows a popup for one output. A line that is on, or an auto line with time left,
     * gets a single turn-off entry. An off-mode line, or an auto line with nothing left, gets six
     * timed manualOn presets. Every case ends with a settings entry. Entries are kept in
     * contextMenuItems and run from the click listener.
     */
    public void handleLightingProgramLongClick( final View anchor, final Product lightingProduct, final int lightingProgramIndex )
    {
        //creation
        PopupMenu menu = new PopupMenu( mActivity, anchor, Gravity.BOTTOM );
        // Items are added to this menu below, one per contextMenuItems entry.
        Menu contextMenu = menu.getMenu();
        // Cleared first so the ids given below start at 0 and match list positions for this menu
        // only.
        contextMenuItems.clear();
        // Sets the shared device field; the turn-off runnables read the field when they run, not
        // this value.
        device = DataManager.getInstance().getDevice( lightingProduct );
        // Remaining time that decides between the turn-off entry and the presets for an auto line.
        int totalSec = device.lightingStatusData.getTimeLeft( lightingProgramIndex );

        //1 - create item list
        //--
        if( device.lightingStatusData.getState( lightingProgramIndex ) == 1 )
        {
            //lighting on without planning
            contextMenuItems.add(new MenuItem(MenuItem.STOP_COMMAND_ITEM, MenuItem.STOP_COMMAND_ITEM, mActivity.getString( R.string.turnOff ),
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            //send message
                            JSONObject jsonRequestObject = new JSONObject();
                            try
                            {
                                jsonRequestObject.put( "command", "stopManualCommand" );
                                jsonRequestObject.put( "outputIndex", lightingProgramIndex );
                            }
                            catch( JSONException e )
                            {
                                e.printStackTrace();
                            }

                            // Local state is reset before sending, so the row shows off on the
                            // next bind.
                            device.lightingStatusData.setState( lightingProgramIndex, 0, 0, 0 );
                            // Uses the shared device field as it stands when the entry is picked;
                            // the click listener resets it to this product just before running the
                            // entry.
                            device.sendManualCommand( jsonRequestObject );
                        }
                    }));
        }
        else if (device.lightingData.mLines[ lightingProgramIndex ].getMode() == RelayLine.LightingMode.off)
        {
            //lighting in off mode
            contextMenuItems.add(new MenuItem(5, device, lightingProgramIndex));
            // Each preset builds its own manualOn runnable in the MenuItem constructor. Add order
            // is display order, so presets appear from shortest to longest.
            contextMenuItems.add(new MenuItem(10, device, lightingProgramIndex));
            contextMenuItems.add(new MenuItem(15, device, lightingProgramIndex));
            contextMenuItems.add(new MenuItem(30, device, lightingProgramIndex));
            contextMenuItems.add(new MenuItem(60, device, lightingProgramIndex));
            contextMenuItems.add(new MenuItem(120, device, lightingProgramIndex));
        }
        else if (totalSec > 0)
        {
            //lighting on with on manual planning
            contextMenuItems.add(new MenuItem(MenuItem.STOP_COMMAND_ITEM, MenuItem.STOP_COMMAND_ITEM, mActivity.getString( R.string.turnOff ),
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            //send message
                            JSONObject jsonRequestObject = new JSONObject();
                            try
                            {
                                jsonRequestObject.put( "command", "stopManualCommand" );
                                jsonRequestObject.put( "outputIndex", lightingProgramIndex );
                            }
                            catch( JSONException e )
                            {
                                e.printStackTrace();
                            }

                            // Same reset-then-send order as the other turn-off entry.
                            device.lightingStatusData.setState( lightingProgramIndex, 0, 0, 0 );
                            device.sendManualCommand( jsonRequestObject );
                        }
                    }));
        }
        else
        {
            //lighting off
            contextMenuItems.add(new MenuItem(5, device, lightingProgramIndex));
            contextMenuItems.add(new MenuItem(10, device, lightingProgramIndex));
            contextMenuItems.add(new MenuItem(15, device, lightingProgramIndex));
            contextMenuItems.add(new MenuItem(30, device, lightingProgramIndex));
            contextMenuItems.add(new MenuItem(60, device, lightingProgramIndex));
            contextMenuItems.add(new MenuItem(120, device, lightingProgramIndex));
        }

        //settings
        contextMenuItems.add(new MenuItem(MenuItem.SETTINGS_ITEM, MenuItem.SETTINGS_ITEM, mActivity.getString( R.string.settings ),
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Only the line index travels in the intent; the product is not put into
                        // it.
                        Intent intent = new Intent( mActivity, LightingProgramActivity.class );
                        intent.putExtra( "programIndex", lightingProgramIndex );
                        startActivity( intent );
                        mActivity.overridePendingTransition( R.anim.slide_in, R.anim.slide_out );
                    }
                }));
        //--

        //2 - add items in menu
        //--
        for( int i = 0; i < contextMenuItems.size(); i++ )
        {
            // Group id, item id and order are all the list position, so menuItem.getItemId() in
            // the listener is an index into contextMenuItems.
            contextMenu.add( i, i, i, contextMenuItems.get( i ).title );
        }
        //--

        //3 - click listener
        menu.setOnMenuItemClickListener(menuItem ->
        {
            //prepare header infos
            device = DataManager.getInstance().getDevice( lightingProduct );

            // device is re-read from DataManager when an entry is picked, because the field is
            // shared with every other handler and may have changed while the popup was open.
            // Routing then follows the same rules as handleLightingDeviceClick.
            if( App.getInstance().isConnectedGardenBased() && mActivity.connectedGarden != null )
            {
                if( mActivity.connectedGarden.getRelayProduct() != null && device.isLoRaChild() )
                {
                    device.generalData.setParentSN( mActivity.connectedGarden.getRelayProduct().manufacturerData.getSN() );
                    device.communicationData.setByNet( mActivity.connectedGarden.getRelayProduct().communicationData.isByNet() );
                    device.communicationData.setByWebSrv( mActivity.connectedGarden.getRelayProduct().communicationData.isByWebSrv() );
                    device.communicationData.setByParent( true );

                    if( mActivity.connectedGarden.getRelayProduct().communicationData.isOnline() )
                    {
                        device.communicationData.setOnline();
                    }
                }
                else
                {
                    device.communicationData.setByParent(false);
                }
            }
            else if( App.getInstance().isConnectedPoolBased() && mActivity.connectedPool != null )
            {
                if( mActivity.connectedPool.getGateway() != null && device.isLoRaChild() )
                {
                    device.generalData.setParentSN( mActivity.connectedPool.getGateway().manufacturerData.getSN() );
                    device.communicationData.setByNet( mActivity.connectedPool.getGateway().communicationData.isByNet() );
                    device.communicationData.setByWebSrv( mActivity.connectedPool.getGateway().communicationData.isByWebSrv() );
                    device.communicationData.setByParent( true );

                    if( mActivity.connectedPool.getGateway().communicationData.isOnline() )
                    {
                        device.communicationData.setOnline();
                    }
                }
                else
                {
                    device.communicationData.setByParent(false);
                }
            }
            // A live Bluetooth link again overrides the relay or gateway route.
            if( device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null )
            {
                device.communicationData.setOnline();
                device.communicationData.setByParent( false );
            }

            if( lightingProduct.communicationData.isAccessible() )
                lightingProduct.communicationData.setOnline();
            else
                lightingProduct.communicationData.setOffLine();
            //end prepare header infos

            //--run
            contextMenuItems.get( menuItem.getItemId() ).clickListener.run();

            // Returns false, reporting the click to the popup as not consumed.
            return false;
        });

        // Shown anchored below the row's card.
        menu.show();
    }

    /**
     * Applies the same device routing as the other handlers, then opens the program settings
     * screen for one line index.
     */
    public void handleLightingProgramSettingsClick( final Product lightingProduct, final int lightingProgramIndex )
    {
        //prepare header infos
        device = DataManager.getInstance().getDevice( lightingProduct );

        if( App.getInstance().isConnectedGardenBased() && mActivity.connectedGarden != null )
        {
            if( mActivity.connectedGarden.getRelayProduct() != null && device.isLoRaChild() )
            {
                device.generalData.setParentSN( mActivity.connectedGarden.getRelayProduct().manufacturerData.getSN() );
                device.communicationData.setByNet( mActivity.connectedGarden.getRelayProduct().communicationData.isByNet() );
                device.communicationData.setByWebSrv( mActivity.connectedGarden.getRelayProduct().communicationData.isByWebSrv() );
                device.communicationData.setByParent( true );

                if( mActivity.connectedGarden.getRelayProduct().communicationData.isOnline() )
                {
                    device.communicationData.setOnline();
                }
            }
            else
            {
                device.communicationData.setByParent(false);
            }
        }
        else if( App.getInstance().isConnectedPoolBased() && mActivity.connectedPool != null )
        {
            if( mActivity.connectedPool.getGateway() != null && device.isLoRaChild() )
            {
                device.generalData.setParentSN( mActivity.connectedPool.getGateway().manufacturerData.getSN() );
                device.communicationData.setByNet( mActivity.connectedPool.getGateway().communicationData.isByNet() );
                device.communicationData.setByWebSrv( mActivity.connectedPool.getGateway().communicationData.isByWebSrv() );
                device.communicationData.setByParent( true );

                if( mActivity.connectedPool.getGateway().communicationData.isOnline() )
                {
                    device.communicationData.setOnline();
                }
            }
            else
            {
                device.communicationData.setByParent(false);
            }
        }
        if( device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null )
        {
            device.communicationData.setOnline();
            device.communicationData.setByParent( false );
        }

        if( lightingProduct.communicationData.isAccessible() )
            lightingProduct.communicationData.setOnline();
        else
            lightingProduct.communicationData.setOffLine();
        //end prepare header infos

        //--run
        Intent intent = new Intent( mActivity, LightingProgramActivity.class );
        // As in the long-click settings entry, the product itself is not put into the intent.
        intent.putExtra( "programIndex", lightingProgramIndex );
        startActivity( intent );
        mActivity.overridePendingTransition( R.anim.slide_in, R.anim.slide_out );
    }

    /**
     * Finds which sensor product owns the tapped input by scanning every input of every sensor
     * product in the garden list. A bus-connected product is searched through its sub-sensors and
     * a plain product by its input. Matching is by reference, so the Input must be the object
     * updateUI placed in sensors. On the first match it routes the device, opens
     * SensorHistoryActivity and returns. With no match nothing happens.
     */
    public void handleSensorClick( final Input inputSensor )
    {
        //1 - find product
        for( Product item : connectedGarden.getLightingProducts() )
        {
            if( item.isSensorProduct() )
            {
                // Inputs are scanned from 0 up to getNbIn() minus one; the matching position
                // becomes inputIndex in the intent.
                for( int i = 0; i < item.manufacturerData.getNbIn(); i++ )
                {
                    // Reset for each input; index stays 0 for a plain input, so sensorIndex is 0
                    // there.
                    int index = 0;
                    boolean found = false;

                    //region extension module context

                    if( item.usesBusConnectedSensor() )
                    {
                        // For bus products the sub-sensor list of input i is searched.
                        for( int j = 0 ; j < item.inputsData.mInputs[ i ].getSensors().size() ; j++ )
                        {
                            // Compares references, not contents, so an equal but distinct Input
                            // never matches.
                            if( item.inputsData.mInputs[ i ].getSensors().get( j ) == inputSensor )
                            {
                                index = j;
                                found = true;

                                //prepare header infos
                                device = DataManager.getInstance().getDevice( item );
                                // Stops at the first matching sub-sensor; the outer loops end
                                // through the return below.
                                break;
                            }
                        }
                    }

                    //endregion

                    //region normal context

                    else
                    {
                        // Plain products match when the input itself is the tapped object.
                        if( item.inputsData.mInputs[ i ] == inputSensor )
                        {
                            found = true;

                            //prepare header infos
                            device = DataManager.getInstance().getDevice( item );
                        }
                    }

                    //endregion

                    if( found )
                    {
                        //2 - prepare header infos
                        if( mActivity.connectedGarden != null )
                        {
                            // Only the garden relay is considered here, and the LoRa check is made
                            // on the list product rather than on the device object.
                            if( mActivity.connectedGarden.getRelayProduct() != null && item.isLoRaChild() )
                            {
                                device.generalData.setParentSN( mActivity.connectedGarden.getRelayProduct().manufacturerData.getSN() );
                                device.communicationData.setByNet( mActivity.connectedGarden.getRelayProduct().communicationData.isByNet() );
                                device.communicationData.setByWebSrv( mActivity.connectedGarden.getRelayProduct().communicationData.isByWebSrv() );
                                device.communicationData.setByParent( true );

                                if( mActivity.connectedGarden.getRelayProduct().communicationData.isOnline() )
                                {
                                    device.communicationData.setOnline();
                                }
                            }
                            else
                            {
                                device.communicationData.setByParent(false);
                            }

                            // Bluetooth overrides the relay route here too, inside the garden
                            // branch.
                            if( device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null )
                            {
                                device.communicationData.setOnline();
                                device.communicationData.setByParent( false );
                            }
                        }

                        // Online state is taken from the device object's own accessibility here,
                        // not from the list product as in the lighting handlers.
                        if( device.communicationData.isAccessible() )
                            device.communicationData.setOnline();
                        else
                            device.communicationData.setOffLine();

                        //--run
                        Intent intent = new Intent( mActivity, SensorHistoryActivity.class );
                        // inputIndex picks the product input; sensorIndex picks the sub-sensor, or
                        // 0 for a plain input.
                        intent.putExtra( "inputIndex", i );
                        intent.putExtra( "sensorIndex", index );
                        startActivity( intent );
                        mActivity.overridePendingTransition( R.anim.slide_in, R.anim.slide_out );

                        // Returns at the first match, so later products are never searched.
                        return;
                    }
                }
            }
        }
    }

    //endregion

    //region Helpers

    @Override
    public void updateUI()
    {
        // Base class redraw first; it runs even when the early return below skips the rest.
        super.updateUI();

        // Nothing below runs unless the fragment is resumed, so calls made while paused change no
        // views.
        if( !isResumed )
            return;

        //region recycler view

        //holder
        if( ( App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getLightingProducts().isEmpty() )
                || ( App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getLightingProducts().isEmpty() ) )
            holder.setVisibility( View.VISIBLE );
        else
            holder.setVisibility( View.GONE );

        //remove all data
        lightingPrograms.clear();
        // Both lists are refilled from scratch, so rows always reflect the current Input and
        // RelayLine objects held by the products.
        sensors.clear();

        //detect connected garden context
        if( connectedGarden != null )
        {
            // Lists are filled only from connectedGarden. A product can be both lighting and
            // sensor and then feeds both lists.
            for( Product item : connectedGarden.getLightingProducts() )
            {
                // Every line whose poolAuxiliaryType is not undefined becomes one row, in product
                // order and then line order.
                if( item.isLightingProduct() )
                {
                    for( RelayLine relayLine : item.lightingData.mLines )
                    {
                        if( relayLine.poolAuxiliaryType != PoolProgramming.PoolProgram.PoolProgramType.undefined )
                            lightingPrograms.add( relayLine );
                    }
                }
                // Inputs with index 0 up to getNbIn() minus one are examined.
                if( item.isSensorProduct() )
                {
                    for( int i = 0; i < item.manufacturerData.getNbIn(); i++ )
                    {
                        Input mainInput = item.inputsData.mInputs[ i ];

                        // Reset inputs are skipped along with all their sub-sensors.
                        if(!mainInput.isReset())
                        {
                            // For bus products only energyMeter and energyMeterExport sub-sensors
                            // that are not reset are listed. A bus input holding a temperature
                            // probe and an energy meter contributes only the meter.
                            if( item.usesBusConnectedSensor() )
                            {
                                for( Input sensorInput : mainInput.getSensors() )
                                {
                                    if(!sensorInput.isReset() ) {
                                        if (Arrays.asList(Input.SensorType.energyMeter, Input.SensorType.energyMeterExport).contains(sensorInput.getType()))
                                                sensors.add(sensorInput);
                                    }
                                }
                            }
                            else
                            {
                                // A plain input is listed as it is.
                                sensors.add( mainInput );
                            }
                        }
                    }
                }
            }
        }

        //update section
        if( recyclerViewAdapter != null )
            recyclerViewAdapter.update();
        //endregion end recycler view


        //update send button
        updateSendButton();
    }

    /**
     * Looks for the first lighting product with a last device in DataManager, shows and enables
     * the right button, then returns. If none is found, or the list is empty or there is no
     * garden, the button is hidden. In GardenMainActivity the activity's button is used and its
     * icon is reloaded from resources each time.
     */
    private void updateSendButton()
    {
        //fab shown only if at least one lighting product has a last device
        if( connectedGarden != null && !connectedGarden.getLightingProducts().isEmpty() )
        {
            for( Product item : connectedGarden.getLightingProducts() )
            {
                if( DataManager.getInstance().getLastDevice( item ) != null )
                {
                    if( mActivity instanceof GardenMainActivity )
                    {
                        ((GardenMainActivity) mActivity).fab.setImageDrawable( ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_send_white_48dp) );
                        ((GardenMainActivity) mActivity).fab.setVisibility( View.VISIBLE );
                        ((GardenMainActivity) mActivity).fab.setEnabled( true );
                    }
                    else
                    {
                        // The fragment's own button is only made visible here; its icon and click
                        // listener were set in onActivityCreated.
                        fab.setVisibility( View.VISIBLE );
                        fab.setEnabled( true );
                    }
                    return;
                }
            }
        }

        // Reached when no product qualified.
        if( mActivity instanceof GardenMainActivity )
            ((GardenMainActivity) mActivity).fab.setVisibility( View.GONE );
        else
            fab.setVisibility( View.GONE );
    }

    /**
     * Writes pending settings in one batchDevicesWrite request. It clears the status timer, BLE
     * connection and queued devicesRequests as a refresh does, and shows busy. Serial numbers of
     * non-relay LoRa children with a last device are sent. An empty list or a missing garden turns
     * busy off and redraws at once; otherwise BATCH_DEVICES_WRITTEN or an error event ends it.
     */
    @Override
    public void onClickTransmit( View view )
    {
        mStatusDetectHandler.removeCallbacks( mStatusDetectRunnable );
        BleManager.getInstance().endConnection();
        App.getInstance().cancelPendingRequests( "devicesRequests" );

        showBusy( true );

        if( connectedGarden != null )
        {
            if( !connectedGarden.getLightingProducts().isEmpty() )
            {
                //send webservice batchDevicesWrite request
                JSONObject jsonRequestObject = new JSONObject();

                try
                {
                    JSONArray serialNumbersArray = new JSONArray();
                    for( Product item : connectedGarden.getLightingProducts() )
                    {
                        // A product without a last device in DataManager is left out of the write.
                        // With children A and B where only A has one, the array holds A's serial
                        // alone.
                        if(!item.isRelayProduct() && item.isLoRaChild() && DataManager.getInstance().getLastDevice(item) != null) {
                            // Same web-service flag rule as requestStatus: true only when a relay
                            // exists and is online.
                            item.communicationData.setByWebSrv( connectedGarden.getRelayProduct() != null && connectedGarden.getRelayProduct().communicationData.isOnline());
                            item.communicationData.setOnline();
                            serialNumbersArray.put(item.manufacturerData.getSN());
                        }
                    }
                    jsonRequestObject.put( "serialNumbers", serialNumbersArray );
                }
                catch( JSONException ignored ){}

                // Asynchronous; onProductEvent handles the written or error result.
                connectedGarden.batchDevicesWrite( jsonRequestObject );
            }
            else
            {
                showBusy( false );
                updateUI();
            }
        }
        else
        {
            showBusy( false );
            updateUI();
        }
    }

    //endregion

    //region Events

    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onProductEvent( final ProductEvent event )
    {
        // Events arriving while paused are dropped; onResume refreshes anyway.
        if( !isResumed )
            return;

        // Types not listed below are ignored.
        switch( event.type )
        {
            // A communication error and a list update are handled alike, so a failed request still
            // stops the spinner and re-arms the status timer.
            case ProductEvent.ERROR_COM:
            case ProductEvent.DEVICE_LIST_DID_UPDATE:

                updateUI();
                hasBeenRead = true;
                statusHasBeenDone = true;
                // Re-arms the inherited status-detect runnable to run 30000 ms, that is 30 s,
                // later.
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable,30000);
                swipeLayout.setRefreshing( false );
                showBusy( false );

                break;

            // Batch status results and errors get the same handling as a list update.
            case ProductEvent.BATCH_DEVICES_ERROR_COM:
            case ProductEvent.BATCH_DEVICES_UPDATED:

                updateUI();
                showBusy( false );
                hasBeenRead = true;
                statusHasBeenDone = true;
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable,30000);
                swipeLayout.setRefreshing( false );

                break;

            // After a write the busy state ends and the timer is re-armed, but the read flags and
            // the swipe spinner are left as they are.
            case ProductEvent.BATCH_DEVICES_WRITTEN:

                updateUI();
                showBusy( false );
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable,30000);

                break;

            // A single device change only needs a redraw.
            case ProductEvent.DEVICE_UPDATED:

                updateUI();

                break;
        }
    }

    /**
     * The base handler runs first, even while paused.
     */
    @Override
    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onBluetoothEvent( final BluetoothEvent event )
    {
        super.onBluetoothEvent( event );

        if( !isResumed )
            return;

        switch( event.type )
        {
            // Debounces scans. The first scan sets the flag and schedules one updateUI 1000 ms
            // later, and scans before then are ignored. Scans at 0, 200 and 700 ms give one redraw
            // at about 1000 ms.
            case BluetoothEvent.BLUETOOTH_SCAN:

                if( !delayedRefresh )
                {
                    delayedRefresh = true;
                    // Removes anything still queued on this handler, so at most one refresh
                    // runnable is pending.
                    UIRefreshHandler.removeCallbacksAndMessages( null );
                    UIRefreshHandler.postDelayed( UIRefreshRunnable, 1000 );
                }

                break;
        }
    }

    //endregion

    //region Getters

    @Override
    public String getTitle()
    {
        // Garden mode uses the lighting title; every other mode uses the automation title.
        if( App.getInstance().isConnectedGardenBased() )
            return App.getInstance().getString( R.string.lighting );
        else
            return App.getInstance().getString( R.string.Automatisme );
    }

    @Override
    public Integer getBackground()
    {
        // Drawable shown behind this page by the hosting screen.
        return R.drawable.rectangle_lighting_background;
    }

    @Override
    public int getPositionInActivity()
    {
        // Fixed page position reported to the hosting activity.
        return 1;
    }

    //endregion

    //region Classes

    //region MenuItem
    static class MenuItem
    {
        /**
         * Group and item ids stored on entries; timed presets use the manual value, turn-off and
         * settings entries use their own.
         */
        public static final int MANUAL_COMMAND_ITEM = 1;
        public static final int STOP_COMMAND_ITEM   = 2;
        public static final int SETTINGS_ITEM   = 3;
        public String   title;
        public int      groupId;
        public int      itemId;
        /**
         * Run by the popup listener after the device has been routed.
         */
        public Runnable clickListener;

        /**
         * Used for the turn-off and settings entries, whose actions are written out by the caller.
         */
        public MenuItem( final int groupId, final int itemId, final String title, final Runnable clickListener )
        {
            this.groupId = groupId;
            this.itemId = itemId;
            this.title = title;
            this.clickListener = clickListener;
        }

        /**
         * Builds a timed preset. The title splits the value into two two-digit fields by 60, and
         * the runnable sends manualOn with duration set to the value times 60. The product and
         * line index are captured here, unlike the turn-off entries, which read the shared device
         * field.
         */
        public MenuItem( final int manualDuration, final Product device, final int lightingProgramIndex )
        {
            // Every preset shares the same group and item ids, so these fields do not tell presets
            // apart.
            this.groupId = MANUAL_COMMAND_ITEM;
            this.itemId = MANUAL_COMMAND_ITEM;

            //title
            this.title = String.format( "%02d:%02d", manualDuration / 60, manualDuration % 60 );

            //listener
            this.clickListener = new Runnable(){
                @Override
                public void run()
                {
                    //send message
                    JSONObject jsonRequestObject = new JSONObject();
                    try
                    {
                        // For 90 the title is 01:30 and duration is 5400; for 120 the title is
                        // 02:00 and duration is 7200.
                        jsonRequestObject.put( "command", "manualOn" );
                        jsonRequestObject.put( "duration", manualDuration * 60 );
                        jsonRequestObject.put( "outputIndex", lightingProgramIndex );
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    // Local state is set on before sending, with the unscaled value as the last
                    // argument.
                    device.lightingStatusData.setState( lightingProgramIndex, 1, 0, manualDuration );
                    device.sendManualCommand( jsonRequestObject );
                }
            };
        }
    }
    //endregion

    private class LightingDevicesAdapter extends SectionedRecyclerViewAdapter
    {
        /**
         * Section keys 0 and 1 fix the order: sensors first, commands second. Both sections get
         * the same index value 0.
         */
        public LightingDevicesAdapter(ConnectedGardenLightingDevicesFragment lightingDevicesFragment)
        {
            this.addSection(String.valueOf(0), new ConnectedGardenSensorsSection( lightingDevicesFragment, 0, mActivity.getString( R.string.sensors )));
            this.addSection(String.valueOf(1), new ConnectedGardenLightingProgramsSection( lightingDevicesFragment, 0, mActivity.getString( R.string.commands )));
        }

        /**
         * Called by updateUI after the lists were rebuilt.
         */
        public void update()
        {
            //hide header sections is empty
            getSection(String.valueOf(0)).setVisible( !sensors.isEmpty() );
            // A section with no rows is hidden along with its header.
            getSection(String.valueOf(1)).setVisible( !lightingPrograms.isEmpty() );

            //notify
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Renders fragment.sensors as cards: name, last measure with unit and age, and a tap that
     * opens the sensor history.
     */
    static class ConnectedGardenSensorsSection extends Section
    {
        //region Fields

        String title;
        int index;
        ConnectedGardenLightingDevicesFragment fragment;

        //endregion

        //region Constructor

        public ConnectedGardenSensorsSection( ConnectedGardenLightingDevicesFragment fragment, final int index, final String title )
        {
            // Header layout depends on the host: GardenMainActivity gets its own header, other
            // hosts the generic one. Items share one card layout.
            super(fragment.mActivity instanceof GardenMainActivity ? R.layout.connected_garden_fragments_section_header :  R.layout.section_header, R.layout.connected_garden_fragments_generic_listitem );

            this.fragment = fragment;
            this.index = index;
            this.title = title;
        }

        //endregion

        //region Implements_Section

        @Override
        public int getContentItemsTotal()
        {
            // Row count comes from the fragment's list, so a redraw is needed after every rebuild.
            return fragment.sensors.size();
        }

        //endregion

        //region Override_Section

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder( View view )
        {
            // Header holder only looks up the title view.
            return new HeaderViewHolder( view );
        }

        @Override
        public void onBindHeaderViewHolder( RecyclerView.ViewHolder holder )
        {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // Title is the string passed at construction.
            headerHolder.tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder( View view, int viewType )
        {
            // Every item uses the same holder, since this section has a single view type.
            return new DevicesViewHolder( view );
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            DevicesViewHolder itemHolder = (DevicesViewHolder) holder;
            // position is relative to this section and indexes fragment.sensors directly.
            final Input input = fragment.sensors.get( position );

            //image view
            Drawable drawable =  ContextCompat.getDrawable(fragment.mActivity, input.getType().getTypePicto());
            // mutate keeps the green filter on this copy of the type icon only.
            drawable.mutate();
            drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_green), PorterDuff.Mode.SRC_ATOP);
            itemHolder.smallImageView.setImageDrawable( drawable );

            //texts
            if( !input.getName().isEmpty() )
            {
                // The input's own name is used first, then the equipment type label, and the type
                // name as a last resort.
                itemHolder.topTextView.setText( input.getName() );
            }
            else
            {
                if( input.metadata.equipmentType != InputMetaData.EquipmentType.undefined )
                    itemHolder.topTextView.setText(fragment.getString(input.metadata.equipmentType.getLabel()));
                else
                    itemHolder.topTextView.setText( input.getType().toString() );
            }

            //Integer.MAX_VALUE stands for "no measure"
            double currentValue = Integer.MAX_VALUE;
            // Without a computed measure the value keeps the marker and the no-measure branch is
            // taken.
            if( input.getLastComputedMeasure() != null )
                currentValue = input.getLastComputedMeasure().getValue();

            if( currentValue != Integer.MAX_VALUE )
            {
                // On/off sensors show a word rather than a number: 0 maps to the inactive wording
                // for each type.
                if( input.getType().getChartType() == Input.ChartType.torChart )
                {
                    switch ( input.getType() )
                    {
                        case rainSensor:

                            // A reading of 0 shows no rain; any other value shows rain.
                            if( currentValue == 0 )
                                itemHolder.bigTextView.setText( fragment.getString(R.string.noRain ));
                            else
                                itemHolder.bigTextView.setText(fragment.getString( R.string.rain ));

                            break;

                        case pressureSwitchNO:
                        case pressureSwitchNC:

                            // Both pressure-switch types share one wording: 0 means no pressure.
                            if( currentValue == 0 )
                                itemHolder.bigTextView.setText( fragment.getString(R.string.noPressure ));
                            else
                                itemHolder.bigTextView.setText(fragment.getString( R.string.underPressure ));

                            break;

                        default:

                            // Motion sensors show the latest-detection label whatever the value.
                            if( input.metadata.equipmentType == InputMetaData.EquipmentType.motionSensor )
                            {
                                itemHolder.bigTextView.setText( fragment.getString( R.string.latestDetection ) );
                            }
                            else
                            {
                                if( currentValue == 0 )
                                    itemHolder.bigTextView.setText( fragment.getString( R.string.inactif ) );
                                else
                                    itemHolder.bigTextView.setText( fragment.getString( R.string.actif ) );
                            }

                            break;
                    }
                }
                else
                {
                    // Litre readings of 1000 or more switch to cubic metres with two decimals:
                    // 2500 L becomes 2.5, goes through the unit-system conversion, and is shown
                    // with the cubic-metre label.
                    if( input.getUnitType() == Input.SensorUnit.liter )
                    {
                        if( currentValue >= 1000 )
                        {
                            itemHolder.bigTextView.setText( String.format("%.2f", Input.SensorUnit.cubicMeter.applyUnitSystemConversionIfNeeded( currentValue / 1000.0 )) + " " + Input.SensorUnit.cubicMeter.toString() );
                        }
                        else
                        {
                            // Decimals come from the unit type. A single trailing zero is dropped,
                            // with a dot or a comma since format follows the default locale. With
                            // one decimal, 12.0 becomes 12; with two, 12.00 is kept.
                            String txt = String.format( "%." + input.getUnitType().getNumberOfDecimals() + "f", input.getUnitType().applyUnitSystemConversionIfNeeded( currentValue ) );
                            if( txt.endsWith(".0") || txt.endsWith(",0") )
                                txt = txt.substring( 0, txt.length() - 2 );

                            // The unit is appended after a space unless its label is empty.
                            itemHolder.bigTextView.setText( txt + ( input.getUnitType().toString().isEmpty() ? "" : " " + input.getUnitType().toString() ) );
                        }
                    }
                    else
                    {
                        // Same formatting and trailing-zero rule for every other unit.
                        String txt = String.format( "%." + input.getUnitType().getNumberOfDecimals() + "f", input.getUnitType().applyUnitSystemConversionIfNeeded( currentValue ) );
                        if( txt.endsWith(".0") || txt.endsWith(",0") )
                            txt = txt.substring( 0, txt.length() - 2 );

                        itemHolder.bigTextView.setText( txt + ( input.getUnitType().toString().isEmpty() ? "" : " " + input.getUnitType().toString() ) );
                    }
                }

                //last measure or today
                if( Input.isThresholdEvaluatedDaily( input.getType() ) )
                    itemHolder.bottomTextView.setText( fragment.getString( R.string.today ) );
                else
                    itemHolder.bottomTextView.setText( WFBLUtils.getRepresentation( WFBLUtils.getDateMillis( input.getLastComputedMeasure().getTimestamp() ) ) );
            }
            else
            {
                // No measure shows dashes with the unit and clears the age line.
                itemHolder.bigTextView.setText( "--" + ( input.getUnitType().toString().isEmpty() ? "" : " " + input.getUnitType().toString() ) );
                itemHolder.bottomTextView.setText( "" );
            }

            // The tap passes the same Input object, which handleSensorClick matches by reference.
            itemHolder.container.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    fragment.handleSensorClick( input );
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition( int position )
        {
            // Single item view type for the whole section.
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView)
            {
                super(itemView);
                // Title view from whichever header layout was chosen in the constructor.
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        class DevicesViewHolder extends RecyclerView.ViewHolder {
            View container;
            TextView topTextView, bigTextView, bottomTextView;
            ImageView smallImageView;
            LottieAnimationView bigImageView;

            public DevicesViewHolder(View itemView)
            {
                super(itemView);

                // All views come from the shared card layout.
                container = itemView.findViewById( R.id.cardView );
                topTextView = itemView.findViewById( R.id.topTextView );
                bigTextView = itemView.findViewById( R.id.bigTextView );
                bottomTextView = itemView.findViewById( R.id.bottomTextView );
                smallImageView = itemView.findViewById( R.id.smallImageView );
                bigImageView = itemView.findViewById( R.id.bigImageView );
                // The animation view is hidden; this section shows only the small icon.
                bigImageView.setVisibility( View.GONE );
            }
        }

        //endregion
    }

    /**
     * Renders fragment.lightingPrograms as cards showing ON, OFF or AUTO with the remaining time.
     * Tap, long press and the settings icon each call back into the fragment with the owning
     * product and line index.
     */
    static class ConnectedGardenLightingProgramsSection extends Section
    {
        //region Fields

        String title;
        int index;
        ConnectedGardenLightingDevicesFragment fragment;

        //endregion

        //region Constructor

        public ConnectedGardenLightingProgramsSection( ConnectedGardenLightingDevicesFragment fragment, final int index, final String title )
        {
            super(fragment.mActivity instanceof GardenMainActivity ? R.layout.connected_garden_fragments_section_header :  R.layout.section_header, R.layout.connected_garden_fragments_generic_listitem );

            this.fragment = fragment;
            this.index = index;
            this.title = title;
        }

        //endregion

        //region Override_Section

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder( View view )
        {
            return new HeaderViewHolder( view );
        }

        @Override
        public void onBindHeaderViewHolder( RecyclerView.ViewHolder holder )
        {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText( title );
        }

        @Override
        public int getContentItemsTotal()
        {
            // One row per relay line collected by updateUI.
            return fragment.lightingPrograms.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder( View view, int viewType )
        {
            return new DevicesViewHolder( view );
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            DevicesViewHolder itemHolder = (DevicesViewHolder) holder;
            // position is relative to this section and indexes fragment.lightingPrograms.
            RelayLine relayLine = fragment.lightingPrograms.get( position );

            //finds product index associated to relayline
            int lightingProgramIndex = 0;
            Product lightingProduct = null;
            // Finds the owning product and line index by reference over every line of every garden
            // lighting product; products without lightingData are skipped by the loop condition.
            // There is no break, so the last match wins.
            for( Product item : fragment.connectedGarden.getLightingProducts() )
            {
                for( int i = 0 ; item.lightingData != null && i < item.lightingData.mLines.length ; i++ )
                {
                    if( item.lightingData.mLines[ i ] == relayLine )
                    {
                        lightingProgramIndex = i;
                        lightingProduct = item;
                    }
                }
            }

            // If no product owns the line, binding stops here and no listeners are set.
            if( lightingProduct == null )
                return;

            //final var
            final int finalLightingProgramIndex = lightingProgramIndex;
            // Final copies let the listeners below capture this row's product and index.
            final Product finalDevice            = lightingProduct;
            final DevicesViewHolder finalItemHolder = itemHolder;

            //image view
            int pictoRes = R.drawable.lighting_icon;
            // The auxiliary type's icon replaces the default lighting icon whenever a type is set.
            if( lightingProduct.lightingData.mLines[ lightingProgramIndex ].poolAuxiliaryType != null )
                pictoRes =  lightingProduct.lightingData.mLines[ lightingProgramIndex ].poolAuxiliaryType.getPicto();
            Drawable drawable =  ContextCompat.getDrawable(fragment.mActivity, pictoRes);
            // mutate lets each row tint its own icon without affecting other rows.
            drawable.mutate();
            itemHolder.smallImageView.setImageDrawable( drawable );

            //texts
            itemHolder.topTextView.setText(relayLine.getName());
            // A cached device copy's name for this line takes precedence over the line's own name.
            if( DataManager.getInstance().getDeviceCache( lightingProduct ) != null )
                itemHolder.topTextView.setText( DataManager.getInstance().getDeviceCache( lightingProduct ).lightingData.mLines[ lightingProgramIndex ].getName() );

            // Remaining time shown as two fields split by 60: 125 gives 02:05.
            int totalSec = lightingProduct.lightingStatusData.getTimeLeft( lightingProgramIndex );

            // State is checked before mode, so a line switched on manually shows ON even in off
            // mode.
            if( lightingProduct.lightingStatusData.getState( lightingProgramIndex ) == 1 )
            {
                //light on
                itemHolder.bigTextView.setText(fragment.getString(R.string.on).toUpperCase());
                if( totalSec > 0 )
                {
                    //duration
                    itemHolder.bottomTextView.setText(String.format("%02d:%02d", totalSec / 60, totalSec % 60));
                }
                else
                {
                    itemHolder.bottomTextView.setText("");
                }

                // Lit rows are tinted yellow; off-mode rows and auto rows with no time left are
                // tinted grey.
                drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_yellow), PorterDuff.Mode.SRC_ATOP);
            }

            else if (lightingProduct.lightingData.mLines[ lightingProgramIndex ].getMode() == RelayLine.LightingMode.off)
            {
                itemHolder.bigTextView.setText(fragment.getString(R.string.off).toUpperCase());
                itemHolder.bottomTextView.setText("");
                drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);
            }
            else
            {
                //auto mode
                itemHolder.bigTextView.setText(fragment.getString(R.string.auto).toUpperCase());

                //duration
                itemHolder.bottomTextView.setText(totalSec > 0 ? String.format("%02d:%02d", totalSec / 60, totalSec % 60) : fragment.getString(R.string.turnedOff));

                // An auto line with time left is shown as scheduled in yellow, otherwise as off in
                // grey.
                if (totalSec > 0)
                {
                    //planifiée
                    drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_yellow), PorterDuff.Mode.SRC_ATOP);
                }
                else
                {
                    //éteinte
                    drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);
                }
            }

            // A tap toggles the output through handleLightingProgramClick.
            itemHolder.container.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( final View view )
                {
                    fragment.handleLightingProgramClick( finalDevice, finalLightingProgramIndex );
                }
            });

            // Returning true consumes the long press, so the tap listener does not also fire.
            itemHolder.container.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick( final View view )
                {
                    // The card is the popup's anchor.
                    fragment.handleLightingProgramLongClick( finalItemHolder.container, finalDevice, finalLightingProgramIndex );
                    return true;
                }
            });

            // The settings icon opens the program screen directly, without the popup.
            itemHolder.settingsImageView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    fragment.handleLightingProgramSettingsClick( finalDevice, finalLightingProgramIndex);
                }
            });

        }

        @Override
        public int getItemViewTypeForPosition( int position )
        {
            // Single item view type for the whole section.
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView)
            {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        /**
         * Like the sensor holder, but with the settings icon shown and the card made
         * long-clickable for the popup menu.
         */
        class DevicesViewHolder extends RecyclerView.ViewHolder {
            View container;
            ImageView settingsImageView;
            TextView topTextView, bigTextView, bottomTextView;
            ImageView smallImageView;
            LottieAnimationView bigImageView;

            public DevicesViewHolder(View itemView)
            {
                super(itemView);

                container = itemView.findViewById( R.id.cardView );
                topTextView = itemView.findViewById( R.id.topTextView );
                bigTextView = itemView.findViewById( R.id.bigTextView );
                bottomTextView = itemView.findViewById( R.id.bottomTextView );
                smallImageView = itemView.findViewById( R.id.smallImageView );
                settingsImageView = itemView.findViewById( R.id.settingsImageView );
                bigImageView = itemView.findViewById( R.id.bigImageView );
                // Shown only in this section; the sensor cards leave it as the layout defines it.
                settingsImageView.setVisibility( View.VISIBLE );
                container.setLongClickable( true );
                // Animation view hidden, as in the sensor cards.
                bigImageView.setVisibility( View.GONE );
            }
        }

        //endregion
    }

    //endregion


}
