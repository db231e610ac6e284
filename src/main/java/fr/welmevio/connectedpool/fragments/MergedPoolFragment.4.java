package fr.welmevio.connectedpool.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.PolytropicMode;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram;
import fr.welmevio.connectedpool.data_model.models.PoolTech;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.models.SterilorEvo;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose programming list drives the merged pool section. Item positions in the section
 * are indices into poolProgrammingItems.
 */
public class MergedPoolFragment extends WFBLFragment {

    /**
     * The order here is the display order. Binding reads by position, so this list must match the
     * section's item count.
     */
    private ArrayList<PoolProgrammingItem> poolProgrammingItems = new ArrayList<>();

    /**
     * One card of the list. The meaning of index depends on type: a program index for POOLCOMMAND,
     * a position in outputsWithIpxDataSetted() for POOLTECH and STERILOR_EVO, and a relay line for
     * POOLEXTENDER and OPILOT.
     */
    static class PoolProgrammingItem {

        public PoolProgrammingItem(PoolProgrammingItemType type, Product device, int index) {
            this.type = type;
            this.device = device;
            this.index = index;
        }

        PoolProgrammingItemType type;
        Product device;
        int index;
    }

    /**
     * Section binding programming cards. fragment must be set before any bind, since every case
     * reads through it.
     */
    static class PoolProgrammingSection extends Section {

        int index;
        MergedPoolFragment fragment;

