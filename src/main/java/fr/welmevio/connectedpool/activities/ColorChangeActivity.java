package fr.welmevio.connectedpool.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ColorChangeActivity extends WFBLActivity {

    /***** Vues *******************/

    private FloatingActionButton mSendButton;
    private CurvesView    curvesView;
    private CustomNumberPicker picker;
    private TextView titleTextView;
    private TextView infoTextView;
    private TextView unitTextView;

    /**** Données **************/

    private int programIndex;


    /***** Fonctions Android et Vues **************************************/
    /*                                                                    */
    /*                                                                    */
    /**********************************************************************/

    /***** Cycle de vie d'une activité Android ****************************/
    /*                                                                    */
    /*                                                                    */
    /**********************************************************************/


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.color_change_activity);

        /* On recupere la toolbar en tant que support action bar */

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        //Initialisation de mSendButton
        mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);

        // A saved state takes priority over the intent. The index defaults to 0 and is used both
        // as the program slot and as the command's outputIndex.
        if (savedInstanceState != null) {
            programIndex = savedInstanceState.getInt("programIndex", 0);
        } else if (getIntent() != null) {
            programIndex = getIntent().getIntExtra("programIndex", 0);
        }


        /* J'initialise la vue en fonction des parametres envoyés par l'intent */

        if (device == null) {
            // Finishing from onCreate skips onResume, so updateUI never runs with the views left
            // unset.
            finish();
        } else {
            mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
            mEnteteTextView.setText(getString(R.string.changeColor));
            picker = (CustomNumberPicker) findViewById(R.id.picker);
            picker.setMinValue(1);
            picker.setMaxValue(9);
            // Click and long-click are disabled on the picker.
            picker.setLongClickable(false);
            picker.setClickable(false);
            // Picker value v (1 to 9) shows index v-1, which reads v*100. This keeps the display
            // in line with the /100 and *100 conversions in updateUI and onClickTransmit.
            String myvalues[] = new String[9];
            for (int n = 0; n < 9; n++)
                myvalues[n] = String.format("%d", (n+1) * 100);
            picker.setDisplayedValues(myvalues);

            /*Je personnalise la vue pour sélectionner la durée d'impulsion*/

            unitTextView = (TextView) findViewById(R.id.unitTextView);
            unitTextView.setText(R.string.compactMilliSecond);

            titleTextView = (TextView) findViewById(R.id.titleTextView);
            infoTextView = (TextView) findViewById(R.id.infoTextView);

            titleTextView.setText(R.string.pulseDuration);
            infoTextView.setText(R.string.colorChangePulseDurationInfo);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the program index across activity recreation.
        outState.putInt("programIndex", programIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    /*
     * Fonction de rafraichissement de la vue
     */
    @Override
    protected void updateUI() {
        super.updateUI();

        /* Une durée nulle est remplacée par la valeur par défaut de 300 ms */

        int duration = DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].auxiliaryCyclicDuration ;
        // A stored zero is shown as 300 ms.
        if (duration == 0)
        {
            duration = 300;
        }
        // Integer division maps the stored duration to a picker value: 300 ms gives 3, and 350 ms
        // would also give 3, because the remainder is dropped.
        picker.setValue(duration / 100);

        updateSendButton();
    }

    /**
     * Fonction de rafraichissement uniquement du bouton d'envoi de l'activité
     * Cela évite le clignotement de l'écran lors d'un rafraichissement trop fréquent si on appelle updateUI
     */
    protected void updateSendButton () {

        /* GESTION DU BOUTON D'ENVOI */

        /* Si le produit est en ligne, alors je peux utiliser le bouton d'envoi */

       if (device.communicationData.isOnline())

            enableView(mSendButton, true);
        else
            enableView(mSendButton, false);

        // The button is always visible. It is enabled only while the device is online.
        mSendButton.setVisibility(View.VISIBLE);
    }

    /***** Evenements Touch de l'activité *********************************/
    /*                                                                    */
    /*                                                                    */
    /**********************************************************************/

    @Override
    public void onClickTransmit(View v) {
        // The picker value is turned back into milliseconds. For example, a value of 4 is stored
        // as 400. A zero duration shown as the 300 default is only written here, on transmit.
        DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].auxiliaryCyclicDuration = picker.getValue() * 100;
        checkDifferences();
    }

    /***** Fonctions activité fille ***************************************/
    /*                                                                    */
    /*                                                                    */
    /**********************************************************************/

    @Override
    protected void checkDifferences()
    {
        super.checkDifferences();
        /* J'obtiens les différences de configuration et de programmation */

        Product comparedDevice = device;

        // Compares against the last known device when one exists, and against the device itself
        // otherwise.
        Product deviceTest = DataManager.getInstance().getLastDevice(device);

        if (deviceTest != null)
            comparedDevice = deviceTest;

        boolean configurationIsDifferent = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(comparedDevice);
        boolean programmingIsDifferent = DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(comparedDevice);
        boolean isDifferent = configurationIsDifferent || programmingIsDifferent;

        // Si la configuration  ou la programmation est différente, je sauve le produit.

        if (isDifferent)
            DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));

        // J'envoie le module et les données de programmation du produit

        if (configurationIsDifferent)
            NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device), (Runnable) null, null);

        if (programmingIsDifferent)
            NetworkingProgram.INSTANCE.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device));

        // J'applique si besoin les modifications à l'appareil sinon je change la couleur...

        if (isDifferent) {
            configRequest();
        }  else {
            changeColorRequest();
        }
    }

    protected void configRequest() {

        // Stays busy until the device answers through onProductEvent.
        showBusy(true);
        device.writeConfiguration(DataManager.getInstance().getDeviceCache(device), null);
    }

    private void changeColorRequest () {

        JSONObject request = new JSONObject();

        try {

            request.put("command", "colorChange");
            // Targets the output that matches the program being edited.
            request.put("outputIndex", programIndex);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        showBusy(true);
        device.sendManualCommand(request);
    }

    /**
     * Evenement sur réception de l'EventBus
     * @param evt : évènement
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent evt) {

        // Ignores events while paused and events about other products, so only this device's
        // replies drive the screen.
        if (!isResumed || (evt.product == null) || !evt.product.equals(device)) {
            return;
        }

        switch (evt.type) {
            // Clears the busy state set by configRequest and changeColorRequest.
            case ProductEvent.ERROR_COM:

                showBusy(false);
                SoundPlayer.getInstance().playSound(false);
                updateUI();
                break;

            case ProductEvent.DEVICE_UPDATED:

                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                SoundPlayer.getInstance().playSound(true);
                updateUI();

                break;

            case ProductEvent.DEVICE_WRITTEN: // Le produit a été programmé : je le sauve, je signale l'envoi des données puis j'envoie la commande

                DataManager.getInstance().saveProduct(device);

                /* Je signale l'envoi des données du module */

                NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, null, null);

                /* Je signale l'envoi des données de programmation */

                NetworkingProgram.INSTANCE.IJCReportProgramsDatasSent(device);

                /*  Maintenant après le correct envoi j'envoie la commande de changement de couleur
                 */

                changeColorRequest();
                break;

            default:
                break;
        }
    }


    /******************************************************************************/
    /*  INTERRUPTIONS                                                             */
    /******************************************************************************/

    /**
     * Evenement de mise à jour de produits spécifié selon l'activité
     * @param product : produit mis à jour
     */
    @Override
    protected void handleDeviceUpdate(Product product) {

        // Shows the module update popup while the cached copy still differs from the received
        // product, and hides it once they match.
        if (isResumed && (device != null) && device.equals(product)) {

            /* Affichage pop-up mise à jour du module si la configuration ou la programmation diffère */

            if ((DataManager.getInstance().getDeviceCache(product).isConfigurationDifferent(product) ||
                    DataManager.getInstance().getDeviceCache(product).isProgrammingDifferent(product))) {

                App.getInstance().showModuleUpdatePopup(mThisActivity);

            } else {
                App.getInstance().hideModuleUpdatePopup();
            }

            updateUI();
        }
    }
}
