/*
 * Builds a device information screen from stacked list sections, each fed by an inner ArrayAdapter
 * that reads either the live device or its cached copy from DataManager. onCreate inflates the
 * layout and creates the adapters. It then decides, from the manufacturer type, the connection and
 * the user token, which sections and maintenance actions are shown. setOnline greys those actions
 * and disables the mode buttons when the device cannot be reached. Row clicks open dialogs that
 * edit the cached copy (names), start network calls (backups, automatic water budget) or finish
 * with a result code for the caller (firmware update, wrong mode). Product events arriving on the
 * main thread copy fresh device fields into the cache, end busy states and redraw every list
 * through updateUI.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.HTTP_BaseLink;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.custom_views.NonScrollableListView;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.VersionManager;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.io.UnsupportedEncodingException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * device, mThisActivity, mEnteteTextView and helpers such as showBusy, emulateCommunication and
 * mNameInputFilter are used but not declared in this class, so they come from the WFBLActivity
 * side of the hierarchy.
 */
public class InfoNGActivity extends WFBLActivity {

    /**
     * Result codes returned to the caller through setResult. DFU is returned when the user accepts
     * a firmware update, and BAD_MODE two seconds after a MODE_CHANGED event. Both differ from
     * RESULT_CANCELED (0), which the back key sets.
     */
    static final int INFO_ACTIVITY_RESULT_DFU         = 1;
    static final int INFO_ACTIVITY_RESULT_BAD_MODE    = 2;

    static final int INFO_ACTIVITY = 4041;

    /**
     * One adapter per displayed section. There is no adapter for section 6, whose title onCreate
     * hides for every device.
     */
    protected Section2Adapter         mSection2Adapter;
    protected Section1Adapter         mSection1Adapter;
    protected Section3Adapter         mSection3Adapter;
    protected Section4Adapter         mSection4Adapter;
    protected Section5Adapter         mSection5Adapter;
    protected Section7Adapter         mSection7Adapter;

    /**
     * Lists hosting the adapters above; their numbers match the layout ids section1 to section7.
     */
    protected NonScrollableListView mSection1List;
    protected NonScrollableListView mSection2List;
    protected NonScrollableListView mSection3List;
    protected NonScrollableListView mSection4List;
    protected NonScrollableListView mSection5List;
    protected NonScrollableListView mSection7List;

    /**
     * Irrigation/misting mode selector, made visible only for MTYPE_BLNR. The buttons are still
     * looked up for every device because setOnline enables or disables them unconditionally.
     */
    protected View           layoutNRMode;
    protected Button         mIrrigationButton;
    protected Button         mMistingButton;

    protected TextView       mSection2title;
    protected TextView       mSection4title;
    protected TextView       mSection5title;
    protected TextView       mSection6title;
    protected TextView       mSection2info;
    protected TextView       mSection5info;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_ng_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Sends the toolbar navigation arrow to onBackPressed so it leaves the screen the same way
        // the back action does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
		
		mEnteteTextView = findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(R.string.informations);

		layoutNRMode = findViewById(R.id.layoutNRMode);
		mIrrigationButton = findViewById(R.id.irrigationButton);
		mMistingButton = findViewById(R.id.mistingButton);
		// For MTYPE_BLNR the layout is shown and the selected button follows
		// device.mistingData.isMisting().
		if (device.manufacturerData.getType() == CtesWFBL.MTYPE_BLNR) {
			layoutNRMode.setVisibility(View.VISIBLE);
			updateModeButtons(device.mistingData.isMisting());
		}

