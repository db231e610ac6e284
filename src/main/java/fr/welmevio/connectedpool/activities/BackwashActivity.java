package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewDividerItemDecoration;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Compatible Wifi et BLE
 * L'utilisateur choisi une durées { minutes & secondes } avec les pickers
 */

public class BackwashActivity extends WFBLActivity {

    private StopBackwashRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;

    private TextView footerTextView;

    private int programIndex;
    private Product device;

    private FloatingActionButton mSendButton;

    private CurvesView curvesView;

    private CustomNumberPicker minutesPicker;
    private CustomNumberPicker secondsPicker;
    private int oldDuration;
    private int unit;

    /**
     * Fonction appelé à la cération de la classe
     * @param savedInstanceState contient les données de l'instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_backwash);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        mSendButton = findViewById(R.id.sendButton);

        // The saved state takes priority over the intent extra. programIndex defaults to 0 and is
        // sent as outputIndex in both commands.
        if (savedInstanceState != null) {
            programIndex = savedInstanceState.getInt("programIndex", 0);
        }
        else {
            if (getIntent() != null) {
                programIndex = getIntent().getIntExtra("programIndex", 0);
            }
        }

        // on recherche notre device :
        device = connectedPool.getPoolController();

        // Si le produit n'est plus persistant alors on quitte la vue
        if (device == null) {
            // This returns before any view or cache lookup, because everything below dereferences
            // device.
            finish();
            return;
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.backwash));

        minutesPicker = findViewById(R.id.minutePicker);
        secondsPicker = findViewById(R.id.secondPicker); // dixaine en seconde

        // Retourne le nombre (en secondes) contenu dans le cache
        oldDuration = DataManager.getInstance().getDeviceCache(device).generalData.backwashDuration;
        // unit is the number of seconds per step of the seconds picker. It must be set before any
        // picker range or value is computed from it.
        unit = 10;

        // Compris entre 0 et 5 min * par 60 pour les secondes
        minutesPicker.setMaxValue(5);
        minutesPicker.setMinValue(0);
        minutesPicker.setLongClickable(false);
        minutesPicker.setClickable(false);
        String[] displayedValuesMinute = new String[5 + 1];
        for (int i = 0; i < 5 + 1; i++)
            displayedValuesMinute[i] = String.format(Locale.FRANCE, "%02d", i);
        minutesPicker.setDisplayedValues(displayedValuesMinute);

        unit = 10;
        // Each seconds step is worth unit (10) seconds, so the index runs 0–5 and is shown as
        // 00–50. The index, not the displayed text, is what getValue() returns.
        secondsPicker.setMaxValue((60 / unit) - 1);
        secondsPicker.setMinValue(0);
        secondsPicker.setLongClickable(false);
        secondsPicker.setClickable(false);
        String[] displayedValuesSeconde = new String[60 / unit];
        for (int i = 0; i < 60 / unit; i++)
            displayedValuesSeconde[i] = String.format(Locale.FRANCE, "%02d", unit*i); // les interval sont set a 10 et o indique qu'on affiche le o
        secondsPicker.setDisplayedValues(displayedValuesSeconde);

        minutesPicker.setValue(oldDuration / 60); // on set au nombre de min (division Entiere)
        // Seconds are kept only to the tens. For example, a cached 135 shows as 02:10, and 130 is
        // sent if the pickers are not touched.
        secondsPicker.setValue((oldDuration % 60) / unit); // on affiche seulement la portion de seconde (modulo)


        // si la valeur des minutes change => si 5 ont bloque les secondes, sinon on les desbloques suivant les secondes
        minutesPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {

                // newVal is the new minute value. At 5 minutes the seconds range shrinks to 0 only,
                // which caps the total at 300 s. NumberPicker clamps the current value into the
                // new range, so the seconds drop to 00.
                if (newVal == 5)
                    secondsPicker.setMaxValue(0 / unit); // bloque les secondes a 0
                else {

                    secondsPicker.setMaxValue((60 / unit) - 1); // on debloque a un max de 50 soit 5
                    // Leaving 5 restores the full seconds range. If this lands on 00:00, the
                    // seconds are raised to one step so the duration never becomes zero.
                    if (newVal == 0 && secondsPicker.getValue() == 0) // apres avoir remis des secondes on ne peux pas remttre des minutes a 0
                        secondsPicker.setValue(1); // on set à 10 secondes

                }

            }
        });

        // si la valeur des secondes passe à 0 alors que les minutes sont à 0 => on remet les secondes au minimum
        secondsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {

                // This is the same floor as in the minutes listener, applied from the seconds
                // side: 0 min 0 s is turned into 0 min 10 s.
                if (newVal == 0 && minutesPicker.getValue() == 0)
                    secondsPicker.setValue(1); // on set une consigne a 10 secondes

            }
        });

        // The range and floor are applied once more for the cached starting value, because
        // setValue above does not fire the change listeners. A cached 0 is shown as 00:10, so the
        // pickers can differ from the cache until sent.
        if (minutesPicker.getValue() == 5)
            secondsPicker.setMaxValue(0 / unit); // bloque les secondes si 5 min 0 s
        else if (oldDuration == 0) // si une valeur min = 0 et que precedement il y avait rien on ne peux pas mettre les secondes a 0
            secondsPicker.setValue(1);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerViewAdapter = new StopBackwashRecyclerViewAdapter((BackwashActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerView.addItemDecoration(new SectionedRecyclerViewDividerItemDecoration(mThisActivity, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()));

    }

    /**
     * Fonction qui enregistre l'indexe du programme dans l'objet mémoriser
     * @param outState Le paquet dans lequel la méthode avoir enregistré l'état de l'instance.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("programIndex", programIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Fonction de mise a jour de l'affichage
     */
    @Override
    protected void updateUI() {
        super.updateUI();
        updateSendButton();
    }

