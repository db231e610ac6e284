/*
 * Lets the user view, rename or reset one output of a connected device: a pool program or a
 * lighting relay line, picked by programIndex. onCreate finds the device by serial number and
 * clones its stored cache. Edits from the name dialog and the remove dialog go into that clone,
 * and the two RecyclerView sections read the clone when binding rows. onValidate sends the clone
 * to the web service, copies it back into the DataManager cache on success, and starts a device
 * write with setupWrite. The DEVICE_WRITTEN product event then saves the product, reports the sent
 * data and closes the screen; ERROR_COM only clears the busy state and refreshes.
 */
package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OutputSetupActivity extends WFBLActivity
{
    private TextView mOptionTextView;
    /**
     * Index of the edited output: a slot in poolProgramming.mPrograms for pool programming
     * products, or in lightingData.mLines for lighting products. It is 0 when neither the saved
     * state nor the intent carries it.
     */
    private int programIndex;
    private String deviceSerialNumber;
    private ImageView logoImageView;
    private CurvesView curvesView;
    private RecyclerView recyclerView;
    private OutputSetupRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Working clone of the device's stored cache. Edits stay here and reach DataManager only after
     * the server accepts them in onValidate, so leaving the screen without validating drops them.
     */
    private Product localDeviceCacheCopy;

    /**
     * Package visible so the static section classes and the runnables in this package can read it
     * through their activity reference. It is non-null once onCreate gets past its early finish.
     */
    Product device;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.controller_setup_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // A restored instance takes priority over the launching intent, so the values written in
        // onSaveInstanceState win after the activity is recreated.
        if(savedInstanceState != null)
        {
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            programIndex = savedInstanceState.getInt("programIndex", 0);
        }
        else if(getIntent() != null)
        {
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
            programIndex = getIntent().getIntExtra("programIndex", 0);
        }

        if(deviceSerialNumber != null && !deviceSerialNumber.isEmpty())
        {
            device = DataManager.getInstance().getDevice(deviceSerialNumber);
        }

        // A missing or empty serial number, or one DataManager has no device for, ends the screen
        // before any view or adapter is built.
        if(device == null)
        {
            finish();
            return;
        }
        // Cloned so that dialog edits leave the shared cache untouched until a server update
        // succeeds.
        localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(this.getString(R.string.equipment));

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // The supplier logo appears only for a lighting program whose metadata names a
        // spotlightType other than the 'other' value. OutputsSetupSection.getContentItemsTotal
        // repeats the same test to add the supplier row.
        if(localDeviceCacheCopy.poolProgramming.mPrograms[programIndex].metadata != null &&
           localDeviceCacheCopy.poolProgramming.mPrograms[programIndex].metadata.has("spotlightType") &&
           localDeviceCacheCopy.poolProgramming.mPrograms[programIndex].programType == PoolProgramming.PoolProgram.PoolProgramType.lighting &&
           !localDeviceCacheCopy.poolProgramming.mPrograms[programIndex].metadata.optString("spotlightType").equals(PoolProgramming.PoolProgram.SpotlightType.other.getStringValue()))
        {
            logoImageView = findViewById(R.id.logoProviderImageView);
            // The metadata string is turned back into the enum with valueOf, so it must match an
            // enum constant name exactly.
            int spotlightPicto = PoolProgramming.PoolProgram.SpotlightType.getPicto(PoolProgramming.PoolProgram.SpotlightType.valueOf(localDeviceCacheCopy.poolProgramming.mPrograms[programIndex].metadata.optString("spotlightType")));
            Drawable drawable = ContextCompat.getDrawable(mThisActivity, spotlightPicto);
            // mutate gives this drawable its own state, so the black tint does not spread to other
            // users of the same resource.
            drawable.mutate();
            int color = ContextCompat.getColor(mThisActivity, R.color.blackcolor);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            logoImageView.setVisibility(View.VISIBLE);
            logoImageView.setImageDrawable(drawable);
        }

        recyclerView = findViewById(R.id.recyclerView);
        // Built only after device and programIndex are set, because the adapter constructor reads
        // both to choose its footer text.
        recyclerViewAdapter = new OutputSetupRecyclerViewAdapter((OutputSetupActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        mOptionTextView = findViewById(R.id.optionTextView);
        mOptionTextView.setText(R.string.done);
        mOptionTextView.setVisibility(View.VISIBLE);
        // The toolbar action labelled done sends the edited copy through onValidate.
        mOptionTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onValidate();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Persisted so onCreate can find the same device and output after a recreation.
        outState.putInt("programIndex", programIndex);
        outState.putString("deviceSerialNumber", deviceSerialNumber);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Each resume recomputes section visibility and rebinds rows through the adapter's update.
        updateUI();
    }

    @Override
    protected void updateUI()
    {
        super.updateUI();
        // The adapter stays null when onCreate finished early for lack of a device.
        if(recyclerViewAdapter != null)
        {
            recyclerViewAdapter.update();
        }
    }

    /**
     * Opens a rename dialog prefilled with the current name, or with the default name when the
     * stored one is empty. OK writes a non-empty entry into the local copy only and refreshes the
     * list; an empty entry leaves the name unchanged. Both buttons hide the soft keyboard.
     */
    private void onClickName(View view)
    {
        LayoutInflater inflater = getLayoutInflater();
        View popupView = inflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText nomEditText = (EditText) popupView.findViewById(R.id.editText);
        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        nomEditText.setFocusable(true);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.changeName);

        dialogBuilder.setMessage(R.string.pleaseEnterANewName);

        // The field is filled from a program for pool programming products and from a relay line
        // for lighting products; other products get an empty field.
        if(device.isPoolProgrammingProduct())
        {
            PoolProgramming.PoolProgram program = localDeviceCacheCopy.poolProgramming.mPrograms[programIndex];
            nomEditText.setText(program.mName.isEmpty() ? program.getDefaultName() : program.mName);
        }
        else if(device.isLightingProduct())
        {
            RelayLine line = localDeviceCacheCopy.lightingData.mLines[programIndex];
            nomEditText.setText(line.getName().isEmpty() ? line.poolAuxiliaryType.getDefaultName() : line.getName());
        }

        // Puts the cursor after the prefilled text so typing appends to it.
        nomEditText.setSelection(nomEditText.length());

        dialogBuilder.setView(popupView);

        // Sets the inherited length limit to 31 just before mNameInputFilter is attached to the
        // field.
        mMaxLenghtInputFilter = 31;
        nomEditText.setFilters(new InputFilter[]{mNameInputFilter});

        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                return;
            }
        });

        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String newName = nomEditText.getText().toString();
                if(newName.length() > 0)
                {
                    if(device.isPoolProgrammingProduct())
                    {
                        localDeviceCacheCopy.poolProgramming.mPrograms[programIndex].mName = newName;
                    }
                    else if(device.isLightingProduct())
                    {
                        // Lighting names go through setName, while program names are assigned to
                        // mName directly.
                        localDeviceCacheCopy.lightingData.mLines[programIndex].setName(newName);
                    }
                }

                // Rebinds the list so the name row shows the new value from the copy.
                updateUI();

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        AlertDialog alertDialog = dialogBuilder.show();
        // The dialog window can be null, hence the check. Forcing the keyboard visible lets the
        // user type without tapping the field.
        if(alertDialog.getWindow() != null)
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // getButton returns the dialog buttons only once the dialog has been shown, so the
        // recolouring comes after show().
        Button button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
    }

    /**
     * Asks for confirmation, then resets the selected output in the local copy and sends it
     * straight through onValidate. Removal is therefore saved as an ordinary update of the cleared
     * output.
     */
    public void onRemoveClick(View view)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mThisActivity);
        dialogBuilder.setTitle(this.getString(R.string.removeThisEquipment));
        dialogBuilder.setMessage(this.getString(R.string.removeThisEquipmentDescription));

        dialogBuilder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                if(device.isPoolProgrammingProduct())
                {
                    localDeviceCacheCopy.poolProgramming.mPrograms[programIndex].doReset();
                    // After the program is reset, the micro-filtering values are set up again on
                    // the whole poolProgramming.
                    localDeviceCacheCopy.poolProgramming.setupMicroFilteringValues();
                }
                else if(device.isLightingProduct())
                {
                    // For a relay line, the output is also detached from the inputs: its bit is
                    // cleared in both action masks of input 0, and its per-output settings on
                    // input 1 are reset.
                    localDeviceCacheCopy.lightingData.mLines[programIndex].doReset();

                    // Clear this output's bit from the first input's actions
                    localDeviceCacheCopy.inputsData.mInputs[0].inputOutputsActions[0].outputs &= ~(1 << programIndex);
                    // Same mask on the second action. For programIndex 2, 1 << 2 is 0b100 and ~
                    // keeps every other bit, so outputs 0b0111 becomes 0b0011.
                    localDeviceCacheCopy.inputsData.mInputs[0].inputOutputsActions[1].outputs &= ~(1 << programIndex);

                    localDeviceCacheCopy.inputsData.mInputs[1].getInputOutputsSettings(programIndex).resetAll();
                }
                // By this point the copy already holds the reset output, so the server and then
                // the device receive it.
                onValidate();
            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
        });

        AlertDialog alertDialog = dialogBuilder.show();
        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Red marks the confirming button as the destructive choice.
        button.setTextColor(ContextCompat.getColor(mThisActivity, R.color.redcolor));
        button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary_dark));
    }


    /**
     * Section with a single centred row that, for section index 0, acts as the remove button. Its
     * header shows the title given to the constructor.
     */
    static class CenteredSection extends Section
    {
        int index;
        OutputSetupActivity activity;
        String title;

        public CenteredSection(OutputSetupActivity activity, String title, int index)
        {
            super(R.layout.custom_header, R.layout.home_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new CenteredViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            CenteredViewHolder viewHolder = (CenteredViewHolder) holder;
            // Only index 0 at position 0 is bound. getContentItemsTotal is 1 and the adapter
            // creates this section with index 0, so that is the one row shown.
            if(index == 0 && position == 0)
            {
                viewHolder.ivProduct.setVisibility(View.GONE);
                viewHolder.tvTitle.setText(activity.getString(R.string.removeThisEquipment));
                viewHolder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        activity.onRemoveClick(v);
                    }
                });
                viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
                viewHolder.tvTitle.setGravity(Gravity.CENTER);
            }
        }

        @Override
        public int getContentItemsTotal() {return 1;}

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View view)
            {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }


        class CenteredViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public CenteredViewHolder(View view)
            {
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);

                // The alert icon is hidden for this row.
                ivAlert.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }
    }

    /**
     * Information section. It lists the type, name and, for spotlights, the supplier of the
     * selected output, read from activity.localDeviceCacheCopy on each bind, with a footer that
     * the adapter can switch off.
     */
    static class OutputsSetupSection extends Section
    {
        OutputSetupActivity activity;
        String title;
        String footer;
        int index;

        public OutputsSetupSection(OutputSetupActivity activity, String _title, String _footer, int i)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_listitem);

            this.activity = activity;
            title = _title;
            footer = _footer;
            index = i;
        }

        @Override
        public int getContentItemsTotal()
        {
            // Row count per product kind. A pool program gets type and name, plus the supplier row
            // when the spotlight test from onCreate passes (3). A lighting line gets 1, so only
            // position 0, the type row, is bound. No device gives 0.
            if(activity.device != null)
            {
                if(activity.device.isPoolProgrammingProduct())
                {
                    // Reads the edited copy, so the row count follows changes made on this screen.
                    PoolProgramming.PoolProgram program = activity.localDeviceCacheCopy.poolProgramming.mPrograms[activity.programIndex];
                    if(program.metadata != null &&
                       program.metadata.has("spotlightType") &&
                       program.programType == PoolProgramming.PoolProgram.PoolProgramType.lighting &&
                       !program.metadata.optString("spotlightType").equals(PoolProgramming.PoolProgram.SpotlightType.other.getStringValue()))
                    {
                        return 3;
                    }
                    return 2;
                }
                else if(activity.device.isLightingProduct())
                {
                    return 1;
                }
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new OutputsSetupViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            OutputsSetupViewHolder viewHolder = (OutputsSetupViewHolder) holder;

            if(activity.device.isPoolProgrammingProduct())
            {
                PoolProgramming.PoolProgram program = activity.localDeviceCacheCopy.poolProgramming.mPrograms[activity.programIndex];
                // The adapter builds only one instance, with index 0; any other index would bind
                // nothing.
                if(index == 0)
                {
                    switch(position)
                    {
                        case 0:
                            viewHolder.tvTitle.setText(activity.getString(R.string.type));
                            viewHolder.tvInfo.setText(program.programType.getDefaultName());
                            break;
                        case 1:
                            viewHolder.tvTitle.setText(activity.getString(R.string.name));
                            // An unnamed program shows its type's default name.
                            viewHolder.tvInfo.setText(program.mName.isEmpty() ? program.programType.getDefaultName() : program.mName);
                            // Tapping the name row opens the rename dialog.
                            viewHolder.container.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    activity.onClickName(view);
                                }
                            });
                            break;
                        case 2:
                            viewHolder.tvTitle.setText(activity.getString(R.string.spotlightSupplier));
                            // Shows the raw metadata string. Position 2 exists only when
                            // getContentItemsTotal saw a spotlightType, so metadata is non-null
                            // here.
                            String spotlightType = program.metadata.optString("spotlightType");
                            viewHolder.tvInfo.setText(spotlightType);
                            break;
                    }
                }
            }
            else if(activity.device.isLightingProduct())
            {
                RelayLine line = activity.localDeviceCacheCopy.lightingData.mLines[activity.programIndex];
                if(index == 0)
                {
                    switch(position)
                    {
                        case 0:
                            viewHolder.tvTitle.setText(activity.getString(R.string.type));
                            viewHolder.tvInfo.setText(line.poolAuxiliaryType.getDefaultName());
                            break;
                        case 1:
                            viewHolder.tvTitle.setText(activity.getString(R.string.name));
                            viewHolder.tvInfo.setText(line.getName().isEmpty() ? line.poolAuxiliaryType.getDefaultName() : line.getName());
                            viewHolder.container.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    activity.onClickName(view);
                                }
                            });
                            break;
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            footerHolder.tvTitle.setText(footer);
            // An empty footer text hides the footer view instead of leaving a blank gap.
            if(footer.isEmpty())
                footerHolder.tvTitle.setVisibility(View.GONE);
            else
                footerHolder.tvTitle.setVisibility(View.VISIBLE);
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View view)
            {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class OutputsSetupViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            public OutputsSetupViewHolder(View view)
            {
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvInfo = (TextView) view.findViewById(R.id.infoTextView);
                container = view.getRootView();

                // These list rows carry text only.
                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }

        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public FooterViewHolder(View view)
            {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }
    }

    /**
     * Builds two sections keyed "0" and "1": the information section, and the remove row, which
     * starts hidden. update() later decides whether the footer and the remove row are visible.
     */
    private class OutputSetupRecyclerViewAdapter extends SectionedRecyclerViewAdapter
    {
        private OutputSetupActivity activity;

        public OutputSetupRecyclerViewAdapter(OutputSetupActivity _activity)
        {
            activity = _activity;
            String footer = "";
            // The type-change warning is used when the pool program has more than one available
            // program type. Otherwise it is used when the device offers more than one pool
            // auxiliary type, and in any other case the footer text stays empty. Both tests read
            // the device's own data, not the local copy.
            if((device.isPoolProgrammingProduct() &&
                device.poolProgramming.mPrograms[programIndex].getAvailableProgramTypes().size() > 1))
            {
                footer = getString(R.string.outputTypeChangeWarning);
            }
            else if (device.getAvailablePoolAuxiliaryTypes().size() > 1)
            {
                footer = getString(R.string.outputTypeChangeWarning);
            }
            addSection(String.valueOf(0), new OutputsSetupSection(_activity, getString(R.string.information), footer, 0));
            addSection(String.valueOf(1), new CenteredSection(_activity, "", 0));
            // Hidden until update() decides the output can be removed.
            getSection(String.valueOf(1)).setVisible(false);
        }

        public void update()
        {
            // Lighting line: the footer is switched off and the remove row is always shown.
            if(activity.device.isLightingProduct())
            {
                getSection(String.valueOf(0)).setHasFooter(false);
                getSection(String.valueOf(1)).setVisible(true);
            }
            else if(activity.device != null && activity.device.isPoolProgrammingProduct() && !DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].isReset())
            {
                // A pool program that is not reset in the stored cache hides the footer and offers
                // removal, except at programIndex 0, where the remove row stays hidden.
                getSection(String.valueOf(0)).setHasFooter(false);
                getSection(String.valueOf(1)).setVisible(programIndex != 0);
            }
            else
            {
                // Otherwise, for example for a reset pool program, the warning footer is shown and
                // removal is hidden. The reset test reads the DataManager cache, so it changes
                // only after a validated write.
                getSection(String.valueOf(0)).setHasFooter(true);
                getSection(String.valueOf(1)).setVisible(false);
            }

            // Rebinds every row because the visibility and footer flags may have changed.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the local copy to the server, then to the device. The busy indicator goes on first.
     * Each failure callback turns it off and shows the no-internet popup, while success leaves it
     * on until onProductEvent sees ERROR_COM or DEVICE_WRITTEN. The branches below cover pool
     * programming products and LR pool extenders.
     */
    private void onValidate()
    {
        showBusy(true);
        if(device.isPoolProgrammingProduct())
        {
            // The anonymous Runnable runs immediately on the calling thread and only wraps the
            // updateIJCPrograms call.
            new Runnable()
            {
                @Override
                public void run()
                {
                    NetworkingProgram.INSTANCE.updateIJCPrograms(localDeviceCacheCopy, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // On success, the stored cache takes the copy's programming timestamp
                            // and this one program's fields, leaving the other programs as stored.
                            // This happens before setupWrite starts the device write.
                            DataManager.getInstance().getDeviceCache(device).generalData.setProgrammingUpdatedAt(localDeviceCacheCopy.generalData.getProgrammingUpdatedAt());
                            localDeviceCacheCopy.poolProgramming.mPrograms[programIndex].copyFieldsTo(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex]);
                            device.setupWrite();
                        }
                    }, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showBusy(false);
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        }
                    });
                }
            }.run();
        }
        else if(device.isLRPoolExtender())
        {
            // Extender: module data is sent first, and programs are sent only after that succeeds,
            // so a module failure skips the program update.
            NetworkingModule.INSTANCE.updateIJCModule(localDeviceCacheCopy, new Runnable()
            {
                @Override
                public void run()
                {
                    NetworkingProgram.INSTANCE.updateIJCPrograms(localDeviceCacheCopy, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Here the whole copy, not a single program, is copied into the stored
                            // cache before the device write.
                            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                            device.setupWrite();
                        }
                    }, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showBusy(false);
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                        }
                    });
                }
            }, new Runnable()
            {
                @Override
                public void run()
                {
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                }
            });
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event)
    {
        // Events are ignored while the screen is not resumed and when they concern another
        // product.
        if(!isResumed)
            return;

        if(event.product == null)
            return;

        if(!event.product.equals(device))
            return;

        switch(event.type)
        {
            // A communication error ends the wait and refreshes the rows, leaving the user on the
            // screen.
            case ProductEvent.ERROR_COM:
                showBusy(false);
                updateUI();
                break;
            case ProductEvent.DEVICE_WRITTEN:
            {
                // Write confirmed: the product is saved, the sent module and program data are
                // reported to the server, and the screen closes.
                DataManager.getInstance().saveProduct(device);
                NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, null, null);
                NetworkingProgram.INSTANCE.IJCReportProgramsDatasSent(device);
                finish();
                break;
            }
            default:
                break;
        }
    }
}
