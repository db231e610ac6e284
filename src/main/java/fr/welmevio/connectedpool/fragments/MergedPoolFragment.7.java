package fr.welmevio.connectedpool.fragments;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.PolytropicMode;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.PoolTech;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.models.SterilorEvo;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class MergedPoolFragment extends WFBLFragment {

	/**
	 * Cards in display order. A position in this list is the adapter position used both when
	 * binding and on click.
	 */
	private ArrayList<PoolProgrammingItem> poolProgrammingItems = new ArrayList<>();

    /**
     * One card of the merged pool list. The meaning of index depends on type: a program slot for
     * POOLCOMMAND, a position in outputsWithIpxDataSetted() for POOLTECH and STERILOR_EVO, and a
     * relay line for POOLEXTENDER and OPILOT. Other types ignore it.
     */
    static class PoolProgrammingItem {

		public PoolProgrammingItem(PoolProgrammingItemType type, Product device, int index){
			this.type = type;
			this.device = device;
			this.index = index;
		}

		PoolProgrammingItemType type;
		Product device;
		int index;
    }

    static class ConnectedGardenPoolProgrammingSection extends Section{
        MergedPoolFragment fragment;
        int index;

        class PoolProgrammingViewHolder extends RecyclerView.ViewHolder {
            View container;
            TextView topTextView;
            TextView bigTextView;
            TextView bottomTextView;
            ImageView smallImageView;
            LottieAnimationView bigImageView;

            public PoolProgrammingViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.cardView);
                topTextView = (TextView)itemView.findViewById(R.id.topTextView);
                bigTextView = (TextView)itemView.findViewById(R.id.bigTextView);
                bottomTextView = (TextView)itemView.findViewById(R.id.bottomTextView);
                smallImageView = (ImageView)itemView.findViewById(R.id.smallImageView);
                bigImageView = (LottieAnimationView)itemView.findViewById(R.id.bigImageView);

                // The Lottie view is hidden once per holder, and no bind path shows it again.
                bigImageView.setVisibility(View.GONE);
            }
        }


        /**
         * Binds one card according to its item type. Each branch sets only the views it needs, so
         * any view a branch does not touch keeps what an earlier bind left on the recycled holder.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int finalProgramIndex) {
            final PoolProgrammingViewHolder viewHolder = (PoolProgrammingViewHolder)holder;
            // The adapter position indexes poolProgrammingItems directly, so the section's item
            // count and order must match that list.
            PoolProgrammingItem item = fragment.poolProgrammingItems.get(finalProgramIndex);

            // First pool pump program of the pool controller, if any
            PoolProgramming.PoolProgram poolPump = null;
            if(fragment.connectedPool.getPoolController() !=null) {
                for (PoolProgramming.PoolProgram program : fragment.connectedPool.getPoolController().poolProgramming.mPrograms) {
                    if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                        poolPump = program;
                        break;
                    }
                }
            }

            // Only POOLCOMMAND writes to statusText, and every other card sees it empty.
            String statusText = "";
            PoolProgramming.PoolProgram program = null;
            switch(item.type){
                case POOLCOMMAND:{
                    Product device = item.device;
                    program = item.device.poolProgramming.mPrograms[item.index];
                    // The displayed name comes from the DataManager cache entry for this device,
                    // while mode, state and durations come from item.device. Both arrays are
                    // indexed by item.index, so the cached programming must hold at least as many
                    // programs.
                    PoolProgramming.PoolProgram programInCache = DataManager.getInstance().getDeviceCache(item.device).poolProgramming.mPrograms[item.index];

                    String programName = programInCache.mName;
                    // An empty stored name falls back to the program's default name.
                    if(programName.isEmpty()) {
                        programName = programInCache.getDefaultName();
                    }

                    viewHolder.topTextView.setText(programName);

                    String programMode;
                    switch (program.mode) {
                        case off:
                            programMode = fragment.getString(R.string.off).toUpperCase();
                            break;
                        case on:
                            programMode = fragment.getString(R.string.on).toUpperCase();
                            break;
                        case auto:
                            programMode = fragment.getString(R.string.auto).toUpperCase();
                            break;
                        default:
                            programMode = "";
                            break;
                    }

                    // Backwash programs never show a mode word.
                    if(program.programType == PoolProgramming.PoolProgram.PoolProgramType.backwash){
                        programMode = "";
                    }
                    viewHolder.bigTextView.setText(programMode);
                    // While the device is communicating no status is built, so the bottom line is
                    // empty and only the mode shows.
                    if(!CommunicationData.isCommunicating(device)) {
                        switch (program.programType) {
                            case poolPump: {

                                // A state line is added only where the mode does not already imply
                                // it. Inactive under OFF and active under ON add nothing.
                                switch (program.state) {
                                    case inactive:
                                        if (program.mode != PoolProgramming.PoolProgram.PoolProgramMode.off) {
                                            statusText += fragment.getString(R.string.inactive);
                                        }
                                        break;
                                    case active:
                                        if (program.mode != PoolProgramming.PoolProgram.PoolProgramMode.on) {
                                            statusText += fragment.getString(R.string.active);
                                        }
                                        break;
                                    case manual:
                                        if (program.remainingDuration > 0) {
                                            // Forced on replaces the text rather than appending to
                                            // it. 150 shows "02:30", and with no remaining time
                                            // the status stays empty.
                                            statusText = fragment.getString(R.string.forcedOn) + " ";
                                            statusText += String.format("%02d:%02d", program.remainingDuration / 60, (program.remainingDuration % 60));
                                        }
                                        break;
                                    case boost:
                                        statusText = fragment.getString(R.string.boost) + " ";
                                        if (program.remainingDuration / 60 > 24) {
                                            // Above 24 whole hours the time is shown as days,
                                            // rounded up. 1500 gives 1500/1440 = 1, plus 1 for the
                                            // remainder of 60, so "2 days". 2880 gives exactly 2.
                                            // At 24 hours or less it stays hh:mm, so 1440 gives
                                            // "24:00" and 1499 gives "24:59".
                                            statusText += String.format("%01d ", (program.remainingDuration / (24 * 60) + (program.remainingDuration % (24 * 60) > 0 ? 1 : 0)));
                                            statusText += fragment.getString(R.string.days).toLowerCase();
                                        } else
                                            statusText += String.format("%02d:%02d", program.remainingDuration / 60, (program.remainingDuration % 60));
                                        break;
                                }

                                // A pause overrides the state text. A value of 1 reads as today,
                                // and 3 reads as "3 days".
                                if (program.pauseDays > 0) {
                                    statusText = fragment.getString(R.string.paused) + " : ";
                                    statusText += program.pauseDays == 1 ? fragment.getString(R.string.today) : program.pauseDays + " " + fragment.getString(R.string.days);
                                }

                                //Cas poolPump
                                if (device.poolProgramming.isForceFiltering()) {
                                    device.poolProgramming.getForceFilteringAuxiliaryProgram();
                                    statusText = fragment.getString(R.string.slaveOperation);

                                    viewHolder.smallImageView.setImageBitmap(PoolProgramming.PoolProgram.getStatusDrawable(device, program));
                                }
                                break;
                            }
                            default: {
                                switch (program.state) {
                                    case inactive:
                                        if (program.mode != PoolProgramming.PoolProgram.PoolProgramMode.off) {
                                            statusText += fragment.getString(R.string.turnedOff);
                                        }
                                        break;
                                    case active:
                                        if (program.mode != PoolProgramming.PoolProgram.PoolProgramMode.on) {
                                            statusText += fragment.getString(R.string.turnedOn);
                                        }
                                        break;
                                    case manual:
                                        if (program.remainingDuration > 0) {
                                            statusText = fragment.getString(R.string.forcedOn) + " ";
                                            statusText += String.format("%02d:%02d", program.remainingDuration / 60, (program.remainingDuration % 60));
                                        }
                                        break;
                                }

                                if (program.pauseDays > 0) {
                                    statusText = fragment.getString(R.string.paused) + " : ";
                                    statusText += program.pauseDays == 1 ? fragment.getString(R.string.today) : program.pauseDays + " " + fragment.getString(R.string.days);
                                }

                                // For backwash the status is only the in-progress text while time
                                // remains, and empty otherwise, whatever the state or pause said.
                                if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.backwash) {
                                    if (program.remainingDuration > 0) {
                                        statusText = fragment.getString(R.string.backwashInProgress);
                                    } else {
                                        statusText = "";
                                    }
                                }

                                break;
                            }
                        }
                    }
                    // Set even when empty, so status text from an earlier bind of this holder is
                    // cleared.
                    viewHolder.bottomTextView.setText(statusText);
                    viewHolder.bottomTextView.setVisibility(View.VISIBLE);

                    viewHolder.smallImageView.setImageBitmap(PoolProgramming.PoolProgram.getStatusDrawable(device, program));
                    // The tag carries the program type's integer value, so a type with value 3
                    // gives "CommandCard - 3".
                    viewHolder.container.setTag("CommandCard - " + program.programType.getIntValue());
                    break;
                }

                case POOLTECH:{
                    Product device = item.device;
                    JSONObject ipxDataJson = item.device.ipxData.getIpxDataJson();

                    // Without a "configurationCode" key the outputs are not read, and the card
                    // only shows that it is waiting for data.
                    if(ipxDataJson != null && ipxDataJson.has("configurationCode")) {
                        // item.index counts into outputsWithIpxDataSetted(), not into outputs, so
                        // the index is relative to that filtered list.
                        Output deviceOutput = item.device.outputsWithIpxDataSetted().get(item.index);
                        PoolTech.Output poolTechOutput = PoolTech.Output.Companion.parseFromJson(deviceOutput.getIpxDataJSON());
                        PoolTech.IpxOutputType type = poolTechOutput.getType();

                        String text = null;
                        int icon = 0;
                        if(type != null) {
                            text = type.displayName();
                            if(type.icon() != null) {
                                icon = type.icon();
                            }

                            // Only this configuration code pair together with an ELECTROLYZER
                            // output relabels the card as UV treatment with its own icon. The mode
                            // text below still comes from the electrolyzer mode.
                            if (PoolTech.Companion.parseConfigurationCodeBCValue(item.device.ipxData.getIpxDataJson()).equals("42")
                                    && PoolTech.Companion.parseConfigurationCodeGHValue(item.device.ipxData.getIpxDataJson()).equals("34")
                                    && type == PoolTech.IpxOutputType.ELECTROLYZER) {
                                text = fragment.getString(R.string.uvTreatment);
                                icon = R.drawable.picto_uv_treatment;
                            }
                        }

                        // Text and icon are both required. If the type is null or has no icon,
                        // none of the card's views are set here except the bottom text visibility.
                        if(text != null && icon != 0) {
                            viewHolder.topTextView.setText(text);

                            Input phOrchlorInput = null;
                            // This is the first chlorine or redox input, or null when the device
                            // has neither. The mode display names receive that null as is.
                            for(int i = 0; i < device.inputsData.mInputs.length; i++){
                                if(device.inputsData.mInputs[i].getType() == Input.SensorType.chlorine || device.inputsData.mInputs[i].getType() == Input.SensorType.redoxSensor){
                                    phOrchlorInput = device.inputsData.mInputs[i];
                                    break;
                                }

                            }
                            String mode = "";
                            // type is non-null here because icon is only nonzero when type is set.
                            // Types not listed leave the mode empty.
                            switch (poolTechOutput.getType()){
                                case PHREGULATOR:
                                    mode = poolTechOutput.getPHMode().displayName();
                                    break;
                                case ELECTROLYZER:
                                    mode = poolTechOutput.getElectrolyzerMode().displayName(phOrchlorInput);
                                    break;
                                case CHLORINEDISPENSER:
                                    mode = poolTechOutput.getDispenserMode().displayName(phOrchlorInput);
                                    break;
                                case CONTROLLER:
                                    mode = poolTechOutput.getControllerMode().displayName(phOrchlorInput);
                                    break;
                            }
                            viewHolder.bigTextView.setText(mode);

                            // The icon is wrapped in a LayerDrawable, turned into a bitmap and
                            // given a gradient. Active cards get light to dark blue, and all other
                            // cases use darker_gray at both ends.
                            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{ContextCompat.getDrawable(App.getInstance(), icon)});
                            {
                                // Any pump state other than inactive counts as running, including
                                // manual and boost. With no pool controller or no pump program the
                                // icons stay gray.
                                boolean poolPumpIsRunning = poolPump != null && poolPump.state != PoolProgramming.PoolProgram.PoolProgramState.inactive;
                                if (poolPumpIsRunning) {
                                    // The icon turns gray as soon as any mode the output reports
                                    // is OFF. A null mode never counts, so an output lacking one
                                    // kind of mode is judged by the others.
                                    if(poolTechOutput.getPHMode() != null && poolTechOutput.getPHMode() == PoolTech.PHMode.OFF
                                            || poolTechOutput.getControllerMode() != null && poolTechOutput.getControllerMode() == PoolTech.ControllerMode.OFF
                                            || poolTechOutput.getElectrolyzerMode() != null && poolTechOutput.getElectrolyzerMode() == PoolTech.ElectrolyzerMode.OFF
                                            || poolTechOutput.getDispenserMode() != null && poolTechOutput.getDispenserMode() == PoolTech.DispenserMode.OFF){
                                        viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                    }
                                    else if(poolTechOutput.isWintered() != null && poolTechOutput.getStateAlarms() != null) {
                                        if(poolTechOutput.getStateAlarms().size() == 0 && !poolTechOutput.isWintered()) {
                                            viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)));
                                        }
                                        else{
                                            viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                        }
                                    }
                                    else{
                                        viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)));
                                    }
                                } else {
                                    viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                }
                            }
                        }
                    }
                    else{
                        viewHolder.topTextView.setText(R.string.waitingForData);
                    }
                    viewHolder.bottomTextView.setVisibility(View.VISIBLE);
                    break;
                }

                case STERILOR_EVO:{
                    Product device = item.device;
                    JSONObject ipxDataJson = item.device.ipxData.getIpxDataJson();

                    if(ipxDataJson != null && ipxDataJson.has("configurationCode")) {
                        Output deviceOutput = item.device.outputsWithIpxDataSetted().get(item.index);
                        SterilorEvo.Output sterilOutput = SterilorEvo.Output.Companion.parseFromJson(deviceOutput.getIpxDataJSON());
                        SterilorEvo.IpxOutputType type = sterilOutput.getType();

                        String text = null;
                        int icon = 0;
                        if(type != null) {
                            text = type.displayName();
                            if(type.icon() != null) {
                                icon = type.icon();
                            }
                        }

                        if(text != null && icon != 0) {
                            viewHolder.topTextView.setText(text);

                            Input phOrchlorInput = null;
                            for(int i = 0; i < device.inputsData.mInputs.length; i++){
                                if(device.inputsData.mInputs[i].getType() == Input.SensorType.chlorine || device.inputsData.mInputs[i].getType() == Input.SensorType.redoxSensor){
                                    phOrchlorInput = device.inputsData.mInputs[i];
                                    break;
                                }

                            }
                            String mode = "";
                            switch (sterilOutput.getType()){
                                case PHREGULATOR:
                                    mode = sterilOutput.getPHMode().displayName();
                                    break;
                                case ELECTROLYZER:
                                    // The sensor input is passed only when redox servoing is
                                    // exactly TRUE. A null servoing value counts as false, and the
                                    // display name then receives null.
                                    boolean servoing = Boolean.TRUE.equals(sterilOutput.getRedoxServoing());
                                    mode = sterilOutput.getElectrolyzerMode().displayName(servoing?phOrchlorInput:null);
                                    break;
                                case CHLORINEDISPENSER:
                                    mode = sterilOutput.getDispenserMode().displayName(phOrchlorInput);
                                    break;
                            }
                            viewHolder.bigTextView.setText(mode);

                            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{ContextCompat.getDrawable(App.getInstance(), icon)});
                            {
                                boolean poolPumpIsRunning = poolPump != null && poolPump.state != PoolProgramming.PoolProgram.PoolProgramState.inactive;
                                if (poolPumpIsRunning) {
                                    if(sterilOutput.getPHMode() != null && sterilOutput.getPHMode() == SterilorEvo.PHMode.OFF
                                            || sterilOutput.getElectrolyzerMode() != null && sterilOutput.getElectrolyzerMode() == SterilorEvo.ElectrolyzerMode.OFF
                                            || sterilOutput.getDispenserMode() != null && sterilOutput.getDispenserMode() == SterilorEvo.DispenserMode.OFF){
                                        viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                    }
                                    else if(sterilOutput.isWintered() != null && sterilOutput.getStateAlarms() != null) {
                                        if(sterilOutput.getStateAlarms().size() == 0 && !sterilOutput.isWintered()) {
                                            viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)));
                                        }
                                        else{
                                            viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                        }
                                    }
                                    else{
                                        viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)));
                                    }
                                } else {
                                    viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                }
                            }
                        }
                    }
                    else{
                        viewHolder.topTextView.setText(R.string.waitingForData);
                    }
                    viewHolder.bottomTextView.setVisibility(View.VISIBLE);
                    break;
                }

                case SWEELERROBOT:{
                    viewHolder.topTextView.setText(fragment.getString(R.string.sweelerRobot));
                    // INVISIBLE, unlike GONE, keeps the space of the bottom line in the layout.
                    viewHolder.bottomTextView.setVisibility(View.INVISIBLE);

                    Drawable swlrRobot = ContextCompat.getDrawable(this.fragment.mActivity, R.drawable.sweeler_robot);
                    // mutate() gives this drawable its own state, so the color filter below does
                    // not tint other drawables loaded from the same resource.
                    swlrRobot.mutate();
                    {
                        swlrRobot.setColorFilter(ContextCompat.getColor(this.fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                        viewHolder.smallImageView.setImageDrawable(swlrRobot);
                    }

                    if(fragment.connectedPool.getSweelerRobotController().communicationData.isByBluetooth() && fragment.connectedPool.getSweelerRobotController().communicationData.getBluetoothDevice() != null)
                        viewHolder.bigTextView.setText(fragment.getString(R.string.connected));
                    else
                        viewHolder.bigTextView.setText(fragment.getString(R.string.disconnected));
                    break;
                }

                case WATERLEVELREGULATOR:{
                    viewHolder.topTextView.setText(this.fragment.mActivity.getText(R.string.filling));
                    Drawable fillingRegulator = ContextCompat.getDrawable(this.fragment.mActivity, R.drawable.picto_filling);
                    // Mutated for the same reason before it is drawn into a gradient bitmap.
                    fillingRegulator.mutate();

                    if (item.device.agriculturalStatusData != null) {
                        // A value of 0xFF from getOffState(0) shows the regulator as off. Only
                        // index 0 of the status data is read.
                        if (item.device.agriculturalStatusData.getOffState(0) == 0xFF) {
                            viewHolder.bigTextView.setText(fragment.getString(R.string.off).toUpperCase());
                            viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(fillingRegulator), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                        } else {
                            // Origin 1 is manual with a remaining time, 2 is automatic and active,
                            // and 0 is automatic and inactive. Any other origin shows AUTO and
                            // leaves the bottom text and icon as they were.
                            if (item.device.agriculturalStatusData.getOrigin(0) == 1) {
                                viewHolder.bigTextView.setText("MAN");
                                // This duration is split by 3600 and then by 60, unlike the other
                                // cards, which split by 60 only. 5400 gives "01:30", and leftover
                                // seconds below a minute are dropped.
                                viewHolder.bottomTextView.setText(String.format("%02d:%02d", item.device.agriculturalStatusData.getDureeRestante(0) / 3600, (item.device.agriculturalStatusData.getDureeRestante(0) % 3600) / 60));
                                viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(fillingRegulator), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)));
                            } else {
                                viewHolder.bigTextView.setText(fragment.getString(R.string.auto).toUpperCase());
                                if (item.device.agriculturalStatusData.getOrigin(0) == 2) {
                                    viewHolder.bottomTextView.setText(fragment.getString(R.string.active));
                                    viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(fillingRegulator), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)));
                                } else if (item.device.agriculturalStatusData.getOrigin(0) == 0) {
                                    viewHolder.bottomTextView.setText(fragment.getString(R.string.inactive));
                                    viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(fillingRegulator), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                }
                            }
                        }
                    }
                    else{
                        viewHolder.bigTextView.setText(fragment.getString(R.string.off).toUpperCase());
                        viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(fillingRegulator), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                    }

                    // The A2E voltage regulator card hides bigTextView, so this card shows it
                    // again in case the holder was last bound to that card.
                    viewHolder.bigTextView.setVisibility(View.VISIBLE);
                    break;
                }

                case POOLEXTENDER:
                case OPILOT:{
                    RelayLine line = item.device.lightingData.mLines[item.index];
                    PoolProgramming.PoolProgram.PoolProgramType poolAuxiliaryType = line.poolAuxiliaryType;
                    String auxiliaryName = poolAuxiliaryType.getDefaultName();
                    // A custom line name is used only for a generic auxiliary with a non-empty
                    // name. Other auxiliary types always show their default name.
                    if(line.poolAuxiliaryType == PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary && !line.getName().isEmpty()){
                        auxiliaryName = line.getName();
                    }
                    Integer dureeTimeLeft = item.device.lightingStatusData.getTimeLeft(item.index);

                    viewHolder.topTextView.setText(auxiliaryName);
                    // On an LR pool extender, an auxiliary that depends on filtering reads input
                    // 1. A raw value of 0 there shows "filtration inactive" ahead of any forced or
                    // mode state, so the device needs at least two inputs.
                    if (item.device.isLRPoolExtender() && poolAuxiliaryType.isFilteringDependant() && item.device.inputsData.mInputs[1].getCurrentRawValue() == 0) {
                        viewHolder.bigTextView.setText(fragment.getString(R.string.filtrationInactive));
                    } else if (item.device.lightingStatusData.getState(item.index) == 1) {    // forcage
                        viewHolder.bigTextView.setText(fragment.getString(R.string.forcedOn));
                        viewHolder.bottomTextView.setText(dureeTimeLeft > 0 ? String.format("%02d:%02d", dureeTimeLeft / 60, (dureeTimeLeft % 60)) : statusText);
                    } else {
                        // Modes other than off, on and auto leave the big text unchanged.
                        if (item.device.lightingData.mLines[item.index].getMode() == RelayLine.LightingMode.off) {
                            viewHolder.bigTextView.setText(fragment.getString(R.string.off).toUpperCase());
                        } else if (item.device.lightingData.mLines[item.index].getMode() == RelayLine.LightingMode.on) {
                            viewHolder.bigTextView.setText(fragment.getString(R.string.on).toUpperCase());
                        } else if (item.device.lightingData.mLines[item.index].getMode() == RelayLine.LightingMode.auto) {
                            viewHolder.bigTextView.setText(fragment.getString(R.string.auto).toUpperCase());
                        }
                    }

                    viewHolder.smallImageView.setImageBitmap(LightingData.getStatusDrawable(item.device, item.index));
                    break;
                }

                case A2EVOLTAGEREGULTOR:{
                    // This repeats the pump lookup from the top of the method. Running means any
                    // state but inactive, and a missing controller or pump program leaves the icon
                    // gray.
                    boolean poolPumpIsRunning = false;
                    if (fragment.connectedPool.getPoolController() != null) {
                        PoolProgramming.PoolProgram poolTechPrgogram = null;
                        for (PoolProgramming.PoolProgram prog : fragment.connectedPool.getPoolController().poolProgramming.mPrograms) {
                            if (prog.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                                poolTechPrgogram = prog;
                                break;
                            }
                        }
                        if (poolTechPrgogram != null) {
                            poolPumpIsRunning = poolTechPrgogram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive;
                        }
                    }

                    LayerDrawable iconBackground = new LayerDrawable(new Drawable[]{ContextCompat.getDrawable(App.getInstance(), R.drawable.voltage_variator)});
                    viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(iconBackground),
                            ContextCompat.getColor(App.getInstance(), poolPumpIsRunning ? R.color.gardient_blue_light : android.R.color.darker_gray),
                            ContextCompat.getColor(App.getInstance(), poolPumpIsRunning ? R.color.gardient_blue_dark : android.R.color.darker_gray)));

                    viewHolder.topTextView.setText(Product.ProductCategory.a2eVoltageRegulator.getDisplayName());
                    // GONE removes the big text from the layout. Among the cards here, only the
                    // water level card sets it visible again.
                    viewHolder.bigTextView.setVisibility(View.GONE);

                    viewHolder.smallImageView.setVisibility(View.VISIBLE);
                    break;
                }

                case LOWI:{
                    boolean usesSmartEnergy = false;
                    // Only the first output is read, so the device must have at least one. A
                    // missing or non-boolean key leaves smart energy off.
                    if (item.device.outputs.get(0).getIpxDataJSON() != null) {
                        try {
                            usesSmartEnergy = item.device.outputs.get(0).getIpxDataJSON().getBoolean("usesSmartEnergy");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    viewHolder.topTextView.setText(this.fragment.mActivity.getString(R.string.smartEnergy));
                    Drawable smartEnergy = ContextCompat.getDrawable(fragment.mActivity, R.drawable.conductivity_sensor);
                    smartEnergy.mutate();
                    if(usesSmartEnergy){
                        String auto = fragment.getString(R.string.active);
                        viewHolder.bigTextView.setText(auto);

                        smartEnergy.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        String inactive = fragment.getString(R.string.inactive);
                        viewHolder.bigTextView.setText(inactive);

                        smartEnergy.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                    }

                    viewHolder.smallImageView.setImageDrawable(smartEnergy);
                    break;
                }

                case POLYTROPICHEATPUMP: {
                    PolytropicMode polytropicMode = PolytropicMode.OFF;
                    boolean polytropicIsActive = true;
                    try {
                        // The pending mode is tried first and the confirmed mode second. Any
                        // exception in either step moves on, such as a missing output, missing
                        // JSON or missing "mode" key. The last fallback is OFF.
                        polytropicMode = PolytropicMode.fromValue(DataManager.getInstance().getDeviceCache(item.device).outputs.get(0).getPendingIpxDataJson().getInt("mode"));
                        polytropicIsActive = polytropicMode != PolytropicMode.OFF;
                    } catch (Exception e) {
                        try {
                            polytropicMode = PolytropicMode.fromValue(DataManager.getInstance().getDeviceCache(item.device).outputs.get(0).getIpxDataJSON().getInt("mode"));
                            polytropicIsActive = polytropicMode != PolytropicMode.OFF;
                        } catch (Exception e2) {
                            polytropicMode = PolytropicMode.OFF;
                            e2.printStackTrace();
                        }
                    }

                    viewHolder.topTextView.setText(this.fragment.mActivity.getString(R.string.polytropicHeatPump));
                    Drawable polytropic = ContextCompat.getDrawable(fragment.mActivity, R.drawable.picto_pac);
                    polytropic.mutate();
                    if (polytropicIsActive) {
                        viewHolder.bigTextView.setText(polytropicMode.getStringRepresentation());
                        viewHolder.bottomTextView.setText(fragment.getString(R.string.active).toUpperCase());

                        polytropic.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        viewHolder.bigTextView.setText(polytropicMode.getStringRepresentation());
                        viewHolder.bottomTextView.setText(fragment.getString(R.string.inactive).toUpperCase());

                        polytropic.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                    }
                    viewHolder.smallImageView.setImageDrawable(polytropic);

                    break;
                }

                case STERILORXP: {
                    Drawable sterilor = ContextCompat.getDrawable(this.fragment.mActivity, R.drawable.logo_sterilor);
                    viewHolder.smallImageView.setVisibility(View.VISIBLE);

                    viewHolder.bigTextView.setText("Stérilor XP");
                    viewHolder.topTextView.setText(this.fragment.mActivity.getString(R.string.application));

                    viewHolder.smallImageView.setImageDrawable(sterilor);
                    break;
                }

                case AEROXP: {
                    Drawable aeroxp = ContextCompat.getDrawable(this.fragment.mActivity, R.drawable.logo_aero);
                    viewHolder.smallImageView.setVisibility(View.VISIBLE);

                    viewHolder.bigTextView.setText("Abriblue");
                    viewHolder.topTextView.setText(this.fragment.mActivity.getString(R.string.cover));

                    viewHolder.smallImageView.setImageDrawable(aeroxp);
                    break;
                }

                default:
                    break;
            }

            // A new listener is set on every bind, replacing the previous one. It passes the
            // position given at bind time.
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    fragment.handlePoolProgramClick(finalProgramIndex);
                }
            });
        }
    }
    
}
