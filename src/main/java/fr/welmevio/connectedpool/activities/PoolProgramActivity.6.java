package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

/**
 * Screen for a single pool program, selected by programIndex.
 */
public class PoolProgramActivity extends WFBLActivity {

    /**
     * Index into both device.outputs and poolProgramming.mPrograms. Both lists must hold an entry
     * at this position.
     */
    private int programIndex;

    private PoolProgramRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Temps d'activation des sorties
     */
    static class OutputTimeActivationSection extends Section {

        //Activité
        PoolProgramActivity activity;

        String title;
        int index;

        /**
         * Defaults to false, so only the total activation time row is shown.
         */
        boolean displayResetButton = false;

        public OutputTimeActivationSection(PoolProgramActivity activity, String title, int index) {
            super(R.layout.section_header, R.layout.custom_footer, R.layout.custom_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // The reset row is counted only when displayResetButton is true. The bind also hides
            // it when the flag is false.
            if (displayResetButton) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewtype) {
            if (viewtype == 0) {
                return new CustomViewHolder(view);
            } else {
                return new ButtonViewHolder(view);
            }
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int index) {
            if (index == 0) {
                //Temps total d'activation
                CustomViewHolder itemHolder = (CustomViewHolder) holder;
                itemHolder.tvTitle.setText(activity.getString(R.string.totalOutputActivationTime));
                // Integer division truncates: 119 / 60 gives "1" with the singular string, 150 /
                // 60 gives "2" with the plural. A result of 0 also takes the singular.
                String text = (activity.device.outputs.get(activity.programIndex).getTotalActivationTime() / 60) + " " + activity.getString( (activity.device.outputs.get(activity.programIndex).getTotalActivationTime() / 60) > 1 ? R.string.heures: R.string.heure );
                itemHolder.tvInfo.setText(text);
            } else if (index == 1) {
                //Remise à zéro du temps d'activation
                ButtonViewHolder itemHolder = (ButtonViewHolder) holder;
                itemHolder.tvTitle.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                itemHolder.tvTitle.setGravity(Gravity.CENTER);
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                itemHolder.tvTitle.setText(activity.getString(R.string.resetOutputActivationTime));
                // The listener is reassigned on each bind because the holder may be reused.
                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendResetOutputActivationTime();
                    }
                });
                // Hidden with GONE so that it takes no space when the flag is false.
                if (displayResetButton) {
                    itemHolder.itemView.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.itemView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Asks for confirmation before the network reset. "No" only dismisses.
         */
        private void sendResetOutputActivationTime() {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.resetOutputActivationTime));
            builder.setMessage(activity.getString(R.string.resetOutputActivationTimeAlert));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    activity.showBusy(true);