        /**
         * Holders are reused, so each case must set every view it relies on. Changes that no other
         * case resets carry over to the next item bound to the holder: the centred title gravity,
         * ivAlert visibility and ivProduct visibility.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int finalProgramIndex) {

            PoolProgrammingViewHolder poolProgrammingViewHolder = (PoolProgrammingViewHolder) holder;

            final PoolProgrammingItem item = fragment.poolProgrammingItems.get(finalProgramIndex);

            // poolPump is the first program of type poolPump on the pool controller. It is null
            // when there is no controller or no such program. The POOLTECH and STERILOR_EVO icons
            // depend on it.
            Product poolController = fragment.connectedPool.getPoolController();
            PoolProgram poolPump = null;

            if (poolController != null) {
                for (PoolProgram program : fragment.connectedPool.getPoolController().poolProgramming.mPrograms) {
                    if (program.programType == PoolProgram.PoolProgramType.poolPump) {
                        poolPump = program;
                        break;
                    }
                }
            }

            String status = "";
            // Passing this grey as both gradient stops gives a flat grey icon for the inactive
            // look.
            @ColorRes int colorID = android.R.color.darker_gray;

            switch (item.type) {
                case A2EVOLTAGEREGULTOR:

                    Boolean poolPumpActive = false;

                    if (fragment.connectedPool.getPoolController() != null) {
                        for (PoolProgram program : fragment.connectedPool.getPoolController().poolProgramming.mPrograms) {
                            if (program.programType == PoolProgram.PoolProgramType.poolPump) {
                                poolPump = program;
                                break;
                            }
                        }

                        // Any pump state other than inactive counts as active here, including
                        // manual, boost and frostFree.
                        if (poolPump != null && poolPump.state != PoolProgram.PoolProgramState.inactive) {
                            poolPumpActive = true;
                        }
                    }

                    Drawable drawableA2E = ContextCompat.getDrawable(App.getInstance(), R.drawable.voltage_variator);
                    LayerDrawable layerDrawableA2E = new LayerDrawable(new Drawable[]{drawableA2E});
                    poolProgrammingViewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(
                            Utilitaires.drawableToBitmap(layerDrawableA2E),
                            ContextCompat.getColor(App.getInstance(), poolPumpActive?R.color.gardient_blue_light:colorID),
                            ContextCompat.getColor(App.getInstance(), poolPumpActive?R.color.gardient_blue_dark:colorID)
                    ));

                    poolProgrammingViewHolder.tvTitle.setText(Product.ProductCategory.a2eVoltageRegulator.getDisplayName());
                    poolProgrammingViewHolder.tvStatus.setVisibility(View.GONE);
                    poolProgrammingViewHolder.ivProduct.setVisibility(View.VISIBLE);

                    break;
                case POOLCOMMAND:

                    // item.index must be a valid index into this device's mPrograms.
                    PoolProgram pp = item.device.poolProgramming.mPrograms[item.index];
                    String name = pp.mName;
                    // An empty name falls back to the program's default name. mName must not be
                    // null.
                    String title = name.isEmpty() ? pp.getDefaultName() : name;
                    poolProgrammingViewHolder.tvTitle.setText(title);

                    String statusDescription = "";
                    // Only off and on are upper-cased, and auto keeps its string as is. Any other
                    // mode leaves the text empty.
                    switch (pp.mode) {
                        case off:
                            statusDescription = fragment.getString(R.string.off).toUpperCase();
                            break;
                        case on:
                            statusDescription = fragment.getString(R.string.on).toUpperCase();
                            break;
                        case auto:
                            statusDescription = fragment.getString(R.string.automatic);
                    }
                    // Backwash has no mode text. Its only possible text is set further down, in
                    // the non-communicating branch.
                    if (pp.programType == PoolProgram.PoolProgramType.backwash) {
                        statusDescription = "";
                    }

                    // The state, timer and pause details below are only built when
                    // isCommunicating(item.device) returns false. Otherwise the card shows the
                    // plain mode text alone.
                    if (!CommunicationData.isCommunicating(item.device)) {

                        switch (pp.programType) {

                            case poolPump:

                                switch (pp.state) {

                                    // A suffix is added only when state and mode disagree. Mode
                                    // auto with state inactive reads "Automatic, inactive", while
                                    // mode off with state inactive stays just "OFF".
                                    case inactive:
                                        if (pp.mode != PoolProgram.PoolProgramMode.off) {
                                            statusDescription += ", " + fragment.getString(R.string.inactive).toLowerCase();
                                        }
                                        break;
                                    case active:
                                        if (pp.mode != PoolProgram.PoolProgramMode.on) {
                                            statusDescription += ", " + fragment.getString(R.string.active).toLowerCase();
                                        }
                                        break;
                                    case manual:
                                        // A manual state with remainingDuration 0 keeps the mode
                                        // text. The timer splits the value by 60, so 135 shows as
                                        // 02:15.
                                        if (pp.remainingDuration > 0) {
                                            statusDescription = fragment.getString(R.string.forcedOn) + " ";
                                            statusDescription += String.format("%02d:%02d", pp.remainingDuration / 60, pp.remainingDuration % 60);
                                        }
                                        break;
                                    // Boost always shows a timer, even when remainingDuration is
                                    // 0, which shows as 00:00.
                                    case boost:
                                        statusDescription = fragment.getString(R.string.boost) + " ";
                                        statusDescription += String.format("%02d:%02d", pp.remainingDuration / 60, pp.remainingDuration % 60);
                                        break;
                                    // Frost protection replaces the mode text. Its timer is
                                    // appended only when remainingDuration is above 0.
                                    case frostFree:
                                        statusDescription = fragment.getString(R.string.frostProtection);
                                        if (pp.remainingDuration > 0) {
                                            statusDescription += " ";
                                            statusDescription += String.format("%02d:%02d", pp.remainingDuration / 60, pp.remainingDuration % 60);
                                        }
                                        break;
                                }

                                // A pause overrides every text built above. pauseDays 1 reads as
                                // today and 3 as "3 " plus the days string.
                                if (pp.pauseDays > 0) {
                                    String poolPumpDaysName = pp.pauseDays == 1 ? fragment.getString(R.string.today) : pp.pauseDays + " " + fragment.getString(R.string.days);

                                    statusDescription = fragment.getString(R.string.paused) + " : " + poolPumpDaysName;
                                }

                                status = statusDescription;

                                // Force filtering replaces the whole pump status, pause text
                                // included, with the slave-operation text.
                                if (item.device.poolProgramming.isForceFiltering()) {

                                    item.device.poolProgramming.getForceFilteringAuxiliaryProgram();
                                    status = fragment.getString(R.string.slaveOperation);

                                    poolProgrammingViewHolder.ivProduct.setImageBitmap(PoolProgram.getStatusDrawable(item.device, pp));
                                }

                                // statusDescription is what gets displayed, so the final status is
                                // copied back into it.
                                statusDescription = status;
                                break;

                            default:

                                // Auxiliary programs use the turned-on and turned-off wording.
                                // Boost and frostFree states add nothing here, so the mode text
                                // stays.
                                switch (pp.state) {

                                    case inactive:
                                        if (pp.mode != PoolProgram.PoolProgramMode.off) {
                                            statusDescription += ", " + fragment.getString(R.string.turnedOff).toLowerCase();
                                        }
                                        break;
                                    case active:
                                        if (pp.mode != PoolProgram.PoolProgramMode.on) {
                                            statusDescription += ", " + fragment.getString(R.string.turnedOn).toLowerCase();
                                        }
                                        break;
                                    case manual:
                                        if (pp.remainingDuration > 0) {
                                            statusDescription = fragment.getString(R.string.forcedOn) + " ";
                                            statusDescription += String.format("%02d:%02d", pp.remainingDuration / 60, pp.remainingDuration % 60);
                                        }
                                        break;
                                }

                                if (pp.pauseDays > 0) {
                                    String poolPumpDaysName = pp.pauseDays == 1 ? fragment.getString(R.string.today) : pp.pauseDays + " " + fragment.getString(R.string.days);

                                    statusDescription = fragment.getString(R.string.paused) + " : " + poolPumpDaysName;
                                }

                                // For backwash, status still holds the empty string set at the
                                // top, because the default branch never assigns it. The card shows
                                // the in-progress text only while remainingDuration is above 0,
                                // and otherwise shows nothing. This also drops any pause text.
                                if (pp.programType == PoolProgram.PoolProgramType.backwash) {

                                    if (pp.remainingDuration > 0) {
                                        status = fragment.getString(R.string.backwashInProgress);
                                    }
                                    statusDescription = status;
                                }
                                break;
                        }
                    }

                    poolProgrammingViewHolder.tvStatus.setText(statusDescription);
                    poolProgrammingViewHolder.tvStatus.setVisibility(View.VISIBLE);

                    poolProgrammingViewHolder.ivProduct.setImageBitmap(PoolProgram.getStatusDrawable(item.device, pp));

                    break;

                case POOLTECH:

                    Product device = item.device;

                    JSONObject poolTechJSON = device.ipxData.getIpxDataJson();

                    // Without configurationCode only the title and ivAlert are set. The icon and
                    // status text keep whatever the holder showed before.
                    if (poolTechJSON == null || !poolTechJSON.has("configurationCode")) {
                        poolProgrammingViewHolder.tvTitle.setText(R.string.waitingForData);
                        poolProgrammingViewHolder.ivAlert.setVisibility(View.GONE);

                    } else {
                        poolProgrammingViewHolder.ivAlert.setVisibility(View.VISIBLE);

                        // item.index counts positions in outputsWithIpxDataSetted(), not in
                        // outputs. It must be built from that same filtered list, or another
                        // output is shown or the get throws.
                        Output output = item.device.outputsWithIpxDataSetted().get(item.index);
                        PoolTech.Output techOutput = PoolTech.Output.Companion.parseFromJson(output.getIpxDataJSON());

                        PoolTech.IpxOutputType type = techOutput.getType();
                        String outputTitle = null;
                        int titleID = 0;
                        if (type != null) {
                            outputTitle = type.displayName();
                            // titleID stays 0 when the type has no icon. A null type or a 0
                            // titleID skips the block below, leaving the holder's previous title,
                            // status and icon in place.
                            titleID = type.icon() != null?type.icon():titleID;

                            //uvLight for key 4234
                            if (poolTechJSON != null && PoolTech.Companion.parseConfigurationCodeBCValue(device.ipxData.getIpxDataJson()).equals("42") && PoolTech.Companion.parseConfigurationCodeGHValue(device.ipxData.getIpxDataJson()).equals("34")) {
                                if (type == PoolTech.IpxOutputType.ELECTROLYZER) {
                                    outputTitle = fragment.getString(R.string.uvTreatment);
                                    titleID = R.drawable.picto_uv_treatment;
                                }
                            }
                        }

                        if (outputTitle != null && titleID != 0) {

                            poolProgrammingViewHolder.tvTitle.setText(outputTitle);
                            Input inputSensor = null;

                            for (int i = 0; i < device.inputsData.mInputs.length; i++) {
                                // The first chlorine or redox input is passed to displayName. It
                                // stays null when the device has neither.
                                if (device.inputsData.mInputs[i].getType() == Input.SensorType.chlorine || device.inputsData.mInputs[i].getType() == Input.SensorType.redoxSensor) {
                                    inputSensor = device.inputsData.mInputs[i];
                                    break;
                                }
                            }

                            // Types with no case here leave status as the empty string.
                            switch (techOutput.getType()) {

                                case ELECTROLYZER:
                                    status = techOutput.getElectrolyzerMode().displayName(inputSensor);
                                    break;

                                case CHLORINEDISPENSER:
                                    status = techOutput.getDispenserMode().displayName(inputSensor);
                                    break;

                                case CONTROLLER:
                                    status = techOutput.getControllerMode().displayName(inputSensor);
                                    break;

                                case PHREGULATOR:
                                    status = techOutput.getPHMode().displayName();
                                    break;
                            }

                            poolProgrammingViewHolder.tvStatus.setText(status);
                            poolProgrammingViewHolder.tvStatus.setVisibility(View.VISIBLE);

                            Drawable icon = ContextCompat.getDrawable(App.getInstance(), titleID);

                            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{icon});


                            // Icon colour precedence. A missing or inactive pool pump always gives
                            // grey, whatever the output reports. Any mode equal to OFF gives grey
                            // next. When both wintering and alarms are known, the icon is blue
                            // only with zero alarms and not wintered. If either of those is
                            // unknown, the icon falls through to blue.
                            if(poolPump == null || poolPump.state == PoolProgram.PoolProgramState.inactive){
                                poolProgrammingViewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(
                                        Utilitaires.drawableToBitmap(layerDrawable),
                                        ContextCompat.getColor(App.getInstance(), colorID),
                                        ContextCompat.getColor(App.getInstance(), colorID)
                                ));
                            }else if((techOutput.getPHMode() != null && techOutput.getPHMode() == PoolTech.PHMode.OFF) ||
                                        (techOutput.getControllerMode() != null && techOutput.getControllerMode() == PoolTech.ControllerMode.OFF) ||
                                        (techOutput.getElectrolyzerMode() != null && techOutput.getElectrolyzerMode() == PoolTech.ElectrolyzerMode.OFF) ||
                                        (techOutput.getDispenserMode() != null && techOutput.getDispenserMode() == PoolTech.DispenserMode.OFF)) {

                                poolProgrammingViewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(
                                        Utilitaires.drawableToBitmap(layerDrawable),
                                        ContextCompat.getColor(App.getInstance(), colorID),
                                        ContextCompat.getColor(App.getInstance(), colorID)
                                ));
                            }else if(techOutput.isWintered() != null && techOutput.getStateAlarms() != null){
                                if(techOutput.getStateAlarms().size() == 0 && !techOutput.isWintered()){
                                    poolProgrammingViewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(
                                            Utilitaires.drawableToBitmap(layerDrawable),
                                            ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light),
                                            ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)
                                    ));
                                }else{
                                    poolProgrammingViewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(
                                            Utilitaires.drawableToBitmap(layerDrawable),
                                            ContextCompat.getColor(App.getInstance(), colorID),
                                            ContextCompat.getColor(App.getInstance(), colorID)
                                    ));
                                }
                            }else{
                                poolProgrammingViewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(
                                        Utilitaires.drawableToBitmap(layerDrawable),
                                        ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light),
                                        ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)
                                ));
                            }
                        }
                    }

                    poolProgrammingViewHolder.tvStatus.setVisibility(View.GONE);
                    break;

                case STERILOR_EVO:
                    Product sterilorEvo = item.device;

                    JSONObject sterilorEvoJSON = sterilorEvo.ipxData.getIpxDataJson();

                    // Without configurationCode only the title and ivAlert are set. The icon and
                    // status text keep whatever the holder showed before.
                    if (sterilorEvoJSON == null || !sterilorEvoJSON.has("configurationCode")) {
                        poolProgrammingViewHolder.tvTitle.setText(R.string.waitingForData);
                        poolProgrammingViewHolder.ivAlert.setVisibility(View.GONE);

                    } else {
                        poolProgrammingViewHolder.ivAlert.setVisibility(View.VISIBLE);

                        Output output = item.device.outputsWithIpxDataSetted().get(item.index);
                        SterilorEvo.Output techOutput = SterilorEvo.Output.Companion.parseFromJson(output.getIpxDataJSON());

                        SterilorEvo.IpxOutputType type = techOutput.getType();
                        String outputTitle = null;
                        int titleID = 0;
                        if (type != null) {
                            outputTitle = type.displayName();
                            titleID = type.icon() != null?type.icon():titleID;

                            //uvLight for key 4234
                            if (sterilorEvoJSON != null && SterilorEvo.Companion.parseConfigurationCodeBCValue(sterilorEvo.ipxData.getIpxDataJson()).equals("42") && SterilorEvo.Companion.parseConfigurationCodeGHValue(sterilorEvo.ipxData.getIpxDataJson()).equals("34")) {
                                if (type == SterilorEvo.IpxOutputType.ELECTROLYZER) {
                                    outputTitle = fragment.getString(R.string.uvTreatment);
                                    titleID = R.drawable.picto_uv_treatment;
                                }
                            }
                        }

                        if (outputTitle != null && titleID != 0) {

                            poolProgrammingViewHolder.tvTitle.setText(outputTitle);
                            Input inputSensor = null;

                            for (int i = 0; i < sterilorEvo.inputsData.mInputs.length; i++) {
                                if (sterilorEvo.inputsData.mInputs[i].getType() == Input.SensorType.chlorine || sterilorEvo.inputsData.mInputs[i].getType() == Input.SensorType.redoxSensor) {
                                    inputSensor = sterilorEvo.inputsData.mInputs[i];
                                    break;
                                }
                            }

                            // There is no CONTROLLER case for this device type, so such an output,
                            // like any other unlisted type, leaves status empty.
                            switch (techOutput.getType()) {

                                case ELECTROLYZER:
                                    status = techOutput.getElectrolyzerMode().displayName(inputSensor);
                                    break;

                                case CHLORINEDISPENSER:
                                    status = techOutput.getDispenserMode().displayName(inputSensor);
                                    break;

                                case PHREGULATOR:
                                    status = techOutput.getPHMode().displayName();
                                    break;
                            }

                            poolProgrammingViewHolder.tvStatus.setText(status);
                            poolProgrammingViewHolder.tvStatus.setVisibility(View.VISIBLE);

                            Drawable icon = ContextCompat.getDrawable(App.getInstance(), titleID);

                            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{icon});


                            if(poolPump == null || poolPump.state == PoolProgram.PoolProgramState.inactive){
                                poolProgrammingViewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(
                                        Utilitaires.drawableToBitmap(layerDrawable),
                                        ContextCompat.getColor(App.getInstance(), colorID),
                                        ContextCompat.getColor(App.getInstance(), colorID)
                                ));
                            }else if((techOutput.getPHMode() != null && techOutput.getPHMode() == SterilorEvo.PHMode.OFF) ||
                                    (techOutput.getElectrolyzerMode() != null && techOutput.getElectrolyzerMode() == SterilorEvo.ElectrolyzerMode.OFF) ||
                                    (techOutput.getDispenserMode() != null && techOutput.getDispenserMode() == SterilorEvo.DispenserMode.OFF)) {

                                poolProgrammingViewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(
                                        Utilitaires.drawableToBitmap(layerDrawable),
                                        ContextCompat.getColor(App.getInstance(), colorID),
                                        ContextCompat.getColor(App.getInstance(), colorID)
                                ));
                            }else if(techOutput.isWintered() != null && techOutput.getStateAlarms() != null){
                                if(techOutput.getStateAlarms().size() == 0 && !techOutput.isWintered()){
                                    poolProgrammingViewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(
                                            Utilitaires.drawableToBitmap(layerDrawable),
                                            ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light),
                                            ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)
                                    ));
                                }else{
                                    poolProgrammingViewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(
                                            Utilitaires.drawableToBitmap(layerDrawable),
                                            ContextCompat.getColor(App.getInstance(), colorID),
                                            ContextCompat.getColor(App.getInstance(), colorID)
                                    ));
                                }
                            }else{
                                poolProgrammingViewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(
                                        Utilitaires.drawableToBitmap(layerDrawable),
                                        ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light),
                                        ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)
                                ));
                            }
                        }
                    }

                    poolProgrammingViewHolder.tvStatus.setVisibility(View.GONE);
                    break;



                case POOLEXTENDER:
                case OPILOT:

                    // item.index points at the same line in lightingData.mLines and
                    // lightingStatusData, so both must stay aligned.
                    RelayLine opilot = item.device.lightingData.mLines[item.index];

                    PoolProgram.PoolProgramType opilotType = opilot.poolAuxiliaryType;
                    String defName = opilotType.getDefaultName();
                    // A custom name is used only for genericPoolAuxiliary lines with a non-empty
                    // name. Other types always show their default name.
                    defName = opilotType == PoolProgram.PoolProgramType.genericPoolAuxiliary && !opilot.getName().isEmpty() ? opilot.getName() : defName;

                    Integer timeLeft = item.device.lightingStatusData.getTimeLeft(item.index);

                    poolProgrammingViewHolder.tvTitle.setText(defName);

                    //Filtration must be inactive to show inactive auxiliary
                    if(opilotType.isFilteringDependant() && item.device.inputsData.mInputs[1].getCurrentRawValue() == 0) {

                        // Checks run in order: filtration, then the forced state, then the line
                        // mode. The first match wins. mInputs must hold at least two inputs for
                        // the filtration check. A raw value of 0 on input 1 makes
                        // filtering-dependent auxiliaries show filtration inactive, whatever their
                        // mode.
                        status = fragment.getString(R.string.filtrationInactive);

                    }else if(item.device.lightingStatusData.getState(item.index) == 1) {

                        // A state of 1 shows forced-on. The timer is appended only when timeLeft
                        // is above 0, so 90 shows 01:30 and 0 leaves a trailing space.
                        status = fragment.getString(R.string.forcedOn);
                        status += " ";
                        if (timeLeft>0) {
                            status += String.format("%02d:%02d", timeLeft / 60, timeLeft % 60);
                        }

                    }else if (item.device.lightingData.mLines[item.index].getMode() == RelayLine.LightingMode.off) {

                        status = fragment.getString(R.string.off).toUpperCase();

                    } else if(item.device.lightingData.mLines[item.index].getMode() == RelayLine.LightingMode.on) {

                        status = fragment.getString(R.string.on).toUpperCase();

                    } else if(item.device.lightingData.mLines[item.index].getMode() == RelayLine.LightingMode.auto) {

                        status = fragment.getString(R.string.auto).toUpperCase();
                    }

                    poolProgrammingViewHolder.tvStatus.setText(status);
                    poolProgrammingViewHolder.tvStatus.setVisibility(View.VISIBLE);

                    poolProgrammingViewHolder.ivProduct.setImageBitmap(LightingData.getStatusDrawable(item.device, item.index));
                    break;

                case WATERLEVELREGULATOR:

                    poolProgrammingViewHolder.tvTitle.setText(fragment.mActivity.getText(R.string.filling));
                    poolProgrammingViewHolder.tvStatus.setVisibility(View.GONE);

                    Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.picto_filling);
                    // Drawables loaded from the same resource share state. mutate() keeps this
                    // colour filter from tinting other uses of the same icon.
                    drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    poolProgrammingViewHolder.ivProduct.setImageDrawable(drawable);

                    if (item.device.agriculturalStatusData != null) {
                        // Missing status data is shown as OFF, the same as an off state of 0xFF.
                        // Any other value shows AUTO.
                        if (item.device.agriculturalStatusData.getOffState(0) == 0xFF) {
                            status = fragment.getString(R.string.off).toUpperCase();

                        } else {
                            status = fragment.getString(R.string.auto).toUpperCase();
                        }

                    } else {
                        status = fragment.getString(R.string.off).toUpperCase();
                    }

                    poolProgrammingViewHolder.tvStatus.setText(status);
                    poolProgrammingViewHolder.tvStatus.setVisibility(View.VISIBLE);
                    break;

                case POLYTROPICHEATPUMP:

                    Boolean mutiAdress = false;

                    PolytropicMode mode = PolytropicMode.OFF;

                    try {
                        // A pending mode takes precedence over the reported one. If neither JSON
                        // holds "mode", or parsing throws, mode stays OFF and mutiAdress is true.
                        // outputs must hold at least one element, or get(0) throws.
                        if(item.device.outputs.get(0).getPendingIpxDataJson() != null && item.device.outputs.get(0).getPendingIpxDataJson().has("mode")){

                            mode = fr.welmevio.connectedpool.activities.PolytropicMode.fromValue(item.device.outputs.get(0).getPendingIpxDataJson().getInt("mode"));

                            if (mode != PolytropicMode.OFF) {
                                mutiAdress = true;
                            }
                        }else if(item.device.outputs.get(0).getIpxDataJSON() != null && item.device.outputs.get(0).getIpxDataJSON().has("mode")){
                            mode = fr.welmevio.connectedpool.activities.PolytropicMode.fromValue(item.device.outputs.get(0).getIpxDataJSON().getInt("mode"));

                            if (mode != PolytropicMode.OFF) {
                                mutiAdress = true;
                            }
                        }else{
                            mutiAdress = true;
                        }
                    } catch (JSONException e) {
                        mutiAdress = true;
                        mode = PolytropicMode.OFF;
                        e.printStackTrace();
                    }

                    poolProgrammingViewHolder.tvTitle.setText(fragment.mActivity.getString(R.string.polytropicHeatPump));

                    drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.picto_pac);
                    drawable.mutate();

                    // Both branches show the same mode text. mutiAdress only chooses primary or
                    // grey for the icon.
                    if (mutiAdress) {
                        poolProgrammingViewHolder.tvStatus.setText(mode.getStringRepresentation());
                        drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        poolProgrammingViewHolder.tvStatus.setText(mode.getStringRepresentation());
                        drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                    }

                    poolProgrammingViewHolder.ivProduct.setImageDrawable(drawable);
                    break;

                case SWEELERROBOT:

                    // Without a robot controller nothing is set, and the holder keeps its previous
                    // content.
                    if (fragment.connectedPool.getSweelerRobotController() != null) {
                        poolProgrammingViewHolder.tvTitle.setText(fragment.getString(R.string.sweelerRobot));
                        poolProgrammingViewHolder.tvStatus.setVisibility(View.GONE);

                        drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.sweeler_robot);
                        drawable.mutate();
                        drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                        poolProgrammingViewHolder.ivProduct.setImageDrawable(drawable);
                    }

                    break;

                case STERILORXP:
                    drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.logo_sterilor);

                    poolProgrammingViewHolder.ivProduct.setVisibility(View.VISIBLE);
                    poolProgrammingViewHolder.tvTitle.setText("Stérilor XP");
                    poolProgrammingViewHolder.tvStatus.setText(fragment.mActivity.getString(R.string.application));
                    // The centred gravity is not reset by the other cases.
                    poolProgrammingViewHolder.tvTitle.setGravity(Gravity.CENTER);
                    poolProgrammingViewHolder.ivProduct.setImageDrawable(drawable);
                    break;

                case AEROXP:
                    drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.logo_aero);

                    poolProgrammingViewHolder.ivProduct.setVisibility(View.VISIBLE);
                    poolProgrammingViewHolder.tvTitle.setText("Abriblue");
                    poolProgrammingViewHolder.tvStatus.setText(fragment.mActivity.getString(R.string.cover));
                    // The centred gravity is not reset by the other cases.
                    poolProgrammingViewHolder.tvTitle.setGravity(Gravity.CENTER);
                    poolProgrammingViewHolder.ivProduct.setImageDrawable(drawable);
                    break;

                case LOWI:
                    // The status stays inactive when the output JSON is null or getBoolean throws.
                    Boolean usesSmartEnergy = false;

                    if(item.device.outputs.get(0).getIpxDataJSON() != null){

                        try {
                            usesSmartEnergy = item.device.outputs.get(0).getIpxDataJSON().getBoolean("usesSmartEnergy");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    poolProgrammingViewHolder.tvTitle.setText(fragment.mActivity.getString(R.string.smartEnergy));

                    drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.conductivity_sensor);
                    drawable.mutate();

                    if (usesSmartEnergy) {
                        poolProgrammingViewHolder.tvStatus.setText(fragment.getString(R.string.active));
                        drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        poolProgrammingViewHolder.tvStatus.setText(fragment.getString(R.string.inactive));
                        drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                    }

                    poolProgrammingViewHolder.ivProduct.setImageDrawable(drawable);

                    break;
            }

            // The listener is replaced on every bind so a reused holder reports the position it
            // was last bound to.
            poolProgrammingViewHolder.container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    fragment.handlePoolProgramClick(finalProgramIndex);
                }
            });
        }
    }
}