    /**
     * Fonction de mise a jour du bouton de transmition
     */
    protected void updateSendButton() {
        // The send button is enabled only while the product reports itself online. It is always
        // visible either way.
        if (device.communicationData.isOnline()) {
            enableView(mSendButton, true);
        }
        else {
            enableView(mSendButton, false);
        }
        mSendButton.setVisibility(View.VISIBLE);
    }

    /**
     * Function appeller en cliquant sur le bouton transmite, elle affiche la popup de confirmation
     * @param view la vue cliquer
     */
    @Override
    public void onClickTransmit(View view) {
        showConfirmationPopup();
    }

    /**
     * Function appeler en cliquant sur le titre stop elle envoie un message au produit
     * @param v la vue cliquée
     */
    public void onClickStop(View v) { // Button click
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("command", "stopManualCommand");
            jsonObject.put("outputIndex", programIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The busy state is shown before sending, so a reply event arriving right away cannot be
        // overridden by it afterwards.
        showBusy(true);
        device.sendManualCommand(jsonObject);
    }

    /**
     * Function d'affichage du popup de confirmation d'activation
     */
    private void showConfirmationPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.backwash));
        builder.setMessage(getString(R.string.areYouSureYouWantToStartABackwash));
        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The duration is sent in seconds: minutes × 60 plus the seconds index × unit. For
                // example, 2 minutes with the seconds index at 3 (shown as "30") gives 150. Given
                // the picker limits, it ranges from 10 to 300.
                int time = minutesPicker.getValue()*60 + secondsPicker.getValue()*unit;
                // Set la nouvelle valeur dans le produit et la fiche DB et la change
                DataManager.getInstance().getDeviceCache(device).generalData.backwashDuration = time;
                device.generalData.backwashDuration = time;
                NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device), (Runnable) null, null);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("command", "manualOn");
                    jsonObject.put("duration", time);
                    jsonObject.put("outputIndex", programIndex);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The busy state set here (and in onClickStop) is only cleared by a type 1 product
                // event for this device.
                showBusy(true);
                device.sendManualCommand(jsonObject);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
// Create the AlertDialog
        AlertDialog dialog = builder.show();
        // getButton only returns the buttons once the dialog is shown, so the colours are set
        // after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Fonction qui réagis au update du produit
     * @param event Le paquet contenant l'event générer par le produit
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Events arriving while not resumed are dropped. onResume calls updateUI, so the display
        // is still refreshed on return.
        if (!isResumed) return;
        if (event.product == null || !event.product.equals(device)) return;
        switch (event.type) {
            case ProductEvent.ERROR_COM:
                showBusy(false);
                SoundPlayer.getInstance().playSound(false);
                updateUI();
                break;
            // Unlike ERROR_COM, this case does not clear the busy state.
            case ProductEvent.DEVICE_UPDATED:
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                SoundPlayer.getInstance().playSound(true);
                updateUI();
                break;
        }
    }

    /**
     * Fonction qui vérifie si il y a une difference entre le produit et sa fiche db
     * @param product le produit mis à jour
     */
    @Override
    protected void handleDeviceUpdate(Product product) { // Pilot is updated
        if (!isResumed) return;
        if (device == null || !device.equals(product)) return;

        // The update popup is hidden only when neither the configuration nor the programming
        // differs from the cache. Every other combination shows it.
        if (!DataManager.getInstance().getDeviceCache(product).isConfigurationDifferent(product) &&
                !DataManager.getInstance().getDeviceCache(product).isProgrammingDifferent(product)) {
            App.getInstance().hideModuleUpdatePopup();
        }
        else {
            App.getInstance().showModuleUpdatePopup(mThisActivity);
        }

        updateUI();
    }


    /**
     * Classes internes
     */

    // Fonctions qui sert à créer une section dans le recycleview
    static class StopBackwashSection extends Section {

        BackwashActivity activity;
        String title;
        int index;

        public StopBackwashSection(final BackwashActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.centered_custom_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Without a product the section has no rows. With one it has the single stop row.
            if (activity.device != null)
                return 1;
            else
                return 0;
        }


        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle =  view.findViewById(R.id.tvTitle);
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new StopBackwashSection.HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {


            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);

            // The only section is built with an empty title, so its header text is hidden.
            if (title.isEmpty()) {
                headerHolder.tvTitle.setVisibility(View.GONE);
            }
            else {
                headerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        class BackwashViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public BackwashViewHolder(View view) {
                super(view);
                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle =  view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                container = view.findViewById(R.id.container);

                // Only the title is shown in this row. The image, alert and status views of the
                // shared layout are hidden once, when the holder is created.
                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                tvStatus.setTextColor(ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray));
                tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) { // viewType: utilise dans le cas ou un viewHolder n'ait pas similaire
            return new StopBackwashSection.BackwashViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            BackwashViewHolder backwashViewHolder = (BackwashViewHolder) holder;

            // Position 0 is the only item, which is the stop action.
            if (position == 0) {
                backwashViewHolder.tvTitle.setText(activity.getString(R.string.stopTheBackwash));
                backwashViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
                // le listener est appliqué à toute la vue et pas que le bouton
                backwashViewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.onClickStop(view);
                    }
                });
            }

        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every row uses the same layout, so there is a single view type.
            return 0;
        }
    }

    // Classe Adapter pour le recycler view
    private class StopBackwashRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public StopBackwashRecyclerViewAdapter(BackwashActivity activity) {
            // There is one section with the key "0" and an empty title.
            addSection(String.valueOf(0), new StopBackwashSection(activity, "", 0));
        }

        public void update() {
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

}