                    // The output to reset is picked by programIndex. On success only the local
                    // total is set to 0 and the list is redrawn, with no re-read from the server.
                    // Both callbacks clear the busy state.
                    Networking.resetOutputTotalActivationTime(activity.device.outputs.get(activity.programIndex).getmId(), new Runnable() {
                        @Override
                        public void run() {
                            activity.showBusy(false);
                            activity.device.outputs.get(activity.programIndex).setTotalActivationTime(0);
                            activity.recyclerViewAdapter.update();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            activity.showBusy(false);
                            App.getInstance().getInfoManager().showPopupCross(activity, activity.getString(R.string.connexionimpossible));
                        }
                    });
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            AlertDialog alert = builder.show();
            // getButton is called on the dialog returned by show(), after it has been displayed.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.primary));
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.primary));
        }

        @Override
        public int getItemResourceId(int viewtype) {
            if (viewtype == 0) {
                return R.layout.custom_listitem;
            } else {
                return R.layout.home_listitem;
            }
        }

        @Override
        public int getItemViewTypeForPosition(int i) {
            // Position 1 is the reset row. Type 1 must stay in step with getItemViewHolder
            // (ButtonViewHolder) and getItemResourceId (home_listitem).
            if (i == 1) {
                return 1;
            } else {
                return 0;
            }
        }

        static class CustomViewHolder extends RecyclerView.ViewHolder {
            private final View container;
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;

            public CustomViewHolder(View view) {
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvInfo = (TextView) view.findViewById(R.id.infoTextView);
                container = view.getRootView();

                // The list item layout's product and alert icons are not used in this section.
                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }

        static class ButtonViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public ButtonViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
            }
        }
    }

    /**
     * Commandes manuelles
     */
    static class ManualCommandsSection extends Section {

        //Activité
        PoolProgramActivity activity;

        String title;
        int index;

        public ManualCommandsSection(PoolProgramActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // With no device the section has no rows. The footer and item binds read
            // activity.device without a null check and are reached only when rows exist.
            if (activity.device != null) {
                // The program from DataManager's device cache is compared with the one in
                // activity.device. Any mode difference between them counts as a pending change
                // (syncModeChanged in the footer and in the bind).
                PoolProgramming.PoolProgram programEP = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

                if (programEP.mode == PoolProgramming.PoolProgram.PoolProgramMode.auto) {
                    if (programEP.programType == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment) {

                        if (programEP.metadata != null) {
                            String treatmentType = programEP.getMetadata().optString("treatmentType");
                            // optString returns "" for a missing key, so the comparison fails and
                            // falls through to the other-treatment return instead of throwing.
                            if (treatmentType.equals(PoolProgramming.PoolProgram.TreatmentType.pH.getStringValue())) {
                                //Treatment pH: commande pour injection manuelle
                                return 1;
                            }
                        }


                        //Autre treatment: pause uniquement
                        return 1;
                    }

                    //Mode auto, pas de treatment: forçage ON et pause
                    return 2;
                }

                //Pas de commandes disponibles hors mode auto
                return 0;
            }

            //Pas d'appareil: pas de commandes manuelles disponibles
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);

            // An empty title hides the header text instead of leaving a blank caption.
            if (this.title.isEmpty()) {
                headerHolder.tvTitle.setVisibility(View.GONE);
            } else {
                headerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;

            PoolProgramming.PoolProgram programEP = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            PoolProgramming.PoolProgram deviceProgram = activity.device.poolProgramming.mPrograms[activity.programIndex];
            // Program 0 is "Ma piscine". When it is off, pH manual injection is reported as
            // unavailable.
            PoolProgramming.PoolProgram maPiscine = activity.device.poolProgramming.mPrograms[0];
            boolean maPiscineOff = (maPiscine.mode == PoolProgramming.PoolProgram.PoolProgramMode.off);

            boolean syncModeChanged = (deviceProgram.mode != programEP.mode);

            // Footer text appears only when the section has rows. A pending mode change takes
            // priority over the filtration-off message.
            if (getContentItemsTotal() != 0) {

                if (syncModeChanged) {
                    //Changement de mode: disponible après transmission
                    footerHolder.tvTitle.setText(activity.getString(R.string.featureAvailableAfterTransmissionDescription));
                    footerHolder.tvTitle.setVisibility(View.VISIBLE);
                } else if (maPiscineOff &&
                        (programEP.programType == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment) &&
                        (programEP.metadata != null) &&
                        (programEP.metadata.optString("treatmentType").equals(PoolProgramming.PoolProgram.TreatmentType.pH.getStringValue()))
                ) {
                    //Pas de action manuelle possible si Ma piscine off et treatment pH
                    footerHolder.tvTitle.setText(activity.getString(R.string.featureUnavailableBecauseFiltrationIsOff));
                    footerHolder.tvTitle.setVisibility(View.VISIBLE);
                } else {
                    footerHolder.tvTitle.setText("");
                    footerHolder.tvTitle.setVisibility(View.GONE);
                }
            } else {
                //Pas de commandes manuelles: masquer footer
                footerHolder.tvTitle.setText("");
                footerHolder.tvTitle.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewtype) {
            return new ManualCommandsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int index) {

            ManualCommandsViewHolder itemHolder = (ManualCommandsViewHolder) holder;

            PoolProgramming.PoolProgram programEP = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            PoolProgramming.PoolProgram deviceProgram = activity.device.poolProgramming.mPrograms[activity.programIndex];
            PoolProgramming.PoolProgram maPiscine = activity.device.poolProgramming.mPrograms[0];
            boolean maPiscineOff = (maPiscine.mode == PoolProgramming.PoolProgram.PoolProgramMode.off);
            boolean syncModeChanged = (deviceProgram.mode != programEP.mode);
            //Forçage ON ou injection manuelle disponible (sinon pause seule)
            boolean forcedOnAvailable = true;
            // Treatment programs that are not pH, including those with null metadata, get no
            // forced-ON or injection entry. Row 0 then becomes Pause, which matches the count of 1
            // returned by getContentItemsTotal.
            if ((programEP.programType == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment)
                    && ((programEP.metadata == null) || (!programEP.getMetadata().optString("treatmentType").equals(PoolProgramming.PoolProgram.TreatmentType.pH.getStringValue())))
            ) {
                forcedOnAvailable = false;
            }

            //Commandes communes
            if (index == 0) {
                if (forcedOnAvailable) {

                    // Within forcedOnAvailable, pH treatment gets the manual injection menu. Every
                    // other program gets forced ON at row 0 and Pause at row 1.
                    if ((programEP.programType == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment) && (programEP.metadata != null) && (programEP.getMetadata().optString("treatmentType").equals(PoolProgramming.PoolProgram.TreatmentType.pH.getStringValue()))) {
                        //Injection manuelle (menu)
                        itemHolder.tvTitle.setText(activity.getString(R.string.manualInjection));
                        itemHolder.tvStatus.setText(activity.getString(R.string.waterairManualCommandDescription));
                        itemHolder.tvStatus.setVisibility(View.VISIBLE);

                        // Injection stays visible but greyed with no listener while Ma piscine is
                        // off, so the footer can explain why.
                        if (maPiscineOff) {

                            //Désactiver le menu injection si Ma Piscine off
                            itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                            // Holders are recycled, so the listener and arrow are set or cleared
                            // on every bind. Otherwise a disabled row could keep an older click
                            // handler.
                            itemHolder.container.setOnClickListener(null);
                            itemHolder.ivAlert.setVisibility(View.GONE);
                        } else {
                            itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickManualInjection();
                                }
                            });
                            itemHolder.ivAlert.setVisibility(View.VISIBLE);
                        }
                    } else {
                        //Forcage ON
                        itemHolder.tvTitle.setText(activity.getString(R.string.forcedOn));
                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                        itemHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.onClickManualCommands();
                            }
                        });
                        itemHolder.ivAlert.setVisibility(View.VISIBLE);
                    }
                } else {
                    //Pause
                    itemHolder.tvTitle.setText(activity.getString(R.string.pause));
                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                    itemHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.onClickPause();
                        }
                    });
                    itemHolder.ivAlert.setVisibility(View.VISIBLE);
                }
            } else if (index == 1) {
                //Pause
                itemHolder.tvTitle.setText(activity.getString(R.string.pause));
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                itemHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.onClickPause();
                    }
                });
                itemHolder.ivAlert.setVisibility(View.VISIBLE);
            }

            // This runs last on purpose: when the device's mode differs from the cached mode, it
            // overrides every colour, listener and arrow set above, so both rows are greyed and
            // inert.
            if (syncModeChanged) {
                //Désactiver les menus si changement de mode
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                itemHolder.container.setOnClickListener(null);
                itemHolder.ivAlert.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int i) {
            return 0;
        }

        /**
         * Inner, not static, because the constructor reads the enclosing section's activity.
         */
        class ManualCommandsViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public ManualCommandsViewHolder(View view) {
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvStatus = (TextView) view.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch) view.findViewById(R.id.infoSwitch);
                container = (LinearLayout) view.findViewById(R.id.container);

                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                // mutate() gives this holder its own drawable state, so the grey filter does not
                // spread to other users of action_arrow.
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);

                ivProduct.setVisibility(View.GONE);
                // The status line starts hidden and is shown only for the manual injection row.
                tvStatus.setVisibility(View.GONE);
                // The application context is enough here, since only a colour is resolved.
                tvStatus.setTextColor(ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray));
                onOffSwitch.setVisibility(View.GONE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                // Visible by default; onBindFooterViewHolder decides the final visibility on each
                // bind.
                tvTitle.setVisibility(View.VISIBLE);
            }
        }
    }
}
