/*
 * Shows the saved backups of the current device as a selectable list and lets the user restore one
 * or delete one. onCreate reads the backups DataManager already holds, sorts them by creation date
 * with the newest first, and binds them to BackupsListAdapter. onResume asks NetworkingModule to
 * fetch them again and refills that same list in place. Tapping a row stores its id in the
 * adapter, whose notifyDataSetChanged re-sorts the list, enables or dims the restore option and
 * toggles the empty placeholder. Restoring copies the chosen backup into the device cache, sends
 * module and programs to the platform, and closes the activity whatever the outcome; deleting is
 * done through a context menu that is registered only between onResume and onPause.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backups list is shared by the activity and its adapter, so every callback refills it with
 * clear and add rather than replacing it, and the adapter sees the new contents.
 */
public class BackupActivity extends WFBLActivity {
    /**
     * Item ids of the two context-menu entries, matched in onContextItemSelected.
     */
    static final int CONTEXT_MENU_REMOVE_ITEM = 102;
    static final int CONTEXT_MENU_CANCEL = 103;

    /**
     * Last result of loadProductBackups; its "values" array holds one JSON object per backup.
     */
    private JSONObject backupsJson;
    private ArrayList<JSONObject> backups;
    private ListView mBackupsList;
    private RelativeLayout holder;

    private BackupsListAdapter mBackupsListAdapter;

