package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.content.Intent;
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
 * Shows the settings of one pool program. The nested sections are static and reach the screen
 * state only through the activity reference they are given.
 */
public class PoolProgramActivity extends WFBLActivity {
    /**
     * This is the position in poolProgramming.mPrograms that all sections read, both in the device
     * cache and in activity.device.
     */
    private int programIndex;

    /**
     * A header, one "change color" row and an always-hidden footer. The row is present only for
     * lighting programs.
     */
    static class ColorChangeSection extends Section {

        PoolProgramActivity activity;
        String title;
        int index;

        public ColorChangeSection(PoolProgramActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.home_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Show only if in lighting program mode
            if (activity.device != null) {
                // The section counts one row only when the cached program at programIndex is of
                // lighting type. The type comes from the cache, not from activity.device, and
                // programIndex must be a valid index into mPrograms.
                if (DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex].programType == PoolProgramming.PoolProgram.PoolProgramType.lighting)
                    return 1;

            }

            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);

            // The header view is hidden for an empty title, so that section takes no header space.
            // Visibility is set in both branches because holders are recycled.
            if (title.isEmpty()) {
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
            final FooterViewHolder footerHolder = (FooterViewHolder) holder;

            // This footer never shows text.
            footerHolder.tvTitle.setText("");
            footerHolder.tvTitle.setVisibility(View.GONE);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ColorChangeViewHolder(view);
        }