		mSection1List = (NonScrollableListView)findViewById(R.id.section1);
		mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleSection1ListClick(position);
			}
		});
		// Section 1 is built on the DataManager cached copy rather than device, so a name edited
		// in the rename dialog shows here as soon as the cache is updated.
		mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem, DataManager.getInstance().getDeviceCache(device));
		mSection1List.setAdapter(mSection1Adapter);

		mSection2title = (TextView)findViewById(R.id.section2title);

        mSection2info = (TextView)findViewById(R.id.section2info);

		mSection2List = (NonScrollableListView)findViewById(R.id.section2);
        mSection2List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection2ListClick(position);
            }
        });
		// Section 2 lists one row per output of the cached copy. The title and hint below switch
		// between lines for lighting products and stations for the rest.
		mSection2Adapter = new Section2Adapter(this, R.layout.reverse_custom_listitem, DataManager.getInstance().getDeviceCache(device));
		mSection2List.setAdapter(mSection2Adapter);
		mSection2title = (TextView)findViewById(R.id.section2title);
		if (device.isLightingProduct()) {
			mSection2title.setText(getString(R.string.linesName));
		} else {
			mSection2title.setText(getString(R.string.stationsName));
		}
		mSection2info = (TextView)findViewById(R.id.section2info);
		if (device.isLightingProduct()) {
			mSection2info.setText(getString(R.string.selectALineToChangeItsName));
		} else {
			mSection2info.setText(getString(R.string.selectAStationToChangeItsName));
		}


        mSection3List = (NonScrollableListView)findViewById(R.id.section3);
        mSection3List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection3ListClick(position);
            }
        });
        // Section 3 is built on the live device and starts with recover, erase and update all
        // available and greyed. The flags are narrowed below, and the grey state is settled by
        // setOnline.
        mSection3Adapter = new Section3Adapter(this, R.layout.custom_listitem, device, App.getInstance().getPackageName());
        mSection3List.setAdapter(mSection3Adapter);

        mSection4title = (TextView)findViewById(R.id.section4title);
        mSection4List = (NonScrollableListView)findViewById(R.id.section4);
        mSection4List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection4ListClick(position);
            }
        });
        mSection4Adapter = new Section4Adapter(this, R.layout.custom_listitem, device, App.getInstance().getPackageName());
        mSection4List.setAdapter(mSection4Adapter);

        // Section 4 (backup and restore) stays hidden unless the device has outputs, is IJC
        // compatible with a non-empty IJC id, and a user token exists. Devices reached over the
        // network must also see HTTP_BaseLink report online; other devices show it whatever the
        // connectivity.
        if (device.manufacturerData.getNbOut() != 0 && device.isIJCCompatible() &&
                !device.manufacturerData.getIdIJC().isEmpty() && !App.getInstance().getUserToken().isEmpty()) {
            if (device.communicationData.isByNet()) {
                if (HTTP_BaseLink.getInstance().isOnline()) {
                    mSection4List.setVisibility(View.VISIBLE);
                    mSection4title.setVisibility(View.VISIBLE);
                }
            } else {
                mSection4List.setVisibility(View.VISIBLE);
                mSection4title.setVisibility(View.VISIBLE);
            }
        }

        // A device with zero outputs loses the erase and recover rows, so getCount drops by two,
        // e.g. from 5 to 3 on a product that is not Wi-Fi.
        if(device.manufacturerData.getNbOut() == 0){
            mSection3Adapter.setEraseAvailable(false);
            mSection3Adapter.setRecoverAvailable(false);
        }

        // The firmware update row is kept only when the device is reached over Bluetooth with no
        // parent Bluetooth device, and VersionManager reports an update for this package.
        if(device.communicationData.isByBluetooth() && device.communicationData.getParentBluetoothDevice() == null &&
                VersionManager.isUpdateAvailable(this, device, App.getInstance().getPackageName())) {
            mSection3Adapter.setDfuAvailable(true);
        }else{
            mSection3Adapter.setDfuAvailable(false);
        }

		// Must run after mSection3Adapter and both mode buttons exist, since setOnline touches all
		// three. A device that is being accessed asynchronously is treated as offline.
		setOnline(device.communicationData.isOnline() && !device.isAsynchronouslyAccessed());

		// Section 2 title, hint and list are hidden for every manufacturer type named in both
		// groups; any other type keeps the rename list visible.
		switch(device.manufacturerData.getType()){
			case CtesWFBL.MTYPE_LR_BST_25_US:
			case CtesWFBL.MTYPE_WFMB_EU:
			case CtesWFBL.MTYPE_LR_BST_25_EU:
			case CtesWFBL.MTYPE_LRMB_EU:
            case CtesWFBL.MTYPE_LRMS_RS485_EU:
			case CtesWFBL.MTYPE_BLNR:
			case CtesWFBL.MTYPE_LRMS_EU:
            case CtesWFBL.MTYPE_LRMS_US:
			case CtesWFBL.MTYPE_LRFL_US:
			case CtesWFBL.MTYPE_WFMB_US:
            case CtesWFBL.MTYPE_LRFL_EU:
			case CtesWFBL.MTYPE_LRMS_RS485_US:
				mSection2info.setVisibility(NonScrollableListView.GONE);
				mSection2List.setVisibility(NonScrollableListView.GONE);
				mSection2title.setVisibility(NonScrollableListView.GONE);
				break;
		    case CtesWFBL.MTYPE_LRMB_US:
		    case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US:
		    case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU:
                mSection2info.setVisibility(NonScrollableListView.GONE);
                mSection2List.setVisibility(NonScrollableListView.GONE);
                mSection2title.setVisibility(NonScrollableListView.GONE);
		    default:
		        break;
		}

		mSection5title = (TextView)findViewById(R.id.section5title);

        mSection5info = (TextView)findViewById(R.id.section5info);

		mSection5List = (NonScrollableListView)findViewById(R.id.section5);
		mSection5Adapter = new Section5Adapter(this, R.layout.internet_listitem);
		mSection5List.setAdapter(mSection5Adapter);

        // Only MTYPE_BLAG shows section 5, with legalNoticesInfo as its hint text; every other
        // type hides its title, hint and list.
        if(device.manufacturerData.getType() == CtesWFBL.MTYPE_BLAG) {
            mSection5title.setVisibility(View.VISIBLE);
            mSection5info.setText(getString(R.string.legalNoticesInfo));
            mSection5info.setVisibility(View.VISIBLE);
            mSection5List.setVisibility(View.VISIBLE);
        } else {
            mSection5title.setVisibility(View.GONE);
            mSection5info.setVisibility(View.GONE);
            mSection5List.setVisibility(View.GONE);
        }

		mSection6title = (TextView)findViewById(R.id.section6title);
        // Section 6 has no list of its own, and its title is hidden for every device.
        mSection6title.setVisibility(View.GONE);

		mSection7List = (NonScrollableListView)findViewById(R.id.section7);
		// Section 7 holds the automatic water budget switch, bound to the live device.
		mSection7Adapter = new Section7Adapter(this, R.layout.internet_listitem, device);
		mSection7List.setAdapter(mSection7Adapter);

		// The switch row is visible only for MTYPE_SMART_IS devices that have a non-empty IJC id.
		if (device.manufacturerData.getType() == CtesWFBL.MTYPE_SMART_IS && !device.manufacturerData.getIdIJC().isEmpty()) {
            mSection7List.setVisibility(View.VISIBLE);
        } else {
            mSection7List.setVisibility(View.GONE);
        }
	}

	@Override
	protected void onResume(){
    	super.onResume();
		// The lists are redrawn from current data first; a push received while the screen was away
		// is then handled by handleDeviceUpdate.
		updateUI();
	    if (App.getInstance().pushHasBeenReceived) {
            handleDeviceUpdate(device);
        }
	}

	/**
	 * Offline greys the three maintenance rows instead of removing them and disables both mode
	 * buttons. The available flags are untouched, so the row count does not change. The grey flags
	 * are read only inside getView, hence the notify at the end.
	 */
	protected void setOnline(boolean online){
    	mSection3Adapter.setRecoverGrey(!online);
    	mSection3Adapter.setEraseGrey(!online);
    	mSection3Adapter.setDfuGrey(!online);

		mIrrigationButton.setEnabled(online);
		mMistingButton.setEnabled(online);

    	mSection3Adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key records RESULT_CANCELED before the superclass performs its normal handling,
		// so leaving by back does not report the DFU or BAD_MODE codes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Identity section drawn from the cached product. getCount returns 1, so only position 0 is
	 * drawn: the device name with an icon tinted in the primary color. The branches for positions
	 * 1 and 2 (security key or location) are not reached while the count stays at 1.
	 */
	protected class Section1Adapter extends ArrayAdapter<String>{
	    
		protected Context mContext;
		protected Product mProduct;
		
		public Section1Adapter(Context context, int layoutResourceId, Product product) {
			super(context, layoutResourceId);
            mContext = context;
            mProduct = product;
		}

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Holder holder;

            // Rows are inflated once and recycled through convertView. The Holder stored in the
            // tag spares the findViewById lookups on reuse.
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

                holder = new Holder();

                row = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.ivProduct = row.findViewById(R.id.productImageView);
                holder.tvTitle = row.findViewById(R.id.titleTextView);

                row.findViewById(R.id.infoTextView).setVisibility(View.GONE);

                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            switch (position){
                case 0:
                    holder.ivProduct.setImageResource(R.drawable.name);
                    // mutate() gives this ImageView its own drawable state, so the color filter
                    // does not tint other users of the same drawable resource.
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    holder.tvTitle.setText(mProduct.generalData.getName());
                    break;

                case 1:
                    // Position 1 shows the security key for Bluetooth devices that are either not
                    // hybrid, or hybrid but reached directly over Bluetooth with no parent device.
                    // Every other device gets the location row there.
                    if (device.isBluetooth() && (!device.isHybridProduct() || (device.communicationData.isByBluetooth() && device.communicationData.getParentBluetoothDevice() == null))) {
                        holder.ivProduct.setImageResource(R.drawable.padlock);
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                        holder.tvTitle.setText(R.string.clefsecurite);
                    }
                    else {
                        holder.ivProduct.setImageResource(R.drawable.location_pin);
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                        holder.tvTitle.setText(R.string.location);
                    }
                    break;

                case 2:
                    holder.ivProduct.setImageResource(R.drawable.location_pin);
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    holder.tvTitle.setText(R.string.location);
                    break;
            }
            return row;
        }

        @Override
        public int getCount() {
            return 1;
        }


        class Holder{
            ImageView ivProduct;
            TextView tvTitle;
        }
	}

	/**
	 * Lists the names of outputs, lighting lines or agricultural programs of the cached product,
	 * depending on the product kind. Each row title is the 1-based index, so position 0 shows "1"
	 * and position 5 shows "6".
	 */
	protected class Section2Adapter extends ArrayAdapter<int[]> {

	    protected Context mContext;
	    protected int mLayoutResourceId;
		protected Product mProduct;
	    
		public Section2Adapter(Context context, int layoutResourceId, Product product) {
	        super(context, layoutResourceId);
	        mContext = context;
	        mLayoutResourceId = layoutResourceId;
	        mProduct = product;
	    }

		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        Holder holder;

	        View view = convertView;
	        if (view == null) {
	            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
	            view = inflater.inflate(mLayoutResourceId, parent, false);
	            holder = new Holder();
	            holder.titleTextView = view.findViewById(R.id.titleTextView);
				holder.nameTextView = view.findViewById(R.id.infoTextView);
				view.findViewById(R.id.productImageView).setVisibility(View.GONE);
				view.findViewById(R.id.alertImageView).setVisibility(View.GONE);
	            view.setTag(holder);

	        } else {
	            holder = (Holder) view.getTag();
	        }
	        String name = "";
	        // The backing collection is chosen in the same order as in handleSection2ListClick:
	        // lighting lines first, then MTYPE_BLAG programs, then outputs. Every position below
	        // getNbOut must exist in the chosen collection.
	        if (mProduct.isLightingProduct()) {
				name = mProduct.lightingData.mLines[position].getName();
			} else if (mProduct.manufacturerData.getType() == CtesWFBL.MTYPE_BLAG) {
				name = mProduct.agriculturalData.mPrograms[position].getName();
			} else {
				name = mProduct.outputs.get(position).getName();
			}
	        holder.titleTextView.setText(String.valueOf(position + 1));
	        if (name != null) {
	        	holder.nameTextView.setText(name);
	        }
	        return view;
	    }

		/**
		 * The row count comes from getNbOut, not from the size of the backing collection; with
		 * zero outputs the list is empty.
		 */
		@Override
		public int getCount() {
			return mProduct.manufacturerData.getNbOut();
		}
		
		class Holder {
			TextView titleTextView;
			TextView nameTextView;
		}
	}


    /**
     * Device details followed by the maintenance actions. Positions 0 and 1 are the default name
     * and software version. Wi-Fi products that are not radio products add an SSID row at 2. The
     * remaining positions hold recover, erase and firmware update in that order, skipping any
     * action whose available flag is false.
     */
    private class Section3Adapter extends ArrayAdapter<String>{

        protected Product mProduct;
        protected Context mContext;
        String mPackageName;

        /**
         * The available flags remove rows and change getCount. The grey flags keep a row but draw
         * its title in darker_gray instead of red or the primary color.
         */
        boolean mDfuAvailable;
        boolean mEraseAvailable;
        boolean mRecoverAvailable;
        boolean mDfuGrey;
        boolean mEraseGrey;
        boolean mRecoverGrey;

        void setDfuAvailable(boolean available){
        	mDfuAvailable = available;
		}
        void setEraseAvailable(boolean available){
            mEraseAvailable = available;
        }
        void setRecoverAvailable(boolean available){
            mRecoverAvailable = available;
        }

        void setDfuGrey(boolean grey){
            mDfuGrey = grey;
        }
        void setEraseGrey(boolean grey){
            mEraseGrey = grey;
        }
        void setRecoverGrey(boolean grey){
            mRecoverGrey = grey;
        }

        /**
         * Every action starts available and greyed; onCreate narrows availability and setOnline
         * sets the grey state before the lists are first drawn.
         */
        public Section3Adapter(Context context, int layoutResourceId, Product product, String packageName) {
            super(context, layoutResourceId);
            mContext = context;
            mProduct = product;
            mPackageName = packageName;
            mDfuAvailable = true;
            mEraseAvailable= true;
            mRecoverAvailable= true;
            mDfuGrey = true;
            mEraseGrey= true;
            mRecoverGrey= true;
        }

        class Holder {
            TextView tvTitle;
            TextView tvInfo;
        }

        // Unavailable actions are removed from the list; Wi-Fi products get an extra SSID row
        @Override
        public int getCount() {
            // Worked counts: with all three actions available the result is 5, or 6 with the SSID
            // row. With erase and recover unavailable it is 3, or 4 with SSID. With all three
            // unavailable it is 2, or 3 with SSID.
            int nbItemsMax = 5;
            int nbRemoved = 0;
            if(!mRecoverAvailable){
                ++nbRemoved;
            }
            if(!mEraseAvailable){
            	++ nbRemoved;
            }
            if(!mDfuAvailable){
            	++ nbRemoved;
			}

            if(mProduct.isWifi() && !mProduct.isRadioProduct()) {
                --nbRemoved;
            }
            return nbItemsMax - nbRemoved;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Holder holder;


            // The SSID and action rows get their text and color only when a row is first inflated,
            // and a row reused from convertView keeps what it was given then. Positions 0 and 1
            // are rewritten on every call further down.
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

                holder = new Holder();

                row = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.tvTitle = row.findViewById(R.id.titleTextView);
                holder.tvInfo = row.findViewById(R.id.infoTextView);

				row.findViewById(R.id.productImageView).setVisibility(View.GONE);
				row.findViewById(R.id.alertImageView).setVisibility(View.GONE);

                row.setTag(holder);

                if(mProduct.isWifi() && !mProduct.isRadioProduct()) {
                    // Example with recover unavailable but erase and update available: position 3
                    // shows erase and position 4 the update. The same cascade is repeated in
                    // handleSection3ListClick, and the two must stay in step.
                    switch (position) {
                        case 2:
                            holder.tvTitle.setText(mContext.getString(R.string.ssid));
                            holder.tvInfo.setText(device.generalData.getSsidInstall());
                            break;

                        case 3:
                            if (mRecoverAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText(mContext.getString(R.string.recoverAlertTitle));
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mRecoverGrey ? android.R.color.darker_gray : R.color.redcolor));
                            } else if(mEraseAvailable){
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText(mContext.getString(R.string.effacerprogdurees));
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mEraseGrey? android.R.color.darker_gray : R.color.redcolor));
                            } else if(mDfuAvailable){
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mDfuGrey? android.R.color.darker_gray : R.color.primary));
                            }
                            break;

                        case 4:
                            if (mRecoverAvailable) {
                                if(mEraseAvailable){
                                    holder.tvInfo.setVisibility(View.GONE);
                                    holder.tvTitle.setText(mContext.getString(R.string.effacerprogdurees));
                                    holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mEraseGrey? android.R.color.darker_gray : R.color.redcolor));
                                } else if(mDfuAvailable){
                                    holder.tvInfo.setVisibility(View.GONE);
                                    holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                                    holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mDfuGrey ? android.R.color.darker_gray : R.color.primary));
                                }
                            } else if(mDfuAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mDfuGrey ? android.R.color.darker_gray : R.color.primary));
                            }
                            break;

                        case 5:
                            holder.tvInfo.setVisibility(View.GONE);
                            holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                            holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mDfuGrey ? android.R.color.darker_gray : R.color.primary));
                            break;

                        default:
                            break;
                    }
                } else {
                    // Without the SSID row the actions start at 2. With all three available, 2 is
                    // recover, 3 is erase and 4 is the update. With only the update available,
                    // position 2 is the update and getCount is 3.
                    switch (position) {
                        case 2:
                            if (mRecoverAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText(mContext.getString(R.string.recoverAlertTitle));
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mRecoverGrey ? android.R.color.darker_gray : R.color.redcolor));
                            } else if (mEraseAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText(mContext.getString(R.string.effacerprogdurees));
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mEraseGrey ? android.R.color.darker_gray : R.color.redcolor));
                            } else if (mDfuAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mDfuGrey ? android.R.color.darker_gray : R.color.primary));
                            }
                            break;
                        case 3:
                            if (mRecoverAvailable) {
                                if (mEraseAvailable) {
                                    holder.tvInfo.setVisibility(View.GONE);
                                    holder.tvTitle.setText(mContext.getString(R.string.effacerprogdurees));
                                    holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mEraseGrey ? android.R.color.darker_gray : R.color.redcolor));
                                } else if (mDfuAvailable) {
                                    holder.tvInfo.setVisibility(View.GONE);
                                    holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                                    holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mDfuGrey ? android.R.color.darker_gray : R.color.primary));
                                }
                            } else if (mDfuAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mDfuGrey ? android.R.color.darker_gray : R.color.primary));
                            }
                            break;
                        case 4:
                            holder.tvInfo.setVisibility(View.GONE);
                            holder.tvTitle.setText(mContext.getString(R.string.majlogicielle));
                            holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, mDfuGrey ? android.R.color.darker_gray : R.color.primary));
                            break;
                        default:
                            break;
                    }
                }
            }else {
                holder = (Holder) row.getTag();
            }

            // Positions 0 and 1 are written on every bind, so the default name and software
            // version follow the product's current values even on recycled rows.
            switch (position) {
                case 0:
                    holder.tvTitle.setText(mContext.getString(R.string.defaultName));
                    holder.tvInfo.setText(mProduct.getDefaultName());
                    break;
                case 1:
                    holder.tvTitle.setText(mContext.getString(R.string.softwareVersion));
                    holder.tvInfo.setText(mProduct.manufacturerData.getVSoftString());
                    break;

                default:
                    break;
            }
            return row;
        }
    }

	/**
	 * Two fixed rows, create a backup and restore from a save, both in the primary color;
	 * handleSection4ListClick maps their positions to actions.
	 */
	private class Section4Adapter extends ArrayAdapter<String>{

    	protected Product mProduct;
    	protected Context mContext;
    	String mPackageName;

		public Section4Adapter(Context context, int layoutResourceId, Product product, String packageName) {
			super(context, layoutResourceId);
			mContext = context;
			mProduct = product;
			mPackageName = packageName;
		}

		class Holder {
			TextView tvTitle;
			TextView tvInfo;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			Holder holder;


			if (row == null) {
				LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

				holder = new Holder();

				row = inflater.inflate(R.layout.custom_listitem, parent, false);
				holder.tvTitle = row.findViewById(R.id.titleTextView);
				holder.tvInfo = row.findViewById(R.id.infoTextView);

				row.findViewById(R.id.productImageView).setVisibility(View.GONE);
				row.findViewById(R.id.alertImageView).setVisibility(View.GONE);

				row.setTag(holder);
			}else {
				holder = (Holder) row.getTag();
			}

			switch (position) {
				case 0:
					holder.tvInfo.setVisibility(View.GONE);
					holder.tvTitle.setText(mContext.getString(R.string.createABackup));
					holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.primary));
					break;
				case 1:
					holder.tvInfo.setVisibility(View.GONE);
					holder.tvTitle.setText(mContext.getString(R.string.restoreFromASave));
					holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.primary));
					break;
				default:
					break;
			}
			return row;
		}
	}

	/**
	 * Single switch row for the power-hungry alert preference that DataManager stores per device.
	 * Its icon is two tinted layers combined in a LayerDrawable.
	 */
	private class Section5Adapter extends ArrayAdapter<String> {

        private Context mContext;

        public Section5Adapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId);
            mContext = context;
        }

        public class Holder {
            ImageView ivProduct;
            Switch prefSwitch;
            TextView tvTitle;
            TextView tvInfo;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Holder holder;

            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

                holder = new Holder();

                row = inflater.inflate(R.layout.internet_listitem, parent, false);
                holder.ivProduct = (ImageView)row.findViewById(R.id.productImageView);
                holder.prefSwitch = (Switch)row.findViewById(R.id.internetSwitch);
                holder.tvTitle = (TextView)row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView)row.findViewById(R.id.infoTextView);

                row.setTag(holder);

	            switch (position) {
	                case 0:
	                    // Both drawables are mutated before tinting so the yellow and grey filters
	                    // stay local to this icon. In the LayerDrawable the first layer is drawn
	                    // beneath the second.
	                    Drawable d1 = ContextCompat.getDrawable(mThisActivity, R.drawable.programme_out1);
	                    d1.mutate();
	                    d1.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_yellow), PorterDuff.Mode.SRC_ATOP);

	                    Drawable d2 = ContextCompat.getDrawable(mThisActivity, R.drawable.programme_out2);
	                    d2.mutate();
	                    d2.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);

	                    Drawable[] layers = {d1, d2};

	                    LayerDrawable ld = new LayerDrawable(layers);
	                    holder.ivProduct.setImageDrawable(ld);
	                    holder.tvTitle.setText(R.string.consoPileTitle);
	                    holder.tvInfo.setText(getString(R.string.consoPileAlert));
                        holder.tvInfo.setVisibility(View.VISIBLE);
	                    break;
	                default:
	                    break;
	            }
            } else {
                holder = (Holder) row.getTag();
            }

            // The listener is cleared before setChecked so that restoring the stored value does
            // not fire an older listener and write the value back; a fresh listener is attached
            // afterwards.
            holder.prefSwitch.setOnCheckedChangeListener(null);
            if (DataManager.getInstance().getPowerHungryAlertPreference(device)) {
                holder.prefSwitch.setChecked(true);
            } else {
                holder.prefSwitch.setChecked(false);
            }
            holder.prefSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DataManager.getInstance().setPowerHungryAlertPreference(device, isChecked);
                }
            });

            return row;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

    /**
     * Single row with the automatic water budget switch. The checked state is read from
     * generalData on every bind, so a call to updateUI puts the switch back to the stored value
     * after a refused change.
     */
    private class Section7Adapter extends ArrayAdapter<String>{

        private Context mContext;
        private Product mProduct;

        public Section7Adapter(Context context, int layoutResourceId, Product product) {
            super(context, layoutResourceId);
            mContext = context;
            mProduct = product;
        }

        class Holder {
            ImageView ivProduct;
            Switch optionSwitch;
            TextView tvTitle;
            TextView tvInfo;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            final Holder holder;

            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

                holder = new Holder();

                row = inflater.inflate(R.layout.internet_listitem, parent, false);
                holder.ivProduct = row.findViewById(R.id.productImageView);
                holder.optionSwitch = row.findViewById(R.id.internetSwitch);
                holder.tvTitle = row.findViewById(R.id.titleTextView);
                holder.tvInfo = row.findViewById(R.id.infoTextView);

                row.setTag(holder);

                switch (position) {
                    case 0:
                        holder.ivProduct.setImageResource(R.drawable.newsensoralert);
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                        holder.tvTitle.setText(R.string.automaticWaterBudget);
                        break;
                    default:
                        break;
                }
            } else {
                holder = (Holder) row.getTag();
            }
            holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.blackcolor));
            holder.tvInfo.setVisibility(View.GONE);

            // Same guard as in Section5Adapter: no listener is attached while the stored value is
            // applied.
            holder.optionSwitch.setOnCheckedChangeListener(null);
            if (mProduct.generalData.isUsingAutomaticWaterBudget()) {
                holder.optionSwitch.setChecked(true);
            } else {
                holder.optionSwitch.setChecked(false);
            }
            holder.optionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The switch is disabled at once to block repeated toggles. The network
                    // callbacks enable it again. The refusal popups reach the same state through
                    // updateUI, which rebinds this row and runs setEnabled(true) near the end of
                    // getView.
                    holder.optionSwitch.setEnabled(false);
                    if (App.getInstance().getUserToken().isEmpty()) {
                        showAccountConnexionRequiredPopup();
                    } else if (device.generalData.getWebSrv() != 1 && holder.optionSwitch.isChecked()) {
                        showInternetAccessRequiredPopup();
                    } else if (!device.generalData.isLocationSet() && holder.optionSwitch.isChecked()) {
                        showLocationRequiredPopup();
                    } else {
                        showBusy(true);
                        // The request carries the new checked state. Success shows a check popup
                        // with an empty message, and failure reports that internet is not
                        // available.
                        NetworkingModule.INSTANCE.updateModuleAutomaticWaterBudget(device, holder.optionSwitch.isChecked(), new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                                holder.optionSwitch.setEnabled(true);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                holder.optionSwitch.setEnabled(true);
                            }
                        });
                    }
                }
            });
            holder.optionSwitch.setEnabled(true);
            holder.ivProduct.setVisibility(View.GONE);
            return row;
        }
    }

    /**
     * Opens a rename dialog for the output, line or program at position and writes the accepted
     * name into the DataManager cache, then redraws section 2. The length limit is 31 for
     * Bluetooth V5 or hybrid products, 15 for other Bluetooth lighting products, 16 for
     * non-Bluetooth lighting products, and 12 otherwise.
     */
    public void handleSection2ListClick(final int position) {
        LayoutInflater fact = getLayoutInflater();
        LinearLayout linearLayout = new LinearLayout(mThisActivity);
        View v = fact.inflate(R.layout.simple_edittext_layout, linearLayout, false);

        final EditText nomEditText = (EditText) v.findViewById(R.id.editText);
        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        nomEditText.setFocusable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ChangerNom);
        builder.setMessage(R.string.changerlenommessage);

        String oldName;
        // oldName is assigned exactly once on every branch, which keeps it effectively final for
        // the TextWatcher below. The limit goes into mMaxLenghtInputFilter before mNameInputFilter
        // is attached.
        if (device.isBluetoothAndV5() || device.isHybridProduct()) {
            mMaxLenghtInputFilter = 31;
            if (device.isLightingProduct()) {
                oldName = DataManager.getInstance().getDeviceCache(device).lightingData.mLines[position].getName();
            } else if (device.manufacturerData.getType() == CtesWFBL.MTYPE_BLAG) {
                oldName = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[position].getName();
                mMaxLenghtInputFilter = 31;
            } else {
                oldName = DataManager.getInstance().getDeviceCache(device).outputs.get(position).getName();
            }
        } else if (device.isLightingProduct()) {
            oldName = DataManager.getInstance().getDeviceCache(device).lightingData.mLines[position].getName();
            if (device.isBluetooth()) {
                mMaxLenghtInputFilter = 15;
            } else {
                mMaxLenghtInputFilter = 16;
            }
        } else {
            if (device.manufacturerData.getType() == CtesWFBL.MTYPE_BLAG) {
                oldName = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[position].getName();
            } else {
                oldName = DataManager.getInstance().getDeviceCache(device).outputs.get(position).getName();
            }
            if (device.isBluetooth()) {
                mMaxLenghtInputFilter = 12;
            } else {
                mMaxLenghtInputFilter = 12;
            }
        }

        // Prefills the current name and places the cursor at its end.
        nomEditText.setText(oldName);
        nomEditText.setSelection(nomEditText.length());

        builder.setView(v);
        nomEditText.setFilters(new InputFilter[]{mNameInputFilter});
        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nomEditText.getWindowToken(),0);
            }
        });
        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the cached copy changes here; nothing in this handler writes to the device.
                String name = nomEditText.getText().toString();
                if (device.isLightingProduct()) {
                    DataManager.getInstance().getDeviceCache(device).lightingData.mLines[position].setName(name);
                } else if (device.manufacturerData.getType() == CtesWFBL.MTYPE_BLAG) {
                    DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[position].setName(name);
                } else {
                    DataManager.getInstance().getDeviceCache(device).outputs.get(position).setName(name);
                }
                mSection2Adapter.notifyDataSetChanged();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nomEditText.getWindowToken(),0);
            }
        });

        // AlertDialog creates its buttons during show(), so getButton is called only after it. The
        // positive button starts disabled and the watcher below enables it.
        final AlertDialog aDlg = builder.show();
        if(aDlg.getWindow() != null) {
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        aDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        nomEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                final Button okButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                String text = nomEditText.getText().toString();
                // Example: on a line named "Pool", OK stays disabled until the text changes.
                // Deleting one character gives "Poo" and enables it, while clearing the field or
                // typing "Pool" again disables it.
                if (text.length() == 0 || text.equals(oldName)) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Mirrors the row layout of Section3Adapter, so the same availability cascade turns a position
     * into recover, erase or update. The informational positions (0 to 2 with the SSID row, 0 and
     * 1 without) do nothing. The handlers receive a null view because they do not use it.
     */
    public void handleSection3ListClick(int position) {
        if (device.isWifi() && !device.isRadioProduct()) {
            switch (position) {
                case 3:
                    if (mSection3Adapter.mRecoverAvailable) {
                        onClickRecover(null);
                    } else if (mSection3Adapter.mEraseAvailable) {
                        onClickErase(null);
                    } else if (mSection3Adapter.mDfuAvailable) {
                        onClickDfu(null);
                    }
                    break;
                case 4:
                    if (mSection3Adapter.mRecoverAvailable) {
                        if (mSection3Adapter.mEraseAvailable) {
                            onClickErase(null);
                        } else if (mSection3Adapter.mDfuAvailable) {
                            onClickDfu(null);
                        }
                    } else if (mSection3Adapter.mDfuAvailable) {
                        onClickDfu(null);
                    }
                    break;
                case 5:
                    onClickDfu(null);
                    break;
                default:
                    break;
            }
        } else {
            switch (position) {
                case 2:
                    if (mSection3Adapter.mRecoverAvailable) {
                        onClickRecover(null);
                    } else if (mSection3Adapter.mEraseAvailable) {
                        onClickErase(null);
                    } else if (mSection3Adapter.mDfuAvailable) {
                        onClickDfu(null);
                    }
                    break;
                case 3:
                    if (mSection3Adapter.mRecoverAvailable) {
                        if (mSection3Adapter.mEraseAvailable) {
                            onClickErase(null);
                        } else if (mSection3Adapter.mDfuAvailable) {
                            onClickDfu(null);
                        }
                    } else if (mSection3Adapter.mDfuAvailable) {
                        onClickDfu(null);
                    }
                    break;
                case 4:
                    onClickDfu(null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Position 0 creates a backup and position 1 opens the backup list; any other position is
     * ignored.
     */
    public void handleSection4ListClick(int position) {
        switch (position){
            case 0:
                onClickSaveGhost();
                break;
            case 1:
                onClickLoadGhosts();
                break;
            default:
                break;
        }
    }

    /**
     * Opens BackupActivity with the app's slide animation; no result is requested.
     */
    private void onClickLoadGhosts(){
        Intent intent = new Intent(this, BackupActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Asks for a backup name and sends it with addBackupToModule. OK stays disabled for an empty
     * name or one equal to the device's general name. The busy indicator is turned on before the
     * request, and the callbacks show the success or failure popup.
     */
    private void onClickSaveGhost() {

        LayoutInflater fact = getLayoutInflater();
        LinearLayout linearLayout = new LinearLayout(mThisActivity);
        View v = fact.inflate(R.layout.simple_edittext_layout, linearLayout, false);
        final EditText nomEditText = (EditText) v.findViewById(R.id.editText);

        nomEditText.setFocusable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.createABackup);
        nomEditText.setHint(getString(R.string.nom));
        nomEditText.setSelection(0);

        builder.setView(v);
        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((InputMethodManager) (getSystemService(Context.INPUT_METHOD_SERVICE))).hideSoftInputFromWindow(nomEditText.getWindowToken(),0);
            }
        });
        builder.setPositiveButton(R.string.creer, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String name = nomEditText.getText().toString();
                showBusy(true);

                NetworkingModule.INSTANCE.addBackupToModule(device, name, new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.backupCreatedSuccessfully));
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                    }
                });


                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nomEditText.getWindowToken(),0);
            }
        });

    	// The buttons exist only after show(), so disabling OK and installing the watcher must
    	// come after this call.
    	final AlertDialog aDlg = builder.show();
        if(aDlg.getWindow() != null) {
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        aDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        nomEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                final Button okButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                String text = nomEditText.getText().toString();
                if (text.length() == 0 || text.equals(device.generalData.getName())) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Position 0 opens the device rename dialog and position 1 opens the location map; every other
     * position falls through to nothing.
     */
    public void handleSection1ListClick(int position) {
        switch (position) {
            case 0:
                LayoutInflater fact = getLayoutInflater();
                LinearLayout linearLayout = new LinearLayout(mThisActivity);
                View v = fact.inflate(R.layout.simple_edittext_layout, linearLayout, false);

                final EditText nomEditText = (EditText) v.findViewById(R.id.editText);
                nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                nomEditText.setFocusable(true);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.ChangerNom);
                builder.setMessage(R.string.changerlenommessage);
                nomEditText.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
                nomEditText.setSelection(nomEditText.length());

                builder.setView(v);
                // Name length limit: 15 for MTYPE_WFIP_US and MTYPE_WFIP_EU, 31 for Bluetooth V6,
                // 15 for other Bluetooth devices and 32 for the rest. The WFIP test runs first, so
                // those two types get 15 whatever their transport.
                if (device.manufacturerData.getType() == CtesWFBL.MTYPE_WFIP_US || device.manufacturerData.getType() == CtesWFBL.MTYPE_WFIP_EU) {
                    mMaxLenghtInputFilter = 15;
                } else if (device.isBluetooth()) {
                    if (device.isBluetoothAndV6()) {
                        mMaxLenghtInputFilter = 31;
                    } else {
                        mMaxLenghtInputFilter = 15;
                    }
                } else {
                    mMaxLenghtInputFilter = 32;
                }
                nomEditText.setFilters(new InputFilter[]{mNameInputFilter});
                builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nomEditText.getWindowToken(),0);
                    }
                });
                builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nomEditText.getText().toString();
                        // An empty name is ignored and the cached name stays as it was; a
                        // non-empty one updates only the cached copy before section 1 is redrawn.
                        if (name.length() > 0) {
                            DataManager.getInstance().getDeviceCache(device).generalData.setName(name);
                            mSection1Adapter.notifyDataSetChanged();
                        }
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nomEditText.getWindowToken(),0);
                    }
                });

                final AlertDialog aDlg = builder.show();
                if (aDlg.getWindow() != null) {
                    aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
                aDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

                nomEditText.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        String text = nomEditText.getText().toString();
                        final Button okButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                        // Compares against the cached name read at each keystroke, so typing the
                        // current name back leaves OK disabled.
                        if (text.length() == 0 || text.equals(DataManager.getInstance().getDeviceCache(device).generalData.getName())) {
                            okButton.setEnabled(false);
                        } else {
                            okButton.setEnabled(true);
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

                aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
                aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
                break;
            case 1:
                onClickLocation(null);
            default:
                break;
        }
    }

    /**
     * Opens MapActivity with the slide animation. The view argument is not read, so callers pass
     * null.
     */
    public void onClickLocation(View v) {

        Intent intent = new Intent(this, MapActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Ends the busy state before telling the user that an account is needed; OK has no handler and
     * only closes the dialog.
     */
    protected void showInternetAlert() {
        showBusy(false);

        AlertDialog.Builder builder =  new AlertDialog.Builder(mThisActivity); builder.setTitle(getString(R.string.accesinternet));
        builder.setMessage(getString(R.string.accountNecessary));
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog aLertdlg = builder.show();
        aLertdlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Non-cancelable, so back or a tap outside does not close it; the empty OK handler leaves the
     * default dismissal as the only effect.
     */
    protected void showBlackListedPopup() {
        showBusy(false);

        AlertDialog.Builder builder =  new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(R.string.deviceBlacklistedText);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog aLertdlg = builder.show();
        aLertdlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Runs on the main thread. After the superclass sees the event, this class acts only on events
     * for its own device and only while isResumed is set.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent pEvent) {
    	super.onProductEvent(pEvent);
        if (isResumed && pEvent.product != null && pEvent.product.equals(device)) {
            switch (pEvent.type) {

                // A successful read. The fresh device fields overwrite the cached copy, replacing
                // any unsent edits there, and then the lists redraw.
                case ProductEvent.DEVICE_UPDATED:
                    device.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                    SoundPlayer.getInstance().playSound(true);
                    showBusy(false);
                    updateUI();
                    updateAndReportDataSent();
                    break;

                case ProductEvent.ERROR_COM:
                    showBusy(false);
                    SoundPlayer.getInstance().playSound(false);
                	showBusy(false);
                    // mWarningTold keeps the lost-connection message from repeating while it stays
                    // set. A push received earlier is then handled on the same path as in
                    // onResume.
                    if(!mWarningTold) {
                    	SoundPlayer.getInstance().playSound(false);
                        App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                        mWarningTold = true;
                    }
                    if (App.getInstance().pushHasBeenReceived) {
                        handleDeviceUpdate(device);
                    }
                    updateUI();
                	break;
                	
                // Reached after recover() starts identification; onProductIdentification takes
                // over from here.
                case ProductEvent.DEVICE_IDENTIFIED:
                    onProductIdentification(device);
            		break;

                case ProductEvent.DEVICE_INTERNET_PARAMS_WRITTEN:
                    // When the network configuration needs updating, the server address is
                    // replaced with the literal below, saved, and sent with
                    // updateIJCModuleMetadata. The product is then saved again in every case, the
                    // Bluetooth connection is ended and the cache is refreshed from the device.
                    if (device.networkConfigurationShouldBeUpdated()) {
                        device.metadata.setServerIPAddress("203.0.113.35");
                        DataManager.getInstance().saveProduct(device);
                        NetworkingModule.INSTANCE.updateIJCModuleMetadata(device);
                    }
                    DataManager.getInstance().saveProduct(device);
                    BleManager.getInstance().endConnection();

                    device.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                    SoundPlayer.getInstance().playSound(true);
                    showBusy(false);
                    updateUI();
                    break;

                // After a write the busy state ends and updateAndReportDataSent runs. Unlike
                // DEVICE_UPDATED, the cache is not refreshed from the device here.
                case ProductEvent.DEVICE_WRITTEN:
                    showBusy(false);
                    updateUI();
                	updateAndReportDataSent();
                    if (App.getInstance().pushHasBeenReceived) {
                        handleDeviceUpdate(device);
                    }
            		break;

                case ProductEvent.DEVICE_MAINTENANCE:
                    SoundPlayer.getInstance().playSound(true);
                    showBusy(false);
                    updateUI();
                	break;

                // Waits 2000 ms, then plays the success sound and finishes with
                // INFO_ACTIVITY_RESULT_BAD_MODE. new Handler() binds to the current thread's
                // looper, which is the main one because of ThreadMode.MAIN.
                case ProductEvent.MODE_CHANGED:
                	new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SoundPlayer.getInstance().playSound(true);
                        	setResult(INFO_ACTIVITY_RESULT_BAD_MODE);
                        	finish();
                        }
                    }, 2000);
                	break;

                default:
                    break;
            }
        }
    }
    
    /**
     * Dialog to change or remove the device security key. Pending mStatusDetectRunnable callbacks
     * are removed before it opens, and this method does not post them again.
     */
    public void onClickClef(View v) {
    	mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
    	
        LayoutInflater fact = getLayoutInflater();
        LinearLayout linearLayout = new LinearLayout(mThisActivity);
        View vv = fact.inflate(R.layout.simple_edittext_layout, linearLayout, false);

        final EditText nomEditText = (EditText) vv.findViewById(R.id.editText);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.changerclef);
        builder.setMessage(getString(R.string.securityKeyChangeDescription));
        nomEditText.setHint(R.string.clefsecurite);
        nomEditText.setFocusable(true);
        // KeyInputFilter receives 4 for MTYPE_JORO and 7 for every other type; the field takes the
        // number input type.
        nomEditText.setFilters(new InputFilter[] {new KeyInputFilter(device.manufacturerData.getType() == CtesWFBL.MTYPE_JORO? 4 : 7)});

        nomEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        
        builder.setView(vv);
        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               	dialog.dismiss();
               	((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nomEditText.getWindowToken(),0);
            }
        });
        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               	dialog.dismiss();
                // The watcher enables OK only for 1 to 7 characters, so the largest value parsed
                // is 9999999, well inside the int range.
                final int mNewCode = Integer.parseInt(nomEditText.getText().toString());

                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nomEditText.getWindowToken(),0);
                // Demo devices do not talk to hardware: after a simulated 2000 ms exchange the key
                // is stored on both device and its cached copy. Real devices get writeSecurityCode
                // with the busy indicator on.
                if(device.isDemo()) {
                    emulateCommunication(2000, new Runnable() {
                        @Override
                        public void run() {
                            device.generalData.setBluetoothKey(mNewCode);
                            DataManager.getInstance().getDeviceCache(device).generalData.setBluetoothKey(mNewCode);
                            SoundPlayer.getInstance().playSound(true);
                        }
                    });
                } else {
                    showBusy(true);                
                    device.writeSecurityCode(mNewCode);
                }
            }
        });
        
        // Remove writes key 0 through writeSecurityCode straight away, with no demo branch.
        builder.setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               	dialog.dismiss();
               	((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nomEditText.getWindowToken(),0);
                showBusy(true);
                device.writeSecurityCode(0);
            }
        });

    	final AlertDialog aDlg = builder.show();
        if(aDlg.getWindow() != null) {
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    	// centerAlertDlg runs after show(), once the title and message views exist.
    	centerAlertDlg(aDlg);
    	aDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		nomEditText.addTextChangedListener(new TextWatcher() {
			 public void afterTextChanged(Editable s) {
				 String text = nomEditText.getText().toString();
				 final Button okButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
				 // Seven characters is the upper bound here even when the filter was built with 4.
				 if(text.length() == 0 || text.length() > 7) {
					 okButton.setEnabled(false);
					 
				 } else {
					 okButton.setEnabled(true);
				 }
			 }
			 public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			 
			 public void onTextChanged(CharSequence s, int start, int before, int count){}
		});
		aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
		aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
		aDlg.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(this, R.color.redcolor));
    }

    /**
     * Acts only when the device is online and not accessed asynchronously; otherwise the click
     * does nothing. Accepting hands the update to the caller by finishing with
     * INFO_ACTIVITY_RESULT_DFU.
     */
    public void onClickDfu(View v) {
        if(device.communicationData.isOnline() && !device.isAsynchronouslyAccessed()) {
            AlertDialog.Builder builder =  new AlertDialog.Builder(this);
            builder.setMessage(R.string.miseajourtitre);
            builder.setNegativeButton(R.string.plustard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(R.string.miseajour, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(INFO_ACTIVITY_RESULT_DFU);
                    finish();
                }
            });
            AlertDialog alertDialogDfu =  builder.show();
            // android.R.id.message is the dialog's message view; it is null-checked before
            // centering.
            TextView view = (TextView)alertDialogDfu.findViewById(android.R.id.message);
            if(view != null) {
                view.setGravity(Gravity.CENTER);
            }

            alertDialogDfu.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
            alertDialogDfu.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        }
    }

    /**
     * Resets the programs in the cached copy, then for real devices writes that copy to the device
     * through eraseRequest. Like the other actions, it does nothing while the device is offline or
     * accessed asynchronously.
     */
    public void onClickErase(View v) {
        if(device.communicationData.isOnline() && !device.isAsynchronouslyAccessed()) {
            AlertDialog.Builder builder =  new AlertDialog.Builder(this);
            builder.setTitle(R.string.resetAlertTitle);
            builder.setMessage(R.string.resetAlertText);
            builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Lighting products reset their lines and lighting status. MTYPE_BLAG resets
                    // its agricultural programs. Other products reset irrigation, and when misting
                    // data exists they reset it too and queue a manual command on the requester.
                    if (device.isLightingProduct()) {
                        DataManager.getInstance().getDeviceCache(device).lightingData.resetAll();
                        DataManager.getInstance().getDeviceCache(device).lightingStatusData.doReset();
                    } else {
                        if (device.manufacturerData.getType() == CtesWFBL.MTYPE_BLAG) {
                            DataManager.getInstance().getDeviceCache(device).agriculturalData.resetAll();
                        } else {
                            DataManager.getInstance().getDeviceCache(device).irrigationData.resetAll();
                            if (DataManager.getInstance().getDeviceCache(device).mistingData != null) {
                                DataManager.getInstance().getDeviceCache(device).mistingData.resetAll();
                                device.getRequester().setNewCmdManual(0x02);
                            }
                        }
                    }
                    // For demo devices the direction is reversed: after the simulated delay the
                    // reset cache is copied into device.
                    if (device.isDemo()) {
                        emulateCommunication(2000, new Runnable() {
                            @Override
                            public void run() {
                                SoundPlayer.getInstance().playSound(true);
                                DataManager.getInstance().getDeviceCache(device).copyFieldsTo(device);
                            }
                        });
                    } else {
                        eraseRequest();
                    }
                }
            });
            AlertDialog aDlg = builder.show();
            aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
            aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.redcolor));
        }
    }

    /**
     * Discards local edits. IJC-compatible devices drop the cache and are identified again through
     * recover(). Other devices have the cache overwritten with the live device fields, with the
     * misting state copied explicitly for MTYPE_BLNR, and sections 1 and 2 redraw.
     */
    public void onClickRecover(View v) {
        
        if(device.communicationData.isOnline() && !device.isAsynchronouslyAccessed()) {
            AlertDialog.Builder builder =  new AlertDialog.Builder(this);
            builder.setTitle(R.string.recoverAlertTitle);
            builder.setMessage(R.string.recoverAlertMessage);
            builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(R.string.recover, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (device.isIJCCompatible()) {
                        recover();
                    } else {
                        device.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                        if (device.manufacturerData.getType() == CtesWFBL.MTYPE_BLNR) {
                            DataManager.getInstance().getDeviceCache(device).mistingData.setMistingState(device.mistingData.getMistingState());
                        }
                        mSection1Adapter.notifyDataSetChanged();
                        mSection2Adapter.notifyDataSetChanged();
                        SoundPlayer.getInstance().playSound(true);
                    }
                }
            });
            AlertDialog aDlg = builder.show();
            aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
            aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.redcolor));
        }
    }

    /**
     * Counts UTF-8 bytes rather than characters: "abc" gives 3, "é" gives 2 and "€" gives 3. UTF-8
     * is a charset every Java platform must support, so the one-byte fallback in the catch is not
     * expected to run.
     */
    @Override
    protected int utf8Length(String text) {
        byte[] utf8;
        try {
            utf8 = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            utf8 = new byte[1];
            utf8[0] = (byte) 0x00;
        }
        return utf8.length;
    }

    /**
     * The dialog title id is not exposed in android.R, so it is looked up by name in the android
     * package. Either view may be absent, hence the two null checks.
     */
    protected void centerAlertDlg(AlertDialog aDlg) {
        int textViewId = getResources().getIdentifier("alertTitle", "id", "android");
        TextView tvAlert = (TextView)aDlg.findViewById(textViewId);

        if(tvAlert != null) {
            tvAlert.setGravity(Gravity.CENTER);
        }
        tvAlert = (TextView)aDlg.findViewById(android.R.id.message);
        if(tvAlert != null) {
            tvAlert.setGravity(Gravity.CENTER);
        }
    }
    
    /**
     * Writes the whole cached configuration to the device with a null second argument, after
     * turning the busy indicator on.
     */
    protected void eraseRequest() {
    	showBusy(true);
    	device.writeConfiguration(DataManager.getInstance().getDeviceCache(device), null);
    }

    /**
     * Turns the busy indicator on and asks the device to write the given internet parameters,
     * passing false as the flag.
     */
    protected void writeInternetParamsRequest(GeneralData dd) {
        showBusy(true);
        device.writeInternetParams(dd, false);
    }

    /**
     * The cached copy is dropped before identification starts. The DEVICE_IDENTIFIED event that
     * follows for this device is handled in onProductEvent.
     */
    protected void recover() {
        showBusy(true);
    	DataManager.getInstance().dropCurrent(device);
    	device.identification();
    }

    protected void updateModeButtons(boolean misting) {
        if (misting) {
            selectModeButton(mMistingButton);
        } else {
            selectModeButton(mIrrigationButton);
        }
    }

    /**
     * Matches by view id, so exactly one of the two buttons ends up selected. A button whose id
     * matches neither would leave both deselected.
     */
    protected void selectModeButton(Button button) {
        Button[] buttons = { mIrrigationButton, mMistingButton };
        for (int i = 0; i < buttons.length; i++) {
            Button b = buttons[i];
            if (b.getId() == button.getId()) {
                b.setSelected(true);
            } else {
                b.setSelected(false);
            }
        }
    }

    /**
     * Redraws all six section lists after the superclass update. This is also how the
     * Section7Adapter switch returns to its stored value after a refused change.
     */
    @Override
    protected void updateUI() {
    	super.updateUI();
    	
    	mSection1Adapter.notifyDataSetChanged();
    	mSection2Adapter.notifyDataSetChanged();
    	mSection3Adapter.notifyDataSetChanged();
    	
    	mSection4Adapter.notifyDataSetChanged();
    	mSection5Adapter.notifyDataSetChanged();
        mSection7Adapter.notifyDataSetChanged();
    }

    /**
     * Shown when the water budget switch is used without a user token. OK calls updateUI, which
     * rebinds the switch to the stored value and enables it again.
     */
    @Override
    public void showAccountConnexionRequiredPopup() {
        AlertDialog.Builder aLertdlgBuilder = new AlertDialog.Builder(mThisActivity);
        aLertdlgBuilder.setTitle(getString(R.string.automaticWaterBudget));
        aLertdlgBuilder.setMessage(getString(R.string.accountRequiredToUseThisFeature));
        aLertdlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateUI();
            }
        });

        AlertDialog aLertdlg = aLertdlgBuilder.show();
        aLertdlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Shown when switching the water budget on while getWebSrv() is not 1; OK resets the switch
     * through updateUI.
     */
    private void showInternetAccessRequiredPopup() {
        AlertDialog.Builder aLertdlgBuilder = new AlertDialog.Builder(mThisActivity);
        aLertdlgBuilder.setTitle(getString(R.string.automaticWaterBudget));
        aLertdlgBuilder.setMessage(getString(R.string.internetAccessRequiredToUseThisFeature));
        aLertdlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateUI();
            }
        });

        AlertDialog aLertdlg = aLertdlgBuilder.show();
        aLertdlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Shown when switching the water budget on before a location is set; OK resets the switch
     * through updateUI.
     */
    private void showLocationRequiredPopup() {
        AlertDialog.Builder aLertdlgBuilder = new AlertDialog.Builder(mThisActivity);
        aLertdlgBuilder.setTitle(getString(R.string.automaticWaterBudget));
        aLertdlgBuilder.setMessage(getString(R.string.pleaseIndicateYourControllerLocation));
        aLertdlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateUI();
            }
        });

        AlertDialog aLertdlg = aLertdlgBuilder.show();
        aLertdlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Single row showing the product's power source type as text. The title is set only when the
     * row is first inflated, while the value is refreshed on every bind.
     */
    private class Section8Adapter extends ArrayAdapter<String> {

        private Context mContext;
        private Product mProduct;

        Section8Adapter(Context context, int layoutResourceId, Product product) {
            super(context, layoutResourceId);
            mContext = context;
            mProduct = product;
        }

        class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Holder holder;

            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

                holder = new Holder();

                row = inflater.inflate(R.layout.custom_listitem, parent, false);

                holder.ivProduct = row.findViewById(R.id.productImageView);
                holder.ivProduct.setVisibility(View.GONE);

                holder.ivAlert = row.findViewById(R.id.alertImageView);
                holder.ivAlert.setVisibility(View.GONE);

                holder.tvTitle = row.findViewById(R.id.titleTextView);
                holder.tvInfo = row.findViewById(R.id.infoTextView);

                if (position == 0) {
                    holder.tvTitle.setText(R.string.powerSource);
                }

                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            // The power source type is shown through its toString(), so the displayed text is
            // whatever that type returns.
            holder.tvInfo.setText(mProduct.generalData.getPowerSourceType().toString());
            return row;

        }

        @Override
        public int getCount() {
            return 1;
        }
    }

}