    private TextView mOptionTextView;
    /**
     * Set when the context menu opens on a row and read later when Remove is picked, because
     * onContextItemSelected is not given the row.
     */
    private JSONObject backupToSuppress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_backup);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.backups);

        mOptionTextView = findViewById(R.id.optionTextView);
        mOptionTextView.setText(R.string.restore);
        // Restore stays disabled until the adapter's notifyDataSetChanged sees a non-empty
        // selected id.
        mOptionTextView.setEnabled(false);
        mOptionTextView.setAlpha(0.5f);
        mOptionTextView.setVisibility(View.VISIBLE);
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionClick();
            }
        });

        // Get backups Json
        backupsJson = DataManager.getInstance().loadProductBackups(device);
        backups = new ArrayList<>();
        // optJSONArray gives null when "values" is missing or is not an array, which leaves the
        // list empty, and optJSONObject skips entries that are not objects.
        JSONArray jsonArray = backupsJson.optJSONArray("values");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject backup = jsonArray.optJSONObject(i);
                if (backup != null) {
                    backups.add(backup);
                }
            }
        }

        holder = findViewById(R.id.holder);
        // Set here because the adapter's notifyDataSetChanged, which normally toggles the
        // placeholder, has not run yet.
        if(backups.size() == 0)
            holder.setVisibility(View.VISIBLE);

        // Prepare adapter for backups list
        mBackupsList = findViewById(R.id.backupsListView);
        // Compares rhs to lhs, so a larger getDateMillis value sorts first. For example, with lhs
        // at 1000 and rhs at 2000 the result is positive, so lhs is placed after rhs.
        Comparator<JSONObject> comparator = new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                long ms1 = WFBLUtils.getDateMillis(rhs.optString("createdAt"));
                long ms2 = WFBLUtils.getDateMillis(lhs.optString("createdAt"));
                return ((Long)ms1).compareTo(ms2);
            }
        };
        Collections.sort(backups, comparator);

        mBackupsListAdapter = new BackupsListAdapter(mThisActivity, R.layout.custom_listitem, backups);
        mBackupsList.setAdapter(mBackupsListAdapter);
        mBackupsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
                // Selection is kept by id, not by position, so it survives the re-sort done in
                // notifyDataSetChanged, which also redraws the checkmark and enables the restore
                // option.
                mBackupsListAdapter.setSelectedItem(backups.get(position).optString("id"));
                mBackupsListAdapter.notifyDataSetChanged();
            }
        });
    }


    private void onOptionClick() {
        // A disabled view ignores clicks, so a second tap while the restore is running does
        // nothing.
        mOptionTextView.setEnabled(false);
        mOptionTextView.setAlpha(0.5f);

        // getSelectedItem returns null when the stored id matches no row. The selection is then
        // reset to "", and notifyDataSetChanged keeps the option disabled.
        if (mBackupsListAdapter.getSelectedItem() != null) {
            JSONObject backupJson = mBackupsListAdapter.getSelectedItem().optJSONObject("backup");
            if (backupJson != null) {
                // Only the name, the outputs and one kind of specific data are taken from the
                // converted product. Everything else in the cache is left as it was.
                Product product = DataManager.getInstance().convertIJCModuleToProduct(backupJson);
                if (product != null) {
                    DataManager.getInstance().getDeviceCache(device).generalData.setName(product.generalData.getName());

                    // Copy outputs
                    for (int i = 0; i < product.outputs.size() & i < DataManager.getInstance().getDeviceCache(device).outputs.size(); i++) {
                        product.outputs.get(i).copyFieldsTo(DataManager.getInstance().getDeviceCache(device).outputs.get(i));
                    }

                    // The chain stops at the first kind that both the cache and the product have,
                    // tested in the order irrigation, lighting, then agricultural.
                    if (DataManager.getInstance().getDeviceCache(device).irrigationData != null && product.irrigationData != null) {
                        // Copy specific irrigation data
                        product.irrigationData.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).irrigationData);
                    } else if (DataManager.getInstance().getDeviceCache(device).lightingData != null && product.lightingData != null) {
                        // Copy specific lighting data
                        product.lightingData.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).lightingData);
                    } else if (DataManager.getInstance().getDeviceCache(device).agriculturalData != null && product.agriculturalData != null) {
                        // Copy specific agricultural data
                        product.agriculturalData.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).agriculturalData);
                    }
                }
            }
            // Reached even when the backup has no "backup" object or conversion yields null, in
            // which case the cache is sent without being changed.
            updateDataToPlatform();
        } else {
            mBackupsListAdapter.setSelectedItem("");
            mBackupsListAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Programs are sent only after the module update succeeds; a module error skips them. Each of
     * the three ending callbacks calls InfoManager.hide() and finish(), so the activity closes on
     * success and on failure alike.
     */
    protected void updateDataToPlatform() {
        showBusy(true);

        NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
            @Override
            public void run() {   // Add on success callback
                NetworkingProgram.INSTANCE.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device), new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getInfoManager().hide();
                        finish();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getInfoManager().hide();
                        finish();
                    }
                });
            }
        },
        new Runnable() { // Add on error callback
            @Override
            public void run() {
                App.getInstance().getInfoManager().hide();
                finish();
            }
        });
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The cast holds because only mBackupsList is registered for this menu. info.position
        // indexes backups directly, since the adapter draws that same sorted list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        backupToSuppress = backups.get(info.position);
        menu.setHeaderTitle(backupToSuppress.optString("name"));
        // Cancel gets its own item, which onContextItemSelected simply consumes.
        menu.add(Menu.NONE, CONTEXT_MENU_REMOVE_ITEM, Menu.NONE, R.string.remove);
        menu.add(Menu.NONE, CONTEXT_MENU_CANCEL, Menu.NONE, R.string.annuler);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Remove starts a network call and Cancel returns true with no action. Any other id falls
        // through to super.onOptionsItemSelected.
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == CONTEXT_MENU_REMOVE_ITEM) {
            showBusy(true);
            NetworkingModule.INSTANCE.removeModuleBackup(
                    device,
                    backupToSuppress,
                    new Runnable() {// onSuccess
                        @Override
                        public void run() {
                            // Get backups Json; the list is refilled in place since the adapter holds it
                            backupsJson = DataManager.getInstance().loadProductBackups(device);
                            backups.clear();
                            JSONArray jsonArray = backupsJson.optJSONArray("values");
                            if (jsonArray != null) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject backup = jsonArray.optJSONObject(i);
                                    if (backup != null) {
                                        backups.add(backup);
                                    }
                                }
                            }
                            // If the deleted backup was the selected one, the stored id no longer
                            // matches, so it is cleared to "" and the restore option is dimmed.
                            if(mBackupsListAdapter.getSelectedItem() == null)
                            {
                                mBackupsListAdapter.setSelectedItem("");
                            }

                            mBackupsListAdapter.notifyDataSetChanged();

                            // On error the list is left untouched and only the failure popup is
                            // shown.
                            App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.backupDeletedSuccessfully));
                        }
                    },
                    new Runnable() {// onError
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        }
                    });
            return true;
        } else if (menuItemIndex == CONTEXT_MENU_CANCEL) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Paired with unregisterForContextMenu in onPause, so long presses open the menu only
        // while the activity is in the foreground.
        registerForContextMenu(mBackupsList);

        // When a push has arrived, the device update is handled before the backups are fetched.
        if(App.getInstance().pushHasBeenReceived){
            handleDeviceUpdate(device);
        }

        // The success callback hides the busy info; the error callback shows a popup instead and
        // keeps the cached list.
        showBusy(true);

        NetworkingModule.INSTANCE.getModuleBackups(
                device,
                new Runnable() {// onSuccess
                    @Override
                    public void run() {
                        // Get backups Json
                        backupsJson = DataManager.getInstance().loadProductBackups(device);
                        backups.clear();
                        JSONArray jsonArray = backupsJson.optJSONArray("values");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject backup = jsonArray.optJSONObject(i);
                                if (backup != null) {
                                    backups.add(backup);
                                }
                            }
                        }

                        // Re-sorts the refreshed list and refreshes the placeholder. The stored id
                        // is kept, so if it no longer matches a row, the option stays enabled
                        // until a tap finds nothing and clears it.
                        mBackupsListAdapter.notifyDataSetChanged();

                        App.getInstance().getInfoManager().hide();
                    }
                },
                new Runnable() {// onError
                    @Override
            public void run() {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });
    }


    @Override
    protected void onPause() {
        // Unregisters before super.onPause, mirroring the registration done after super.onResume.
        unregisterForContextMenu(mBackupsList);
        super.onPause();
    }

    //------------------------------
    // System interaction

    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent event) {
        switch (iKeyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Marks the result as cancelled before the default back handling closes the
                // activity.
                setResult(Activity.RESULT_CANCELED);
                break;
            default:
                break;
        }
        return super.onKeyDown(iKeyCode, event);
    }

    //------------------------------
    // BackupsListAdapter

    protected class BackupsListAdapter extends ArrayAdapter<JSONObject> {
        /**
         * Same ArrayList object as the activity's backups; it is only read here, apart from the
         * sort in notifyDataSetChanged.
         */
        ArrayList<JSONObject> mBackups;
        protected Context mContext;
        /**
         * Id of the chosen backup. The empty string means none, and notifyDataSetChanged calls
         * isEmpty on it, so it must not become null.
         */
        String mSelectedItem;

        /**
         * Caches a row's four subviews in the row's tag, so recycled rows skip findViewById.
         */
        private class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }

        BackupsListAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> backups) {
            super(context, textViewResourceId, backups);

            mContext = context;
            mBackups = backups;
            mSelectedItem = "";
        }

        void setSelectedItem(String selectedItem) {
            mSelectedItem = selectedItem;
        }

        /**
         * Linear scan that returns the first row whose "id" equals the stored id. With duplicate
         * ids, the newest one after sorting wins.
         */
        JSONObject getSelectedItem() {
            for (int i = 0; i < mBackups.size(); i++) {
                if (mBackups.get(i).optString("id").equals(mSelectedItem)) {
                    return mBackups.get(i);
                }
            }
            return null;
        }

        @Override
        public void notifyDataSetChanged() {
            // Sorts before super.notifyDataSetChanged so the ListView redraws rows in date order
            // even after the list was refilled from the server.
            Comparator<JSONObject> comparator = new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                long ms1 = WFBLUtils.getDateMillis(rhs.optString("createdAt"));
                long ms2 = WFBLUtils.getDateMillis(lhs.optString("createdAt"));
                return ((Long)ms1).compareTo(ms2);
                    }
            };
            Collections.sort(backups, comparator);

            super.notifyDataSetChanged();

            // Enables the option whenever any id is stored, whether or not a row still has it.
            if (!mSelectedItem.isEmpty()) {
                mOptionTextView.setEnabled(true);
                mOptionTextView.setAlpha(1);
            } else {
                mOptionTextView.setEnabled(false);
                mOptionTextView.setAlpha(0.5f);
            }

            // Shows the placeholder only while the list is empty.
            if(mBackups.size()==0)
                holder.setVisibility(View.VISIBLE);
            else
                holder.setVisibility(View.GONE);

        }


        @Override
        public int getCount() {
            // The count comes from mBackups, the list the rows are drawn from.
            return mBackups.size();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This local holder hides the activity's holder layout field inside getView.
            Holder holder;

            if (convertView == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();
                // Rows are inflated from name_listitem; the resource id given to the constructor
                // is passed only to ArrayAdapter.
                convertView = inflater.inflate(R.layout.name_listitem, parent, false);
                holder.ivProduct = convertView.findViewById(R.id.productImageView);
                holder.ivAlert = convertView.findViewById(R.id.alertImageView);
                holder.tvTitle = convertView.findViewById(R.id.titleTextView);
                holder.tvInfo = convertView.findViewById(R.id.infoTextView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            holder.ivProduct.setVisibility(View.GONE);
            holder.ivAlert.setImageResource(R.drawable.checkmark);
            // mutate gives this row its own drawable state, so the color filter does not spread to
            // other views built from the same checkmark resource.
            holder.ivAlert.getDrawable().mutate();
            holder.ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);

            // INVISIBLE rather than GONE keeps the checkmark's space on every row, so titles stay
            // aligned whether a row is selected or not.
            if (mBackups.get(position).optString("id").equals(mSelectedItem)) {
                holder.ivAlert.setVisibility(View.VISIBLE);
            } else {
                holder.ivAlert.setVisibility(View.INVISIBLE);
            }
            holder.tvTitle.setText(mBackups.get(position).optString("name"));
            // The row subtitle is the backup's createdAt, parsed to milliseconds and formatted by
            // WFBLUtils.
            holder.tvInfo.setText(WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(mBackups.get(position).optString("createdAt"))));

            return convertView;
        }
    }
}