        /**
         * Every section has a single view type, so the returned 0 is never used to pick a
         * different holder.
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ColorChangeViewHolder btnHolder = (ColorChangeViewHolder) holder;

            PoolProgramming.PoolProgram oldProgram = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

            PoolProgramming.PoolProgram newProgram = activity.device.poolProgramming.mPrograms[activity.programIndex];

            // The section has at most one row, so position is always 0 here.
            if (position == 0) {
                btnHolder.tvTitle.setText(activity.getString(R.string.changeColor));
                btnHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));

                btnHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onClickChangeColor();
                    }
                });
            }
        }

        /*****************************************************************
         * The view holder for the footer
         *****************************************************************/
        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);

                // The footer starts visible, but onBindFooterViewHolder decides the final
                // visibility on every bind.
                tvTitle.setVisibility(View.VISIBLE);
            }

        }

        /*****************************************************************
         * The view holder for the header */
        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }

        }

        /*****************************************************************
         * The view holder for the home item
         *****************************************************************/
        class ColorChangeViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public ColorChangeViewHolder(View itemView) {
                super(itemView);

                ivProduct = itemView.findViewById(R.id.productImageView);

                ivAlert = itemView.findViewById(R.id.alertImageView);

                tvTitle = itemView.findViewById(R.id.titleTextView);

                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);

                tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            }

        }

    }


    /**
     * A single centered button row that starts the pH can replacement dialogs. It has a small
     * header and no footer layout, and it does not depend on device or programIndex.
     */
    static class CanisterRemplacementSection extends Section {

        PoolProgramActivity activity;
        String title;
        int index;

        public CanisterRemplacementSection(PoolProgramActivity activity, String title, int index) {
            super(R.layout.small_section_header, R.layout.home_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }


        /*****************************************************************
         * The view holder for the home item
         *****************************************************************/
        static class ButtonViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public ButtonViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.titleTextView);

            }

        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ButtonViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ButtonViewHolder btnHolder = (ButtonViewHolder) holder;

            if (position == 0) {
                // TEXT_ALIGNMENT_GRAVITY makes the text follow the gravity set below. Another
                // alignment would override the centering.
                btnHolder.tvTitle.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                btnHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                btnHolder.tvTitle.setText(activity.getString(R.string.canisterReplacement));
                btnHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
            }

            // The listener is set outside the position check, but the section only ever has one
            // row, position 0.
            btnHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    didChangePHCanVolumeAlert();
                }
            });
        }

        /**
         * The first question of a two-step flow. "No" closes the dialog and reports nothing.
         */
        private void didChangePHCanVolumeAlert() {

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle("");

            alert.setMessage(activity.getString(R.string.didYouChangeYourPHCan));

            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    PHCanDidChangeAlert();
                }
            });

            alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            // getButton only returns the buttons once the dialog has been shown, so the buttons
            // are colored after show().
            AlertDialog dialog = alert.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.primary));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.primary));
        }

        /**
         * This second question is asked only after "yes" to the first. Either answer reports the
         * pH can replacement; the answers differ only in what follows.
         */
        private void PHCanDidChangeAlert() {

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle("");

            alert.setMessage(activity.getString(R.string.didTheVolumeOfYourPHCanChanged));

            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // On "yes" the runnable passed to reportPHCanReplacement opens
                    // PoolSettingsActivity with the slide transition.
                    Networking.reportPHCanReplacement(activity.connectedPool,
                            new Runnable() {
                                @Override
                                public void run() {
                                    Intent poolSettings = new Intent(activity, PoolSettingsActivity.class);
                                    activity.startActivity(poolSettings);
                                    activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                }
                            }, null);
                }
            });

            alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // On "no" the replacement is still reported, but no runnable is passed, so the
                    // user stays on this screen.
                    Networking.reportPHCanReplacement(activity.connectedPool, null, null);
                }
            });

            // getButton only returns the buttons once the dialog has been shown, so the buttons
            // are colored after show().
            AlertDialog dialog = alert.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.primary));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.primary));
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
    }


    /**
     * The boost row with a header and a footer. Both the row and the footer react to a pending
     * mode change in the program at programIndex.
     */
    static class BoostSection extends Section {

        PoolProgramActivity activity;
        String title;
        int index;

        public BoostSection(PoolProgramActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // A null device gives zero rows, so onBindItemViewHolder, which dereferences
            // activity.device, is not reached for rows.
            if (activity.device != null)
                return 1;
            else
                return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);

            if (title.isEmpty()) {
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
            final FooterViewHolder footerHolder = (FooterViewHolder) holder;

            // The mode in the cached programming is compared with the mode in activity.device.
            // When they differ, the footer shows the featureAvailableAfterTransmissionDescription
            // text.
            PoolProgramming.PoolProgram oldProgram = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            // Compare differences
            boolean valueChanged = activity.device.poolProgramming.mPrograms[activity.programIndex].mode != oldProgram.mode;

            if (valueChanged) {
                footerHolder.tvTitle.setText(activity.getString(R.string.featureAvailableAfterTransmissionDescription));
                footerHolder.tvTitle.setVisibility(View.VISIBLE);
            } else {
                footerHolder.tvTitle.setText("");
                footerHolder.tvTitle.setVisibility(View.GONE);
            }

        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new BoostViewHolder(view);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final BoostViewHolder sectionHolder = (BoostViewHolder) holder;

            // When the cached mode and the device mode differ, the boost row is disabled below.
            // Both branches set the color, the listener and the arrow because holders are
            // recycled, and a half-set row would keep the last state.
            PoolProgramming.PoolProgram oldProgram = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            // Compare differences
            boolean valueChanged = activity.device.poolProgramming.mPrograms[activity.programIndex].mode != oldProgram.mode;

            sectionHolder.tvTitle.setText(activity.getString(R.string.boost));

            if (valueChanged) {
                sectionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                // Clearing the listener is what actually disables the row. The grey text and
                // hidden arrow only show that state.
                sectionHolder.container.setOnClickListener(null);
                sectionHolder.ivAlert.setVisibility(View.GONE);
            } else {
                sectionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                sectionHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onClickBoost();
                    }
                });
                sectionHolder.ivAlert.setVisibility(View.VISIBLE);
            }
        }

        /*****************************************************************
         * The view holder for the footer
         *****************************************************************/
        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);

                tvTitle.setVisibility(View.VISIBLE);
            }

        }

        /*****************************************************************
         * The view holder for the header */
        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }

        }

        /*****************************************************************
         * The view holder for the home item
         *****************************************************************/
        class BoostViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            /**
             * The arrow is tinted grey once, here. Binding then only toggles its visibility.
             */
            public BoostViewHolder(View itemView) {
                super(itemView);

                ivProduct = itemView.findViewById(R.id.productImageView);

                ivAlert = itemView.findViewById(R.id.alertImageView);
                Drawable arrowImage = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                // Drawables loaded from the same resource share state, so mutate() comes before
                // the tint. Without it the grey filter would also tint every other action_arrow
                // drawn from that shared state.
                arrowImage.mutate();
                // SRC_ATOP paints the grey only over the arrow's opaque pixels and keeps its
                // transparent areas, so the shape survives.
                arrowImage.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrowImage);

                tvTitle = itemView.findViewById(R.id.titleTextView);

                tvStatus = itemView.findViewById(R.id.infoTextView);

                onOffSwitch = itemView.findViewById(R.id.infoSwitch);

                container = itemView.findViewById(R.id.container);


                // The product image, the status text and the switch from pool_programming_listitem
                // are hidden for good. Only the title and the arrow are used.
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                tvStatus.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                onOffSwitch.setVisibility(View.GONE);

            }

        }

    }


    /**
     * The "start a backwash" row. It follows the same mode-change rule as BoostSection, in both
     * the row and the footer.
     */
    static class BackwashSection extends Section {

        PoolProgramActivity activity;
        String title;
        int index;

        public BackwashSection(PoolProgramActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // A null device gives zero rows, so onBindItemViewHolder, which dereferences
            // activity.device, is not reached for rows.
            if (activity.device != null)
                return 1;
            else
                return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);

            if (title.isEmpty()) {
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
            final FooterViewHolder footerHolder = (FooterViewHolder) holder;

            PoolProgramming.PoolProgram oldProgram = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            // Compare differences
            boolean valueChanged = activity.device.poolProgramming.mPrograms[activity.programIndex].mode != oldProgram.mode;

            if (valueChanged) {
                footerHolder.tvTitle.setText(activity.getString(R.string.featureAvailableAfterTransmissionDescription));
                footerHolder.tvTitle.setVisibility(View.VISIBLE);
            } else {
                footerHolder.tvTitle.setText("");
                footerHolder.tvTitle.setVisibility(View.GONE);
            }


        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new BackwashViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final BackwashViewHolder sectionHolder = (BackwashViewHolder) holder;

            // This uses the same mode comparison as the footer, so the row is disabled exactly
            // when the footer note is shown.
            PoolProgramming.PoolProgram oldProgram = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            // Compare differences
            boolean valueChanged = activity.device.poolProgramming.mPrograms[activity.programIndex].mode != oldProgram.mode;

            if (position == 0) {
                sectionHolder.tvTitle.setText(activity.getString(R.string.startABackwash));
                sectionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                sectionHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onClickBackwash();
                    }
                });
                sectionHolder.ivAlert.setVisibility(View.VISIBLE);
            }

            // This has to run after the position 0 block. That block always sets black text, a
            // click listener and a visible arrow, so this override must come last to leave the row
            // disabled while the mode differs.
            if (valueChanged) {
                sectionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                sectionHolder.container.setOnClickListener(null);
                sectionHolder.ivAlert.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        /*****************************************************************
         * The view holder for the footer
         *****************************************************************/
        class FooterViewHolder extends RecyclerView.ViewHolder {


            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);

                tvTitle.setVisibility(View.VISIBLE);
            }

        }

        /*****************************************************************
         * The view holder for the header */
        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }

        }

        /*****************************************************************
         * The view holder for the home item
         *****************************************************************/
        class BackwashViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public BackwashViewHolder(View itemView) {
                super(itemView);

                ivProduct = itemView.findViewById(R.id.productImageView);

                ivAlert = itemView.findViewById(R.id.alertImageView);
                Drawable arrowImage = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                // Drawables loaded from the same resource share state, so mutate() comes before
                // the tint. Without it the grey filter would also tint every other action_arrow
                // drawn from that shared state.
                arrowImage.mutate();
                arrowImage.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrowImage);

                tvTitle = itemView.findViewById(R.id.titleTextView);

                tvStatus = itemView.findViewById(R.id.infoTextView);

                onOffSwitch = itemView.findViewById(R.id.infoSwitch);

                container = itemView.findViewById(R.id.container);


                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                tvStatus.setTextColor(ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray));
                onOffSwitch.setVisibility(View.GONE);

            }

        }

    }

}
