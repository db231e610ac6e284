/*
 * Shows an Ocedis pool dashboard as one vertical RecyclerView whose adapter stacks five single-row
 * sections: weather, a curves view, water temperature, pH and redox gauges, and a water-status and
 * filtration hint. Every section reads the inherited connectedPool when it binds and reports zero
 * rows while that pool is null, so nothing is drawn until a pool is set. A swipe asks
 * NetworkingPool for the pool status and starts the spinner. A CONNECTED_POOL_DID_UPDATE event,
 * delivered on the main thread, stops the spinner and rebinds every section through updateUI,
 * which onResume also calls. Taps on the water block and the gauges open SensorHistoryActivity
 * with the index of the input to chart, and the fragment itself is a lazily created static
 * singleton.
 */
package fr.welmevio.connectedpool.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MapActivity;
import fr.welmevio.connectedpool.activities.SensorHistoryActivity;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.DeviceGroup;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment containing the pool's properties values, specific for ocedis
 */
public class OcedisDashboardFragment extends WFBLFragment {
    public static final int CONNECTED_POOL_ACTIVITY = 3322;
    private static final int LAUNCHED_INFO = 1;
    private static final int LAUNCHED_INPUT = 2;
    private static final int LAUNCHED_PROTOCOL = 3;
    /**
     * Pour aucun lancement
     */
    private static final int LAUNCHED_NONE = 0;
    /**
     * Singleton
     */
    private static OcedisDashboardFragment instance = null;
    /**
     * Pull-to-refresh container; its spinner is driven only through showBusy, and a swipe on it
     * starts onClickRefresh.
     */
    protected SwipeRefreshLayout swipeLayout;
    private ConnectedPoolRecyclerViewAdapter recyclerViewAdapter;
    private LinearLayoutManager linearLayoutManager;
    private RecyclerView recyclerView;
    private ImageView background;
    /**
     * Reset to LAUNCHED_NONE each time onActivityCreated runs.
     */
    private int mLaunched;

    // ----------------------------------------------------------------------
    // INNER CLASS
    // ----------------------------------------------------------------------

    /***
     * La partie Eau
     */
    static class WaterSection extends Section {
        /**
         * Sections are static nested classes, so they reach the fragment's connectedPool,
         * mActivity and getString only through this reference; the adapter passes 0 as index for
         * every section.
         */
        OcedisDashboardFragment fragment;
        int index;

        public WaterSection(OcedisDashboardFragment fragment, int index) {

            super(R.layout.dashboard_water_listitem);

            this.fragment = fragment;
            this.index = index;
        }

        /**
         * One row whenever a pool is set; returning 0 while connectedPool is null also means
         * onBindItemViewHolder is never called with a null pool.
         */
        @Override
        public int getContentItemsTotal() {
            if (fragment.connectedPool != null) {
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new WaterSection.WaterViewHolder(view);
        }

        @SuppressLint("StringFormatMatches")
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because getItemViewHolder always builds a WaterViewHolder and
            // getItemViewTypeForPosition always returns 0.
            WaterViewHolder waterHolder = (WaterViewHolder) holder;

            // With neither a sensor nor a controller the block is made INVISIBLE rather than GONE,
            // so it keeps its space in the row.
            if (fragment.connectedPool.getPoolSensor() == null && fragment.connectedPool.getPoolController() == null) {
                //Pas de capteur
                waterHolder.waterContainer.setVisibility(View.INVISIBLE);
            } else {
                //Température
                double value = fragment.connectedPool.getCurrentWaterTemperature();
                // Integer.MAX_VALUE is the "no reading" sentinel; casting a double to int
                // saturates, so any value at or above that limit also shows "--".
                if ((int) value == Integer.MAX_VALUE) {
                    waterHolder.waterTemperatureTextView.setText("--°");
                } else {
                    // String.format without an explicit Locale uses the default locale, and %.0f
                    // prints no decimals.
                    waterHolder.waterTemperatureTextView.setText(String.format("%.0f", Utilitaires.roundToDecimal(value, 0)) + "°");
                }

                //Contact
                if (fragment.connectedPool.getPoolController() != null) {
                    // Only the controller's input slot 1 is inspected here; its label and text are
                    // filled only when that input is one of the two shutter types.
                    Input.SensorType inputSensorType = fragment.connectedPool.getPoolController().inputsData.mInputs[1].getType();
                    if (inputSensorType == Input.SensorType.shutter_NO || inputSensorType == Input.SensorType.shutter_NC) {
                        //Capteur = volet

                        //Texte
                        waterHolder.poolControllerSensorLabel.setText(R.string.shutter);
                        int sensorValue = (int) fragment.connectedPool.getPoolController().inputsData.mInputs[1].getCalculatedCurrentValue();
                        // The computed value is cast to int before testing the sentinel; any
                        // non-zero value reads as closed and 0 as opened, so 1 gives the closed
                        // string.
                        if (sensorValue == Integer.MAX_VALUE) {
                            waterHolder.poolControllerSensorTextView.setText("--");
                        } else {
                            waterHolder.poolControllerSensorTextView.setText(sensorValue != 0 ? fragment.getString(R.string.closed) : fragment.getString(R.string.opened));
                        }

                        //on masque
                        waterHolder.poolControllerSensorContainer.setVisibility(View.GONE);
                    } else {
                        //Capteur autre : on masque
                        waterHolder.poolControllerSensorContainer.setVisibility(View.GONE);
                    }
                } else {
                    waterHolder.poolControllerSensorContainer.setVisibility(View.GONE);
                }
                waterHolder.waterContainer.setVisibility(View.VISIBLE);
            }
            // A new listener is set on every bind, replacing the previous one, and always asks for
            // input index 0.
            waterHolder.waterContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragment.handleIndicatorsClick(0);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }


        /**
         * Inner (non-static) class so its constructor can reach WaterSection.fragment for
         * mActivity while building the holder.
         */
        class WaterViewHolder extends RecyclerView.ViewHolder {
            private final ConstraintLayout waterContainer;
            private final TextView waterTemperatureTextView;
            private final ImageView waterWavesImageView;
            private final ConstraintLayout poolControllerSensorContainer;
            private final TextView poolControllerSensorTextView;
            private final TextView poolControllerSensorLabel;

            public WaterViewHolder(View view) {
                super(view);

                waterContainer = view.findViewById(R.id.waterLayout);
                waterTemperatureTextView = view.findViewById(R.id.waterTextView);
                waterWavesImageView = view.findViewById(R.id.waterImageView);
                Drawable wavesIcon = ContextCompat.getDrawable(fragment.mActivity, R.drawable.dashboard_wave_ocedis);
                // mutate() gives this drawable its own state, so the white tint does not alter
                // other users of the same wave resource.
                wavesIcon.mutate();
                wavesIcon.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);
                waterWavesImageView.setImageDrawable(wavesIcon);

                poolControllerSensorContainer = view.findViewById(R.id.pool_controller_sensor_state_layout);
                poolControllerSensorTextView = view.findViewById(R.id.pool_controller_sensorTextView);
                poolControllerSensorLabel = view.findViewById(R.id.pool_controller_sensorLabel);
            }

        }
    }

    /**
     * La partie Indicateurs
     */
    static class IndicatorsSection extends Section {
        OcedisDashboardFragment fragment;
        int index;
        /**
         * Last angle given to each gauge arrow; they live on the section, which the adapter keeps,
         * so they survive view recycling and start at 0 before the first bind.
         */
        float oldRotation1 = 0f;
        float oldRotation2 = 0f;

        public IndicatorsSection(OcedisDashboardFragment fragment, int index) {
            super(R.layout.dashboard_indicator_listitem);

            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Unlike the other sections this one also needs a pool sensor; a controller alone
            // yields no row.
            if (fragment.connectedPool == null || fragment.connectedPool.getPoolSensor() == null) {
                return 0;
            }
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new IndicatorsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            IndicatorsViewHolder indicatorsHolder = (IndicatorsViewHolder) holder;

            // Title layout choice: any index other than 2 shows the description title; with index
            // 0 the block below sets the same visibilities again and fills the texts.
            if (index != 2) {
                indicatorsHolder.centeredTitleView.setVisibility(View.GONE);
                indicatorsHolder.descriptionTitleView.setVisibility(View.VISIBLE);
            } else {
                indicatorsHolder.descriptionTitleView.setVisibility(View.GONE);
                indicatorsHolder.centeredTitleView.setVisibility(View.VISIBLE);
            }

            //Inputs types and values
            //Valeurs par défaut s'il n'y a pas de capteur
            float fphValue = Integer.MAX_VALUE;
            // Both values start at the sentinel; a float holding Integer.MAX_VALUE compares equal
            // to it below because the int is widened to float in the == test.
            float fredoxValue = Integer.MAX_VALUE;

            boolean isWinteredFull = false;
            //Cas on veut aficher les valeurs

            if (fragment.connectedPool != null && fragment.connectedPool.getPoolSensor() != null) {
                final Product sensor = fragment.connectedPool.getPoolSensor();
                // Full wintering is assumed when the pool is wintered and the type is missing or
                // full; in that case both values stay at the sentinel and the gauges show "--".
                isWinteredFull = sensor.generalData.isWintered() && (sensor.generalData.getWinteringType() == null || sensor.generalData.getWinteringType() == GeneralData.WinteringType.full);

                if (!isWinteredFull) {
                    //Mi-saison ou en fonctionnement
                    fphValue = (float) sensor.inputsData.mInputs[1].getCalculatedCurrentValue();
                    fredoxValue = (float) sensor.inputsData.mInputs[2].getCalculatedCurrentValue();
                }
            }

            // Texts are filled only for index 0, the value the adapter passes, so this branch runs
            // on every bind.
            if (index == 0) {
                //pH
                indicatorsHolder.centeredTitleView.setVisibility(View.GONE);
                // Both values are formatted in the default locale, so the decimal separator may be
                // a comma; pH keeps one decimal (7.25 prints as 7.3) and redox none (652.4 prints
                // as 652).
                indicatorsHolder.descriptionTitleView.setText(fragment.getString(R.string.pH));
                indicatorsHolder.descriptionTitleView.setVisibility(View.VISIBLE);
                //Valeur
                if (fphValue == Integer.MAX_VALUE) {
                    //Pas de valeur
                    indicatorsHolder.bigValueTextView.setText("--");
                } else {
                    //On affiche la valeur récupérée
                    indicatorsHolder.bigValueTextView.setText(String.format("%.1f", fphValue));
                }
                indicatorsHolder.bigValueTextView.setVisibility(View.VISIBLE);

                //Rédox
                indicatorsHolder.centeredTitleView2.setVisibility(View.GONE);
                indicatorsHolder.descriptionTitleView2.setText(fragment.getString(R.string.orp));
                indicatorsHolder.descriptionTitleView2.setVisibility(View.VISIBLE);
                //Valeur
                if (fredoxValue == Integer.MAX_VALUE) {
                    //Pas de valeur
                    indicatorsHolder.bigValueTextView2.setText("--");
                } else {
                    //On affiche la valeur récupérée
                    indicatorsHolder.bigValueTextView2.setText(String.format("%.0f", fredoxValue));
                }
                indicatorsHolder.bigValueTextView2.setVisibility(View.VISIBLE);
            }

            //Affichage des manomètres

            //Manometer 1
            indicatorsHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.ocedis_mano));
            // pH is rounded to one decimal and clamped to 6.1..8.3; the sentinel rounds far above
            // 8.3 and clamps to it, but the arrow is hidden in that case.
            float valueMano1 = (float) Utilitaires.roundToDecimal(fphValue, 1);
            if (valueMano1 < 6.1f) {
                valueMano1 = 6.1f;
            } else if (valueMano1 > 8.3f) {
                valueMano1 = 8.3f;
            }
            // Degrees from the gauge centre: 7.5 gives (7.5 - 7.2) * 100 = 30, and the clamp
            // limits the angle to -110..110.
            float newRotation1 = ((valueMano1 - 7.2f) * 100f);

            //Manometer 2
            indicatorsHolder.manometerImageView2.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.ocedis_mano));
            // Redox is rounded to a whole number and clamped to 300..900 before the angle is
            // computed.
            float valueMano2 = (float) Utilitaires.roundToDecimal(fredoxValue, 0);

            if (valueMano2 < 300.0f) {
                valueMano2 = 300.0f;
            } else if (valueMano2 > 900f) {
                valueMano2 = 900.0f;
            }
            // 700 gives (700 - 600) * 0.3667 ≈ 36.7 degrees; the ends 300 and 900 map to about
            // -110 and 110, the same sweep as the pH gauge.
            float newRotation2 = (valueMano2 - 600.0f) * 0.366666666666f;

            //Fleches
            //Flèche 1
            if (fphValue == Integer.MAX_VALUE) {
                //Pas de valeur
                indicatorsHolder.arrowImageView.setVisibility(View.INVISIBLE);
            } else {
                indicatorsHolder.arrowImageView.setVisibility(View.VISIBLE);
                // When the angle changed, the arrow is first put back at the last stored angle and
                // then turned by the difference over 1000 ms; on the first bind it sweeps from 0,
                // the mid value.
                if (oldRotation1 != newRotation1) {
                    indicatorsHolder.arrowImageView.setRotation(oldRotation1);
                    // rotationBy is relative, which is why the explicit setRotation(oldRotation1)
                    // just before is needed on a recycled view whose rotation may differ.
                    indicatorsHolder.arrowImageView.animate().rotationBy(newRotation1 - oldRotation1).setDuration(1000).start();
                    oldRotation1 = newRotation1;
                } else {
                    // Same angle as last time: it is set directly with no animation, which still
                    // corrects a recycled view.
                    indicatorsHolder.arrowImageView.setRotation(newRotation1);
                }
            }

            //Flèche 2
            if (fredoxValue == Integer.MAX_VALUE) {
                //Pas de valeur
                indicatorsHolder.arrowImageView2.setVisibility(View.INVISIBLE);
            } else {
                indicatorsHolder.arrowImageView2.setVisibility(View.VISIBLE);
                // Same animate-from-last-angle logic as the first arrow, using its own stored
                // angle.
                if (oldRotation2 != newRotation2) {
                    indicatorsHolder.arrowImageView2.setRotation(oldRotation2);
                    indicatorsHolder.arrowImageView2.animate().rotationBy(newRotation2 - oldRotation2).setDuration(1000).start();
                    oldRotation2 = newRotation2;
                } else {
                    indicatorsHolder.arrowImageView2.setRotation(newRotation2);
                }
            }

            // Gauge taps send 1 and 2, matching the sensor input slots read for pH and redox
            // above.
            indicatorsHolder.manometerContainer1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragment.handleIndicatorsClick(1);
                }
            });
            indicatorsHolder.manometerContainer2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragment.handleIndicatorsClick(2);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }


        class IndicatorsViewHolder extends RecyclerView.ViewHolder {
            private final ConstraintLayout container;
            private final ConstraintLayout manometerContainer1;
            private final ConstraintLayout manometerContainer2;
            private final ImageView manometerImageView;
            private final ImageView manometerImageView2;
            private final ImageView arrowImageView;
            private final ImageView arrowImageView2;

            private final TextView statusDateTextView;
            private final TextView descriptionTitleView;
            private final TextView bigValueTextView;

            private final TextView centeredTitleView;
            private final TextView statusDateTextView2;
            private final TextView descriptionTitleView2;
            private final TextView bigValueTextView2;
            private final TextView centeredTitleView2;

            public IndicatorsViewHolder(View view) {
                super(view);

                container = view.findViewById(R.id.container);
                manometerContainer1 = view.findViewById(R.id.manometerContainer1);
                manometerContainer2 = view.findViewById(R.id.manometerContainer2);

                manometerImageView = view.findViewById(R.id.manometerImageView);
                manometerImageView2 = view.findViewById(R.id.manometerImageView2);

                arrowImageView = view.findViewById(R.id.rightIndicatorImageView);
                arrowImageView2 = view.findViewById(R.id.arrowImageView2);

                bigValueTextView = view.findViewById(R.id.bigValueTextView);
                bigValueTextView2 = view.findViewById(R.id.bigValueTextView2);

                centeredTitleView = view.findViewById(R.id.centeredTitleTextView);
                centeredTitleView2 = view.findViewById(R.id.centeredTitleTextView2);

                descriptionTitleView = view.findViewById(R.id.descriptionTitleTextView);
                descriptionTitleView2 = view.findViewById(R.id.descriptionTitleTextView2);

                statusDateTextView = view.findViewById(R.id.statusDateTextView);
                statusDateTextView2 = view.findViewById(R.id.statusDateTextView2);

                // Status dates are hidden once at creation and never shown by
                // onBindItemViewHolder.
                statusDateTextView.setVisibility(View.GONE);
                statusDateTextView2.setVisibility(View.GONE);

                // Arrow images are set once here; only their rotation and visibility change at
                // bind time.
                arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity,R.drawable.ocedis_mano_arrow));
                arrowImageView2.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity,R.drawable.ocedis_mano_arrow));
            }

        }
    }

    /***
     * La partie Aide
     */
    static class HelpSection extends Section {
        OcedisDashboardFragment fragment;
        int index;

        public HelpSection(OcedisDashboardFragment fragment, int index) {
            super(R.layout.dashboard_help_listitem_ocedis);

            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            if (fragment.connectedPool != null) {
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new HelpSection.HelpViewHolder(view);
        }

        @SuppressLint({"StringFormatInvalid", "StringFormatMatches"})
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            HelpViewHolder helpHolder = (HelpViewHolder) holder;


            // No sensor and no controller: the status block keeps its space and the filtration
            // block collapses.
            if (fragment.connectedPool.getPoolSensor() == null && fragment.connectedPool.getPoolController() == null) {
                //Pas de capteur
                helpHolder.waterContainer.setVisibility(View.INVISIBLE);
                helpHolder.filtrationContainer.setVisibility(View.GONE);
            } else {

                // Status messages are picked by priority: no data yet, then a non-empty protocol
                // delay date, then an active correction protocol, then a non-null water state, and
                // finally the all-fine message.
                if (!fragment.connectedPool.isDataAvailable()) {
                    helpHolder.waterStateTextView.setText(fragment.getString(R.string.waitingForData));
                    helpHolder.waterStateImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.ocedis_swimming_warning));
                } else if (!fragment.connectedPool.getProtocolDelayDate().isEmpty()) {
                    helpHolder.waterStateTextView.setText(fragment.getString(R.string.analysisPaused));
                    helpHolder.waterStateImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.ocedis_swimming_warning));
                } else {
                    // A correction protocol with an actionMessage object shows the
                    // can-be-optimised text, otherwise the ongoing-treatment text; a protocol
                    // takes priority over the water state.
                    if (fragment.connectedPool.getWaterChemistryCorrectionProtocol() != null) {
                        if (fragment.connectedPool.getWaterChemistryCorrectionProtocol().optJSONObject("actionMessage") != null) {
                            //S'il y a un message à afficher, on passe par dessus les autres messages pour
                            // afficher le message protocols au dessus
                            helpHolder.waterStateTextView.setText(fragment.getString(R.string.canBeOptimised));
                            helpHolder.waterStateImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.ocedis_swimming_warning));
                        } else {
                            helpHolder.waterStateTextView.setText(fragment.getString(R.string.ongoingTreatment));
                            helpHolder.waterStateImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.ocedis_swimming_warning));
                        }
                    } else if (fragment.connectedPool.getWaterState() != null) {
                        helpHolder.waterStateTextView.setText(fragment.getString(R.string.canBeOptimised));
                        helpHolder.waterStateImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.ocedis_swimming_warning));
                    } else {
                        // Only this branch uses the plain swimming icon; every other status shows
                        // the warning icon.
                        helpHolder.waterStateTextView.setText(fragment.getString(R.string.everythingIsFine));
                        helpHolder.waterStateImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.ocedis_swimming));
                    }
                }

                //Filtration
                ArrayList<JSONObject> presets = DataManager.getInstance().getTemperatureSchedulePresets();
                double daysTemperatureForecast = fragment.connectedPool.maxDailyTemperature;
                // Shown only with at least one preset and a forecast that is not the
                // Integer.MAX_VALUE sentinel; otherwise the block is hidden.
                if (presets != null && !presets.isEmpty() && daysTemperatureForecast != Integer.MAX_VALUE) {
                    PoolProgramming.PoolProgram.TemperatureSchedule schedule = new PoolProgramming.PoolProgram.TemperatureSchedule();
                    schedule.jsonIJCDecode(presets.get(0));
                    PoolProgramming poolProgramming = new PoolProgramming();
                    // The forecast temperature is turned into a threshold position, and
                    // schedule.indexes maps that position onto an entry of schedule.thresholds.
                    int thresholdIndex = poolProgramming.getTemperatureThresholdIndexFrom(daysTemperatureForecast);
                    int totalSeconds = PoolProgramming.PoolProgram.TemperatureSchedule.getTotalTime(schedule.thresholds.get(schedule.indexes.get(thresholdIndex)));
                    // Integer division truncates: 5400 seconds shows 90 and 5399 shows 89.
                    int minutes = totalSeconds / 60;
                    helpHolder.valueTextView.setText(String.valueOf(minutes));
                    helpHolder.filtrationContainer.setVisibility(View.VISIBLE);
                } else {
                    helpHolder.filtrationContainer.setVisibility(View.GONE);
                }

                // Reached only when a sensor or controller exists, which undoes the INVISIBLE set
                // on an earlier bind of a recycled row.
                helpHolder.waterContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }


        class HelpViewHolder extends RecyclerView.ViewHolder {
            private final ConstraintLayout waterContainer;
            private final ConstraintLayout filtrationContainer;
            private final TextView waterStateTextView;
            private final ImageView waterStateImageView;
            private final TextView titleTextView;
            private final TextView valueTextView;
            private final TextView unitTextView;
            private final ImageView filtrationImageView;

            public HelpViewHolder(View view) {
                super(view);

                waterContainer = view.findViewById(R.id.waterStateContainer);
                filtrationContainer = view.findViewById(R.id.filtrationContainer);

                waterStateTextView = view.findViewById(R.id.stateWaterTextView);
                waterStateImageView = view.findViewById(R.id.stateWaterImageView);

                titleTextView = view.findViewById(R.id.filtrationTextView);
                valueTextView = view.findViewById(R.id.valueFiltrationTextView);
                unitTextView = view.findViewById(R.id.unitfiltrationTextView);
                filtrationImageView = view.findViewById(R.id.filtrationImageView);

                // Static content of the help row is set once per holder: icons, the filtration
                // title and the unit built from two strings joined by a slash.
                filtrationImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.filtration));
                waterStateImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.ocedis_swimming));
                titleTextView.setText(fragment.getString(R.string.filtrationSuggestion));
                unitTextView.setText(String.format("%s/%s", fragment.getString(R.string.compactHour), fragment.getString(R.string.compactDay)));


            }

        }
    }

    /***
     * La partie Meteo
     */
    static class WeatherSection extends Section {
        OcedisDashboardFragment fragment;
        int index;

        public WeatherSection(OcedisDashboardFragment fragment, int index) {
            super(R.layout.dashboard_weather_ocedis);

            this.fragment = fragment;
            this.index = index;

        }

        @Override
        public int getContentItemsTotal() {
            // One row whenever a pool is set; the content then depends on isLocationSet.
            if (fragment.connectedPool != null) {
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new WeatherSection.WeatherViewHolder(view);
        }

        @SuppressLint({"SimpleDateFormat", "StringFormatMatches"})
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            WeatherViewHolder weatherHolder = (WeatherViewHolder) holder;

            if (fragment.connectedPool.isLocationSet()) {
                //Print dates
                Date today = new Date();
                // The header uses the default locale for the day and month names.
                weatherHolder.todayDate.setText(new SimpleDateFormat("EEE d MMM").format(today));

                //Initial values
                weatherHolder.todayWeatherIcon.setText(DeviceGroup.Companion.getWeatherIconString(0));
                weatherHolder.todayTemperature.setText("--°");

                //Info météo
                JSONObject todayWeather = null;
                final JSONArray dailyForecasts;
                // Hourly weather serves as today's reading; the daily weather call's result is not
                // used here.
                todayWeather = fragment.connectedPool.getHourlyWeather();
                fragment.connectedPool.getDailyWeather();
                final JSONObject weeklyWeather = fragment.connectedPool.getWeeklyWeather();
                // Next days come from the DailyForecasts array of the weekly weather; with no
                // weekly data every later tile gets placeholders.
                if (weeklyWeather != null) {
                    dailyForecasts = weeklyWeather.optJSONArray("DailyForecasts");
                } else {
                    dailyForecasts = null;
                }

                if (todayWeather != null) {
                    try {
                        // getInt throws when UVIndex is missing or not a number, and the empty
                        // catch then leaves the UV text as it was.
                        weatherHolder.uvValue.setText(String.valueOf(todayWeather.getInt("UVIndex"))) ;
                    } catch (JSONException exception) {

                    }
                    //Temperature
                    JSONObject temperatureJO = todayWeather.optJSONObject("Temperature");
                    // Today's temperature is printed with no decimals and a degree sign; the icon
                    // then uses optInt, so a missing WeatherIcon falls back to 0, the same code
                    // used as the placeholder.
                    if (temperatureJO != null) {
                        try {
                            weatherHolder.todayTemperature.setText(String.format("%.0f", temperatureJO.getDouble("Value")) + "°");
                        } catch (JSONException exception) {

                        }
                    }

                    //Weather icon
                    weatherHolder.todayWeatherIcon.setText(DeviceGroup.Companion.getWeatherIconString(todayWeather.optInt("WeatherIcon", 0)));
                }

                if (dailyForecasts != null) {
                    //Tomorrow
                    JSONObject tomorrowJO = dailyForecasts.optJSONObject(1);
                    // Position 1 of DailyForecasts fills tomorrow's tile and position 2 the next
                    // one; a missing entry gets placeholders.
                    if (tomorrowJO != null) {
                        JSONObject temperatureJO = tomorrowJO.optJSONObject("Temperature");
                        JSONObject dayJO = tomorrowJO.optJSONObject("Day");
                        JSONObject temperatureMaxJO = temperatureJO.optJSONObject("Maximum");
                        if (temperatureMaxJO != null) {
                            //Max temperature
                            try {
                                // Fields are set in order inside one try, so an exception part way
                                // through, such as a parse failure, keeps what was already set and
                                // leaves the rest unchanged.
                                weatherHolder.tomorrowTemperature.setText(String.format("%.0f", temperatureMaxJO.getDouble("Value")) + "°");
                                weatherHolder.tomorrowWeatherIcon.setText(DeviceGroup.Companion.getWeatherIconString(dayJO.optInt("Icon", 0)));
                                String dateStr = tomorrowJO.optString("Date");
                                // The forecast Date string is parsed with a pattern that ends in a
                                // zone offset, and only the day name is displayed.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                                Date date = sdf.parse(dateStr);
                                weatherHolder.tomorrowDate.setText(new SimpleDateFormat("EEE").format(date));
                            } catch (Exception exception) {

                            }
                        } else {
                            // A forecast without a Maximum temperature object gets the same
                            // placeholders as a missing forecast.
                            weatherHolder.tomorrowTemperature.setText("--");
                            weatherHolder.tomorrowWeatherIcon.setText("-");
                            weatherHolder.tomorrowDate.setText("-");
                        }
                    } else {
                        weatherHolder.tomorrowTemperature.setText("--");
                        weatherHolder.tomorrowWeatherIcon.setText("-");
                        weatherHolder.tomorrowDate.setText("-");
                    }

                    //Day after tomorrow
                    JSONObject dayAfterTomorrowJO = dailyForecasts.optJSONObject(2);
                    // Same steps as for tomorrow, applied to the day-after-tomorrow tile.
                    if (dayAfterTomorrowJO != null) {
                        JSONObject temperatureJO = dayAfterTomorrowJO.optJSONObject("Temperature");
                        JSONObject dayJO = dayAfterTomorrowJO.optJSONObject("Day");
                        JSONObject temperatureMaxJO = temperatureJO.optJSONObject("Maximum");
                        if (temperatureMaxJO != null) {
                            //Max temperature
                            try {
                                weatherHolder.afterTomorrowTemperature.setText(String.format("%.0f", temperatureMaxJO.getDouble("Value")) + "°");
                                weatherHolder.afterTomorrowWeatherIcon.setText(DeviceGroup.Companion.getWeatherIconString(dayJO.optInt("Icon", 0)));
                                String dateStr = dayAfterTomorrowJO.optString("Date");
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                                Date date = sdf.parse(dateStr);
                                weatherHolder.afterTomorrowDate.setText(new SimpleDateFormat("EEE").format(date));
                            } catch (Exception exception) {

                            }
                        } else {
                            weatherHolder.afterTomorrowTemperature.setText("--");
                            weatherHolder.afterTomorrowWeatherIcon.setText("-");
                            weatherHolder.afterTomorrowDate.setText("-");
                        }
                    } else {
                        weatherHolder.afterTomorrowTemperature.setText("--");
                        weatherHolder.afterTomorrowWeatherIcon.setText("-");
                        weatherHolder.afterTomorrowDate.setText("-");
                    }
                } else {
                    // No forecast array: both future tiles get placeholders.
                    weatherHolder.tomorrowTemperature.setText("--");
                    weatherHolder.tomorrowWeatherIcon.setText("-");
                    weatherHolder.tomorrowDate.setText("-");

                    weatherHolder.afterTomorrowTemperature.setText("--");
                    weatherHolder.afterTomorrowWeatherIcon.setText("-");
                    weatherHolder.afterTomorrowDate.setText("-");
                }
                // The weather block is shown only when a location is set.
                weatherHolder.containerOcedis.setVisibility(View.VISIBLE);
            } else {
                Drawable locationIcon = ContextCompat.getDrawable(fragment.mActivity, R.drawable.location_pin);
                if (locationIcon != null) {
                    locationIcon.mutate();
                    locationIcon.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary_dark), PorterDuff.Mode.SRC_ATOP);
                }
                // Without a location the weather block stays INVISIBLE and keeps its space in the
                // list.
                weatherHolder.containerOcedis.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }


        class WeatherViewHolder extends RecyclerView.ViewHolder {
            private final ConstraintLayout containerOcedis;
            private final ConstraintLayout container;
            private final TextView todayDate;
            private final TextView tomorrowDate;
            private final TextView afterTomorrowDate;
            private final TextView todayTemperature;
            private final TextView tomorrowTemperature;
            private final TextView afterTomorrowTemperature;
            private final TextView todayWeatherIcon;
            private final TextView tomorrowWeatherIcon;
            private final TextView afterTomorrowWeatherIcon;
            private final TextView uvValue;

            public WeatherViewHolder(View view) {
                super(view);

                containerOcedis = view.findViewById(R.id.containerOcedis);
                container = view.findViewById(R.id.container);
                todayDate = view.findViewById(R.id.todayTextView);
                tomorrowDate = view.findViewById(R.id.tomorrowTextView);
                afterTomorrowDate = view.findViewById(R.id.afterTomorrowTitleTextView);
                todayTemperature = view.findViewById(R.id.todayTemperatureTextView);
                tomorrowTemperature = view.findViewById(R.id.tomorrowTemperatureTextView);
                afterTomorrowTemperature = view.findViewById(R.id.afterTomorrowTemperatureTextView);
                todayWeatherIcon = view.findViewById(R.id.todayWeatherTextView);
                tomorrowWeatherIcon = view.findViewById(R.id.tomorrowWeatherTextView);
                afterTomorrowWeatherIcon = view.findViewById(R.id.afterTomorrowWeatherTextView);
                uvValue = view.findViewById(R.id.UVTextView);
            }

        }

    }

    /**
     * Single row holding a CurvesView; it appears whenever a pool is set.
     */
    static class WaveSection extends Section {
        OcedisDashboardFragment fragment;
        int index;

        public WaveSection(OcedisDashboardFragment fragment, int index) {
            super(R.layout.dashboard_curvesview_listitem);

            this.fragment = fragment;
            this.index = index;

        }

        @Override
        public int getContentItemsTotal() {
            if (fragment.connectedPool != null) {
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            WaveViewHolder viewHolder = new WaveSection.WaveViewHolder(view);
            // The curves type is set once when the holder is created, since onBindItemViewHolder
            // changes nothing on the view.
            viewHolder.curvesView.setType(CurvesView.CurvesType.ocedis_dashboard);
            return viewHolder;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Binding only casts the holder; the CurvesView draws without data from here.
            WaveViewHolder waveHolder = (WaveViewHolder) holder;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class WaveViewHolder extends RecyclerView.ViewHolder {
            CurvesView curvesView;

            public WaveViewHolder(View view) {
                super(view);
                curvesView = view.findViewById(R.id.curvesView);

            }

        }

    }

    /**
     * Builds the dashboard in fixed order under the keys "0" to "4": weather, curves, water,
     * gauges, then help.
     */
    private class ConnectedPoolRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        public ConnectedPoolRecyclerViewAdapter(OcedisDashboardFragment fragment) {
            super();

            addSection(String.valueOf(0), new WeatherSection(fragment, 0));
            addSection(String.valueOf(1), new WaveSection(fragment, 0));
            addSection(String.valueOf(2), new WaterSection(fragment, 0));
            addSection(String.valueOf(3), new IndicatorsSection(fragment, 0));
            addSection(String.valueOf(4), new HelpSection(fragment, 0));
        }

        /**
         * Rebinds every section in place; each section reads connectedPool again and may change
         * its row count between 0 and 1.
         */
        public void update() {
            ((ConnectedPoolRecyclerViewAdapter) recyclerViewAdapter).notifyDataSetChanged();
        }

    }

    // ----------------------------------------------------------------------
    // INSTANCIATION
    // ----------------------------------------------------------------------

    /**
     * Renvoie l'implémentation du singleton
     *
     * @return OcedisDashboardFragment
     */
    public static OcedisDashboardFragment getInstance() {

        // Created on first call; later calls return the same object until clearInstance drops it.
        if (instance == null) {
            instance = new OcedisDashboardFragment();
        }
        return instance;
    }

    /**
     * Supprime l'implémentation du singleton
     */
    public static void clearInstance() {
        // After this, the next getInstance builds a new fragment.
        if (instance != null) {
            instance = null;
        }
    }

    // ----------------------------------------------------------------------
    // LIFECYCLE
    // ----------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment machinery attaches the view itself.
        View v = inflater.inflate(R.layout.ocedis_dashboard_fragment, container, false);

        recyclerView = v.findViewById(R.id.recyclerView);
        swipeLayout = v.findViewById(R.id.swipe_container);

        background = v.findViewById(R.id.background);

        return v;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created here rather than in onCreateView, which is why updateUI checks it
        // for null.
        mLaunched = LAUNCHED_NONE;


        // The adapter receives this fragment, and every section keeps it to reach connectedPool
        // and mActivity.
        recyclerViewAdapter = new ConnectedPoolRecyclerViewAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);
        linearLayoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(linearLayoutManager);

        // A swipe goes through the same path as the refresh button, passing no view.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onClickRefresh(null);
            }
        });
        // Spinner colours cycle between the primary and dark primary colours.
        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds on each return to the foreground, picking up pool updates missed while paused.
        updateUI();
    }

    private void updateData() {

        // With a pool the spinner is started and the status request sent; the spinner stops when
        // CONNECTED_POOL_DID_UPDATE arrives in onConnectedPoolEvent.
        if (connectedPool != null) {
            showBusy(true);

            // The completion Runnable does nothing; the view is refreshed through the event bus
            // instead.
            NetworkingPool.INSTANCE.getConnectedPoolStatus(connectedPool, null,
                    new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
        } else {
            // No pool: stops the spinner the swipe gesture started, since no event will follow.
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public void enableView(View view, boolean enabled) {
        // Only the given view changes state; its children keep their own enabled state.
        view.setEnabled(enabled);
    }

    /**
     * Click sur le bouton REFRESH
     *
     * @param view
     */
    public void onClickRefresh(final View view) {
        // Ignored unless the fragment is resumed.
        if (!isResumed()) {
            return;
        }
        updateData();
    }

    /**
     * Click sur le bouton Localisation
     */
    private void onClickLocation() {
        // device is cleared before opening the map.
        device = null;
        Intent mapIntent = new Intent(mActivity, MapActivity.class);
        startActivity(mapIntent);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void handleIndicatorsClick(int i) {
        // Uses the pool sensor as the device, whichever block was tapped.
        handleIndicatorsClick(connectedPool.getPoolSensor(), i);
    }

    public void handleIndicatorsClick(Product d, int i){
        // The product is stored in the inherited device field before the activity starts; only the
        // input index travels in the intent.
        device = d;
        Intent myIntent = new Intent(mActivity, SensorHistoryActivity.class);
        // inputIndex is 0 from the water block, 1 from the pH gauge and 2 from the redox gauge.
        myIntent.putExtra("inputIndex", i);
        startActivity(myIntent);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }


    @Override
    public void updateUI() {
        // Base update runs first, then the list is rebound.
        super.updateUI();

        // The adapter is null until onActivityCreated, so an earlier call only runs updateState.
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }

        updateState();
    }

    /**
     * Empty here; updateUI calls it after every rebind.
     */
    protected void updateState() {
    }

    /**
     * Fonction de réception automatique des events : ConnectedPoolEvent
     * Elle met à jour la vue (seulement si le fragment est visible, à lui de se sauver
     * pour sa mise à jour à sa prise de vue)
     *
     * @param event
     * @see EventBus
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {
        // The base class handles the event first; the list is refreshed only while the fragment is
        // resumed, and onResume covers events missed meanwhile.
        super.onConnectedPoolEvent(event);
        if (isResumed) {
            switch (event.type) {
                case ConnectedPoolEvent.CONNECTED_POOL_LIST_DID_UPDATE:
                    updateUI();
                    break;
                case ConnectedPoolEvent.CONNECTED_POOL_DID_UPDATE:
                    // A pool update marks the data as read, stops the spinner and rebinds; a list
                    // update only rebinds.
                    hasBeenRead = true;
                    showBusy(false);
                    updateUI();
                    break;
            }
        }
    }

    @Override
    protected void showBusy(final boolean busy) {
        // The spinner is started only if not already running, so a swipe that already shows it is
        // left as is.
        if (busy) {
            if (!swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(true);
            }
        } else {
            swipeLayout.setRefreshing(false);
        }
    }

    // ----------------------------------------------------------------------
    // ACCESSEURS
    // ----------------------------------------------------------------------

    /**
     * Le titre du module
     *
     * @return String
     */
    @Override
    public String getTitle() {
        // Empty title for this module.
        return "";
    }

    /**
     * La position de l'élément courant du menu de la home page
     *
     * @return int
     */
    @Override
    public int getPositionInActivity() {
        // Always position 0 in the home page menu.
        return 0;
    }

}
