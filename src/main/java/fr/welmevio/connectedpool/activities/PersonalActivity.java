/*
 * Shows a single form that either registers a new account or edits an existing one, depending on
 * the requestType extra and the JSON passed in the personal extra. onCreate fills the fields from
 * that JSON. The status, country and agency fields can only be set through popup menus.
 * attemptValidate checks the required fields, copies the form back into the same personalUser
 * object and sends it over the network. Sign-up then runs in order: customer creation, token
 * retrieval, loading the user and pools, a success dialog, an optional data-usage consent dialog,
 * and finally continueSetup, which leaves the screen. The country and agency popups share the
 * agencies, availableAgencies, localeSelected and agencySelected fields.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.UserEvent;
import fr.welmevio.connectedpool.com.web.networking.Networking;
import fr.welmevio.connectedpool.com.web.networking.NetworkingAuthentification;
import fr.welmevio.connectedpool.com.web.networking.NetworkingCustomer;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.com.web.networking.NetworkingUser;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Agency;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mThisActivity, showBusy and updateUI are not declared here and come from WFBLActivity. The click
 * listeners wired in onCreate read and write the fields below.
 */
public class PersonalActivity extends WFBLActivity {
    // region attributes
    public static final int PERSONAL_ACTIVITY = 16962;
    private CurvesView curvesView;
    /**
     * Decides what validation does. A value of 3 creates a customer. A value of 20 updates the
     * existing user, shows the delete button and allows an empty password. Any other value cancels
     * and closes the screen.
     */
    private int requestType;
    private TextView privacyTextView, instructionsTextView;
    /**
     * Read to fill the form and written back by attemptValidate. It is edited in place, so keys
     * put by an earlier attempt stay in it for the next one.
     */
    private JSONObject personalUser;
    private DateFormat dateFormat;
    private Button mValidateButton, mDeleteAccountButton;

    private EditText etLastName, etFirstName, etAddress, etAddress2, etCity, etPostalCode, etEmail, etPassword, etWaterairId, etPhone, etMobilePhone, etCountry, etAgency;
    private EditText etUserStatus;
    private TextInputLayout etFirstNameWrapper, etLastNameWrapper, etAddressWrapper, etAddress2Wrapper, etCityWrapper, etPostalCodeWrapper, etEmailWrapper, etPasswordWrapper, etWaterairIdWrapper, etPhoneWrapper, etMobilePhoneWrapper, etStatusWrapper, etCountryWrapper, etAgencyWrapper;
    private LinearLayout etWaterairCustomerLayout;
    private View etWaterairCustomerSeparator;
    private CheckBox cbWaterairNewsletter;
    /**
     * Starts empty and is replaced only by updateAvailableAgencies from the DataManager list.
     * Until that runs, the country popup has no entries.
     */
    private ArrayList<Agency> agencies = new ArrayList<>();
    /**
     * Starts as the device locale and is later replaced by locales built from an ISO country code
     * with an empty language. Only getCountry() is ever read from it.
     */
    private Locale localeSelected = Locale.getDefault();
    /**
     * Set either to the first agency by name in getAgenciesFromCountry or to the entry picked in
     * the agency popup.
     */
    private Agency agencySelected;
    /**
     * Null until onClickAgency or getAgenciesFromCountry assigns it. The agency field listeners
     * read its size, so one of those must have run first.
     */
    private ArrayList<Agency> availableAgencies;
    /**
     * When true, the form is disabled and has no validate or delete button. The flag is kept
     * across recreation by onSaveInstanceState.
     */
    private boolean readOnly = false;

    // endregion
    // region life cycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires the listeners, reads readOnly and requestType, hides the optional sections, and
        // fills the form when the personal extra carries an id. It then applies the request-type
        // and readOnly visibility; readOnly comes last so it can hide both buttons.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);
        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The toolbar's up arrow acts as the system back action.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A saved value is preferred. The intent extra is read only on first creation and defaults
        // to false; with neither present, readOnly stays false.
        if (savedInstanceState != null) {
            readOnly = savedInstanceState.getBoolean("readOnly");
        } else if (getIntent() != null) {
            readOnly = getIntent().getBooleanExtra("readOnly", false);
        }

        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        curvesView = ((CurvesView)findViewById(R.id.blueCurves));
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);
        TextView enteteTextView = findViewById(R.id.enteteTextView);

        mValidateButton = findViewById(R.id.validate_button);
        mDeleteAccountButton = findViewById(R.id.delete_account);
        // When some view holds focus, the soft keyboard is closed before validation runs.
        mValidateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null)
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                attemptValidate();
            }
        });

        mDeleteAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteAccountPopup();
            }
        });

        TextView title = ((TextView)findViewById(R.id.title));
        title.setText(String.format(getString(R.string.welcomeToTheXApp), getString(R.string.app_name)));

        privacyTextView = ((TextView)findViewById(R.id.privacyTextView));
        // The HTML u tag underlines the label so it reads as a link.
        privacyTextView.setText(Html.fromHtml(String.format("<u>%s</u>", getString(R.string.privacyPolicy))));
        privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(WebConstants.getUrl(WebConstants.typePrivacyPolicy));
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                // resolveActivity returns null when no app can open the URL. In that case the tap
                // does nothing instead of throwing ActivityNotFoundException.
                if (browserIntent.resolveActivity(getPackageManager()) != null)
                    startActivity(browserIntent);
            }
        });

        instructionsTextView = ((TextView)findViewById(R.id.info));
        instructionsTextView.setText(getString(R.string.signupInstructions));

        etFirstName = ((EditText)findViewById(R.id.register_form_first_name));
        etLastName = ((EditText)findViewById(R.id.register_form_last_name));
        etAddress = ((EditText)findViewById(R.id.register_form_address));
        etCity = ((EditText)findViewById(R.id.register_form_city));
        etPostalCode = ((EditText)findViewById(R.id.register_form_postal_code));
        etEmail = ((EditText)findViewById(R.id.register_form_email));
        etPassword = ((EditText)findViewById(R.id.register_form_password));
        etWaterairId = ((EditText)findViewById(R.id.register_form_waterair_customer_number));
        etPhone = ((EditText)findViewById(R.id.register_form_phone));
        etMobilePhone = ((EditText)findViewById(R.id.register_form_mobile_phone));
        etAddress2 = ((EditText)findViewById(R.id.register_form_address2));
        etUserStatus = ((EditText)findViewById(R.id.register_form_status));
        etCountry = ((EditText)findViewById(R.id.register_form_country));
        etAgency = ((EditText)findViewById(R.id.register_form_agency));
        etWaterairId.setHint(getString(R.string.XCustomerNumber, "Waterair"));

        etWaterairCustomerLayout = ((LinearLayout)findViewById(R.id.waterairCustomerLayout));
        etWaterairCustomerSeparator = ((View)findViewById(R.id.waterairCustomerSeparator));

        etFirstNameWrapper = ((TextInputLayout) findViewById(R.id.register_form_first_name_wrapper));
        etLastNameWrapper = ((TextInputLayout) findViewById(R.id.register_form_last_name_wrapper));
        etAddressWrapper = ((TextInputLayout) findViewById(R.id.register_form_address_wrapper));
        etCityWrapper = ((TextInputLayout) findViewById(R.id.register_form_city_wrapper));
        etPostalCodeWrapper = ((TextInputLayout) findViewById(R.id.register_form_postal_code_wrapper));
        etEmailWrapper = ((TextInputLayout) findViewById(R.id.register_form_email_wrapper));
        etPasswordWrapper = ((TextInputLayout) findViewById(R.id.register_form_password_wrapper));
        etWaterairIdWrapper = ((TextInputLayout) findViewById(R.id.register_form_waterair_customer_number_wrapper));
        etPhoneWrapper = ((TextInputLayout) findViewById(R.id.register_form_phone_wrapper));
        etMobilePhoneWrapper = ((TextInputLayout) findViewById(R.id.register_form_mobile_phone_wrapper));
        etStatusWrapper = ((TextInputLayout) findViewById(R.id.register_form_status_wrapper));
        etAddress2Wrapper = ((TextInputLayout) findViewById(R.id.register_form_address2_wrapper));
        etCountryWrapper = ((TextInputLayout) findViewById(R.id.register_form_country_wrapper));
        etAgencyWrapper = ((TextInputLayout) findViewById(R.id.register_form_agency_wrapper));

        // A null key listener blocks typing, so the status text can only come from the popup. This
        // matters because attemptValidate maps the text back to a status by an exact label match.
        etUserStatus.setKeyListener(null);
        etUserStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickStatus(v);
            }
        });

        // Country cannot be typed either. The popup opens on focus as well as on click, because a
        // tap on an unfocused EditText usually only gives it focus, and only a later tap arrives
        // as a click.
        etCountry.setKeyListener(null);
        etCountry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    onClickCountry(v);
            }
        });
        etCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCountry(v);
            }
        });

        // The agency popup opens only when more than one agency is available; a single agency
        // leaves nothing to choose. availableAgencies must already be non-null here.
        etAgency.setKeyListener(null);
        etAgency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (availableAgencies.size() > 1)
                    onClickAgency(v);
            }
        });
        // Same guard as the click listener, applied when the field gains focus.
        etAgency.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    if (availableAgencies.size() > 1)
                        onClickAgency(v);
            }
        });

        cbWaterairNewsletter = ((CheckBox)findViewById(R.id.register_form_waterair_newsletter_checkBox));

        // region icons color
        Drawable userIconDrawable = ((ImageView)findViewById(R.id.form_imageView_user)).getDrawable();
        // mutate gives this view its own drawable state, so the color filter does not tint other
        // places that share the same resource. The same pair of calls repeats for each icon below.
        userIconDrawable.mutate();
        userIconDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

        Drawable birthdayIconDrawable = ((ImageView)findViewById(R.id.form_imageView_birthday)).getDrawable();
        birthdayIconDrawable.mutate();
        birthdayIconDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

        Drawable mailIconDrawable = ((ImageView)findViewById(R.id.form_imageView_mail)).getDrawable();
        mailIconDrawable.mutate();
        mailIconDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
        Drawable addressIconDrawable = ((ImageView)findViewById(R.id.form_imageView_location)).getDrawable();
        addressIconDrawable.mutate();
        addressIconDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
        Drawable phoneIconDrawable = ((ImageView)findViewById(R.id.form_imageView_phone)).getDrawable();
        phoneIconDrawable.mutate();
        phoneIconDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
        Drawable passwordIconDrawable = ((ImageView)findViewById(R.id.form_imageView_password)).getDrawable();
        passwordIconDrawable.mutate();
        passwordIconDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
        Drawable poolIconDrawable = ((ImageView)findViewById(R.id.form_imageView_pool)).getDrawable();
        poolIconDrawable.mutate();
        poolIconDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
        Drawable countryIconDrawable = ((ImageView)findViewById(R.id.form_imageView_country)).getDrawable();
        countryIconDrawable.mutate();
        countryIconDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
        // endregion

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // getExtras must not be null. A missing requestType gives 0, which in attemptValidate
        // falls to the default branch that cancels and finishes.
        requestType = getIntent().getExtras().getInt("requestType", 0);
        // hide the optional sections
        findViewById(R.id.locationLayout).setVisibility(View.GONE);
        // These sections are hidden in every mode. Among them, only the customer-number block can
        // be shown again, by updateUI and only for the French country code.
        findViewById(R.id.locationSeparator).setVisibility(View.GONE);
        findViewById(R.id.waterairCustomerLayout).setVisibility(View.GONE);
        findViewById(R.id.waterairCustomerSeparator).setVisibility(View.GONE);
        findViewById(R.id.phoneLayout).setVisibility(View.GONE);
        findViewById(R.id.phoneSeparator).setVisibility(View.GONE);
        findViewById(R.id.newsletterLayout).setVisibility(View.GONE);
        findViewById(R.id.linear_layout_agency).setVisibility(View.GONE);
        findViewById(R.id.agency_separator).setVisibility(View.GONE);
        // An empty or absent personal extra means a fresh sign-up with an empty JSON. Otherwise
        // the string is parsed as the user to edit and the header switches to the account title; a
        // parse error leaves the header unchanged.
        String personal = getIntent().getExtras().getString("personal", "");
        if (personal.isEmpty()) {
            personalUser = new JSONObject();
            enteteTextView.setText(R.string.signUp);
        } else {
            try {
                personalUser = new JSONObject(personal);
                enteteTextView.setText(R.string.myAccount);
            } catch (JSONException e) {
            }
            findViewById(R.id.linear_layout_agency).setVisibility(View.GONE);
        }
        // The form is filled only when the JSON has a non-empty id. A sign-up JSON, or one without
        // an id, leaves the form blank and the welcome block visible.
        String id = "";
        try {
            id = personalUser.getString("id");
        } catch (JSONException e) {
        }
        if (!id.isEmpty()) {
            findViewById(R.id.welcome_layout).setVisibility(View.GONE);
            try {
                // The stored wire value is turned into the enum and shown by its localized label.
                // An unknown value becomes undefined, whose label is the empty string.
                etUserStatus.setText(UserStatus.fromStringValue(personalUser.getString("status")).toString());
            } catch (JSONException e) {
            }
            // Each key sits in its own try block, so a missing or mistyped key skips only that one
            // field.
            try {
                etFirstName.setText(personalUser.getString("firstName"));
            } catch (JSONException e) {
            }
            try {
                etLastName.setText(personalUser.getString("lastName"));
            } catch (JSONException e) {
            }
            try {
                etAddress.setText(personalUser.getString("addressLine1"));
            } catch (JSONException e) {
            }
            try {
                etAddress2.setText(personalUser.getString("addressLine2"));
            } catch (JSONException e) {
            }
            try {
                etCity.setText(personalUser.getString("city"));
            } catch (JSONException e) {
            }
            try {
                etPostalCode.setText(personalUser.getString("postalCode"));
            } catch (JSONException e) {
            }
            try {
                // A loaded email is made non-focusable and non-clickable, so it cannot be changed
                // here. attemptValidate still writes it back, lowercased.
                etEmail.setText(personalUser.getString("email"));
                etEmail.setFocusable(false);
                etEmail.setClickable(false);
            } catch (JSONException e) {
            }
            try {
                // The customer number is read from the id of a nested object, not from a top-level
                // key.
                etWaterairId.setText(personalUser.getJSONObject("waterair").getString("id"));
            } catch (JSONException e) {
            }
            try {
                cbWaterairNewsletter.setChecked(personalUser.getBoolean("newsletter"));
            } catch (JSONException e) {
            }
            try {
                etPhone.setText(personalUser.getString("otherPhone"));
            } catch (JSONException e) {
            }
            try {
                etMobilePhone.setText(personalUser.getString("mobilePhone"));
            } catch (JSONException e) {
            }
            try {
                // Only the agency's country code is kept, as a locale with no language. It drives
                // updateUI and agency filtering, but the country and agency text fields are not
                // filled here.
                localeSelected = new Locale("", personalUser.getJSONObject("agency").getString("country"));
            } catch (JSONException e) {
            }
        }
        // Both phone hints get a ** marker that points to the helper text under the mobile field.
        // getHint returns the layout's existing hint, which is then extended.
        etPhoneWrapper.setHint(etPhoneWrapper.getHint() + " **");
        etMobilePhoneWrapper.setHint(etMobilePhoneWrapper.getHint() + " **");
        etMobilePhoneWrapper.setHelperText("** " + getString(R.string.fillInAtLeastOneOfTheseTwoFields));

        // The delete button is offered only when editing through request type 20.
        if (requestType == 20)
            mDeleteAccountButton.setVisibility(View.VISIBLE);
        else
            mDeleteAccountButton.setVisibility(View.GONE);

        // Disabling the TextInputLayout wrappers disables their fields. Hiding the buttons after
        // the request-type check means read-only always overrides that check.
        if (readOnly) {
            etFirstNameWrapper.setEnabled(false);
            etLastNameWrapper.setEnabled(false);
            etAddressWrapper.setEnabled(false);
            etCityWrapper.setEnabled(false);
            etPostalCodeWrapper.setEnabled(false);
            etEmailWrapper.setEnabled(false);
            etPasswordWrapper.setEnabled(false);
            etWaterairIdWrapper.setEnabled(false);
            etPhoneWrapper.setEnabled(false);
            etMobilePhoneWrapper.setEnabled(false);
            etStatusWrapper.setEnabled(false);
            etAddress2Wrapper.setEnabled(false);
            etCountryWrapper.setEnabled(false);
            etAgencyWrapper.setEnabled(false);
            mValidateButton.setVisibility(View.GONE);
            mDeleteAccountButton.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for confirmation, then removes the user whose id is in personalUser. Without an id the
     * JSONException is caught and no request is sent.
     */
    private void showDeleteAccountPopup() {
        mThisActivity.getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(R.string.deleteTheAccount);
        builder.setMessage(R.string.areYouSureYouWantToDeleteYourAccount);
        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    String id = personalUser.getString("id");
                    // On success, the check popup is shown, pending requests under the default tag
                    // are cancelled, and the session is logged out in that order. On failure, only
                    // an error popup appears.
                    NetworkingUser.INSTANCE.removeUser(id, new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                            App.getInstance().cancelPendingRequests("default");
                            NetworkingAuthentification.INSTANCE.logout();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        }
                    });
                } catch (JSONException e) {
                }
            }
        });
        // builder.show creates and displays the dialog, and the buttons can be fetched only after
        // that, so the colors are set afterwards. The positive, deleting button is red; cancel
        // uses the primary color.
        AlertDialog dialog = builder.show();
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.redcolor));
    }
    // endregion

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Pairs with the read at the top of onCreate so the read-only mode survives recreation.
        super.onSaveInstanceState(outState);
        outState.putBoolean("readOnly", readOnly);
    }



    /**
     * Shows the customer-number block and its separator only when localeSelected has the French
     * country code. Picking any other country hides both.
     */
    @Override
    protected void updateUI() {
        super.updateUI();
        if (!localeSelected.getCountry().equals(Locale.FRANCE.getCountry())) {
            etWaterairCustomerLayout.setVisibility(View.GONE);
            etWaterairCustomerSeparator.setVisibility(View.GONE);
        } else {
            etWaterairCustomerLayout.setVisibility(View.VISIBLE);
            etWaterairCustomerSeparator.setVisibility(View.VISIBLE);
        }
    }

    private void onClickStatus(final View v) {
        // Each menu item id is an index into availableUserStatuses, and the listener uses it to
        // look the status back up. The chosen localized label is written to the field for
        // attemptValidate to map back to the enum.
        PopupMenu popup = new PopupMenu(mThisActivity, v, Gravity.RIGHT);
        Menu menu = popup.getMenu();
        final ArrayList<UserStatus> availableUserStatuses = UserStatus.getAvailableUserStatuses();
        for (int i = 0; i < availableUserStatuses.size(); i++)
            menu.add(Menu.NONE, i, Menu.NONE, availableUserStatuses.get(i).toString());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                etUserStatus.setText(availableUserStatuses.get(item.getItemId()).toString());
                return false;
            }
        });
        popup.show();
    }

    private void onClickCountry(final View v) {
        PopupMenu popup = new PopupMenu(mThisActivity, v, Gravity.RIGHT);
        Menu menu = popup.getMenu();

        // Keeps each ISO country that has at least one public, enabled agency, each country once.
        // For example, agencies in FR, FR and BE give [BE, FR], because the outer loop walks the
        // ISO codes in their own order.
        final ArrayList<String> isoCountries = new ArrayList<>(Arrays.asList(Locale.getISOCountries()));
        final ArrayList<String> availableCountries = new ArrayList<>();
        for (final String isoCountry : isoCountries)
            for (Agency agency : agencies)
                if (isoCountry.equals(agency.getCountry()) && agency.isPublic() && agency.isEnabled() && !availableCountries.contains(isoCountry))
                    availableCountries.add(isoCountry);

        // Sorts by display name in the device language rather than by code. The sorted order also
        // defines the menu item ids.
        Collections.sort(availableCountries, new Comparator<String>() {
            @Override
            public int compare(String isoCountry, String t1) {
                return new Locale("", isoCountry).getDisplayCountry().compareTo(new Locale("", t1).getDisplayCountry());
            }
        });
        for (int i = 0; i < availableCountries.size(); i++)
            menu.add(Menu.NONE, i, Menu.NONE, new Locale("", availableCountries.get(i)).getDisplayCountry());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The country list used the same public-and-enabled filter, so
                // getAgenciesFromCountry finds at least one agency for the picked country and
                // selects the first. updateUI then refreshes the customer-number visibility.
                localeSelected = new Locale("", availableCountries.get(item.getItemId()));
                getAgenciesFromCountry(localeSelected);
                updateUI();
                return false;
            }
        });
        popup.show();
    }

    /**
     * Rebuilds availableAgencies from the public agencies of localeSelected, without the enabled
     * test or the sorting used in getAgenciesFromCountry. The list therefore follows the order of
     * agencies, and item ids are indices into this rebuilt list.
     */
    private void onClickAgency(final View v) {
        PopupMenu popup = new PopupMenu(mThisActivity, v, Gravity.RIGHT);
        Menu menu = popup.getMenu();
        availableAgencies = new ArrayList<>();
        for (Agency agency : agencies)
            if (agency.isPublic() && agency.getCountry().equals(localeSelected.getCountry()))
                availableAgencies.add(agency);
        for (int i = 0; i < availableAgencies.size(); i++) {
            menu.add(Menu.NONE, i, Menu.NONE, availableAgencies.get(i).getName());
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                agencySelected = availableAgencies.get(item.getItemId());
                etAgency.setText(agencySelected.getName());
                return false;
            }
        });
        popup.show();
    }

    /**
     * Reloads agencies over the network while the busy indicator shows. Success and failure both
     * read the DataManager list and reapply the current country, so a failed refresh still uses
     * whatever list DataManager holds.
     */
    private void updateAvailableAgencies() {
        showBusy(true);
        NetworkingUser.INSTANCE.updateAgencies(new Runnable() {
                                      @Override
                                      public void run() {
                                          agencies = DataManager.getInstance().getAgencies();
                                          getAgenciesFromCountry(localeSelected);
                                          showBusy(false);
                                      }
                                  }, new Runnable()

                                  {
                                      @Override
                                      public void run() {
                                          agencies = DataManager.getInstance().getAgencies();
                                          getAgenciesFromCountry(localeSelected);
                                          showBusy(false);
                                      }
                                  }

        );
    }

    /**
     * Collects the public, enabled agencies of the given country, sorts them by name and selects
     * the first; for example, agencies named B and A give A. When none match, availableAgencies is
     * empty and the fields and agencySelected keep their old values. The country text comes from
     * localeSelected, which every call here passes as the argument.
     */
    public void getAgenciesFromCountry(Locale locale) {
        availableAgencies = new ArrayList<>();
        for (Agency agency : agencies)
            if (agency.getCountry().equals(locale.getCountry()) && agency.isPublic() && agency.isEnabled())
                availableAgencies.add(agency);
        if (availableAgencies.size() > 0) {
            Collections.sort(availableAgencies, new Comparator<Agency>() {
                @Override
                public int compare(Agency agency, Agency t1) {
                    return agency.getName().compareTo(t1.getName());
                }
            });
            etCountry.setText(localeSelected.getDisplayCountry());
            agencySelected = availableAgencies.get(0);
            etAgency.setText(agencySelected.getName());
        }
    }

    // region actions
    public void attemptValidate() {
        // Clears all errors and checks the required fields. Only when every check passes does it
        // copy the form into personalUser and dispatch on requestType.
        etFirstNameWrapper.setError(null);
        etLastNameWrapper.setError(null);
        etAddressWrapper.setError(null);
        etCityWrapper.setError(null);
        etPostalCodeWrapper.setError(null);
        etEmailWrapper.setError(null);
        etPasswordWrapper.setError(null);
        etWaterairIdWrapper.setError(null);
        etAddressWrapper.setError(null);
        etPostalCodeWrapper.setError(null);
        etCityWrapper.setError(null);
        etPhoneWrapper.setError(null);
        etMobilePhoneWrapper.setError(null);
        etStatusWrapper.setError(null);
        etCountry.setError(null);
        etAgency.setError(null);

        // cancel records any failure. Each failing check overwrites focusView, so focus ends on
        // the last failing field tested. With an empty first name and an empty password, focus
        // goes to first name, which is checked last.
        boolean cancel = false;
        View focusView = null;

        // region required fields
        // the password may stay empty when updating an existing user (request type 20)
        if (TextUtils.isEmpty(etPassword.getText().toString()) && requestType != 20) {
            etPasswordWrapper.setError(getString(R.string.errorRequiredField));
            focusView = etPassword;
            cancel = true;
        } else if (!TextUtils.isEmpty(etPassword.getText().toString()) && etPassword.getText().toString().length() < 6) {
            etPasswordWrapper.setError(getString(R.string.thePasswordShouldContainAtLeastSixCharacters));
            focusView = etPassword;
            cancel = true;
        }

        if (TextUtils.isEmpty(etEmail.getText().toString())) {
            etEmailWrapper.setError(getString(R.string.errorRequiredField));
            focusView = etEmail;
            cancel = true;
        } else if (!Utilitaires.isEmailValid(etEmail.getText().toString())) {
            etEmailWrapper.setError(getString(R.string.invalidEmail));
            focusView = etEmail;
            cancel = true;
        }
        if (TextUtils.isEmpty(etLastName.getText().toString())) {
            etLastNameWrapper.setError(getString(R.string.errorRequiredField));
            focusView = etLastName;
            cancel = true;
        }
        if (TextUtils.isEmpty(etFirstName.getText().toString())) {
            etFirstNameWrapper.setError(getString(R.string.errorRequiredField));
            focusView = etFirstName;
            cancel = true;
        }
        // endregion

        if (cancel) {
            // focusView is non-null here, because every branch that sets cancel also sets it.
            focusView.requestFocus();
        } else {
            try {
                // add birthday field
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // new Date(0) is the epoch instant, formatted in the device time zone. It is
                // written only when the JSON has no birthday, so a loaded birthday is kept.
                String currentDateandTime = sdf.format(new Date(0));
                if (!personalUser.has("birthday"))
                    personalUser.put("birthday", currentDateandTime);
            } catch (Exception e) {
            }
            // The status text is matched back to its enum by localized label. An empty field
            // matches undefined, whose label is empty, and then no status key is written, so any
            // earlier status stays in the JSON.
            UserStatus selectedStatus = UserStatus.fromStringRepresentation(etUserStatus.getText().toString());
            if (selectedStatus != UserStatus.undefined)
                try {
                    personalUser.put("status", selectedStatus.getStringValue());
                } catch (JSONException e) {
                }
            try {
                personalUser.put("firstName", etFirstName.getText().toString());
            } catch (JSONException e) {
            }
            try {
                personalUser.put("lastName", etLastName.getText().toString());
            } catch (JSONException e) {
            }
            try {
                personalUser.put("addressLine1", etAddress.getText().toString());
            } catch (JSONException e) {
            }
            // addressLine2 is written only when the field is filled. When it is empty, any value
            // already in personalUser is left as it was.
            if (!etAddress2.getText().toString().isEmpty())
                try {
                    personalUser.put("addressLine2", etAddress2.getText().toString());
                } catch (JSONException e) {
                }
            try {
                personalUser.put("city", etCity.getText().toString());
            } catch (JSONException e) {
            }
            try {
                personalUser.put("postalCode", etPostalCode.getText().toString());
            } catch (JSONException e) {
            }
            try {
                // The email is stored lowercased.
                personalUser.put("email", etEmail.getText().toString().toLowerCase());
            } catch (JSONException e) {
            }
            // An empty password removes the key, so it is not sent. This path is reached only on
            // request type 20, because other types require a password.
            if (!etPassword.getText().toString().isEmpty()) {
                try {
                    personalUser.put("password", etPassword.getText().toString());
                } catch (JSONException e) {
                }
            } else
                personalUser.remove("password");
            // An empty phone is stored as an explicit JSON null rather than left out; the same
            // holds for the mobile phone below.
            if (!etPhone.getText().toString().isEmpty()) {
                try {
                    personalUser.put("otherPhone", etPhone.getText().toString());
                } catch (JSONException e) {
                }
            } else {
                try {
                    personalUser.put("otherPhone", JSONObject.NULL);
                } catch (JSONException e) {
                }
            }
            if (!etMobilePhone.getText().toString().isEmpty()) {
                try {
                    personalUser.put("mobilePhone", etMobilePhone.getText().toString());
                } catch (JSONException e) {
                }
            } else {
                try {
                    personalUser.put("mobilePhone", JSONObject.NULL);
                } catch (JSONException e) {
                }
            }

            switch (requestType) {
                case 3:
                    showBusy(true);
                    // Type 3 sends personalUser wrapped under a customer key, behind the busy
                    // indicator.
                    JSONObject jsonObjectInput = new JSONObject();

                    try {
                        jsonObjectInput.put("customer", personalUser);
                    } catch (JSONException e) {
                    }
                    NetworkingCustomer.INSTANCE.createCustomer(mThisActivity, jsonObjectInput, new Runnable() {
                        @Override
                        public void run() {
                                // After creation, the account logs in with a password grant, using
                                // the email as typed (not the lowercased copy) and the typed
                                // password.
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("grant_type", "password");
                                    json.put("username", etEmail.getText().toString());
                                    json.put("password", etPassword.getText().toString());
                                } catch (JSONException e) {
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                }
                                // Each step runs only after the previous one succeeds: token, then
                                // the user with modules, then connected pools, then the success
                                // dialog. A token failure runs an empty callback, so that step
                                // shows no error popup here.
                                NetworkingAuthentification.INSTANCE.getUserToken(mThisActivity, json, new Runnable() {
                                    @Override
                                    public void run() {
                                        NetworkingUser.INSTANCE.getUserWithHisModules(new Runnable() {
                                            @Override
                                            public void run() {
                                                NetworkingPool.INSTANCE.getConnectedPools(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        App.getInstance().getInfoManager().hide();
                                                        showSuccessPopup();
                                                    }
                                                }, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                                    }
                                                });
                                            }
                                        }, new Runnable() {
                                            @Override
                                            public void run() {
                                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                            }
                                        });
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                        }
                    });

                    break;
                case 20:
                    showBusy(true);
                    // Type 20 wraps the same JSON under a user key and shows a check popup on
                    // success. The screen stays open either way.
                    JSONObject jsonObjectInput2 = new JSONObject();
                    try {
                        jsonObjectInput2.put("user", personalUser);
                    } catch (JSONException e) {
                    }
                    NetworkingUser.INSTANCE.updateUser(jsonObjectInput2, new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");

                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        }
                    });
                    break;
                default:
                    // Any other request type skips the network and reports RESULT_CANCELED to the
                    // caller.
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
            }
        }
    }

    /**
     * Posts a login UserEvent on the default EventBus before building the dialog, so subscribers
     * learn of the new session while it is still open. The dialog cannot be cancelled, so leaving
     * it requires the done button.
     */
    private void showSuccessPopup() {
        App.getInstance().getInfoManager().hide();
        // notify the listeners that the user has logged in
        UserEvent userEvent = new UserEvent("login");
        EventBus.getDefault().post(userEvent);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.accountCreatedSuccessfullyTitle);
        builder.setMessage(R.string.accountCreatedSuccessfullyMessage);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With the dataUsageConsent feature, the conditions are refreshed first. Success
                // and failure run the same check on the stored user JSON, so a failed refresh
                // still moves on to the consent dialog or continueSetup.
                if (App.getInstance().isFeatureAvailable(App.Feature.dataUsageConsent)) {
                    showBusy(true);
                    Networking.Companion.updateDataUsageCondition(new Runnable() {
                        @Override
                        public void run() {
                            showBusy(false);
                            User loggedInUser = new User(App.getInstance().getUserJSON());
                            if (loggedInUser.needsToConsentDataUsage())
                                showDataUsageConsentPopup();
                            else
                                continueSetup();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            showBusy(false);
                            User loggedInUser = new User(App.getInstance().getUserJSON());
                            if (loggedInUser.needsToConsentDataUsage())
                                showDataUsageConsentPopup();
                            else
                                continueSetup();
                        }
                    });
                } else {
                    continueSetup();
                }
            }
        });
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Shows the stored condition text in a WebView, then either records consent or logs out. After
     * the update the check is made again, so the same dialog reappears while the stored user still
     * needs consent, until the check passes or the user disconnects.
     */
    private void showDataUsageConsentPopup() {
        WebView webView = new WebView(mThisActivity);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.termsOfUse);
        builder.setView(webView);
        builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                JSONObject json = new JSONObject();
                try {
                    JSONObject userJSON = new JSONObject();
                    JSONObject consentJSON = new JSONObject();
                    // The consent record holds the current time, a user agent of the form
                    // user_agent string, slash, versionName, space, then the system http.agent,
                    // and the condition version. If the package lookup fails, only the system
                    // http.agent is sent.
                    consentJSON.put("consentDate", WFBLUtils.getTimeRepresentation());
                    String userAgentString = System.getProperty("http.agent");
                    if (App.getInstance() != null) {
                        try {
                            String versionName = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionName;
                            userAgentString = App.getInstance().getString(R.string.user_agent) + "/" + versionName + " " + userAgentString;
                        } catch (PackageManager.NameNotFoundException e) {

                        }
                    }
                    consentJSON.put("userAgent", userAgentString);

                    // optString gives an empty version when the stored condition has none.
                    consentJSON.put("conditionVersion", DataManager.getInstance().getDataUsageCondition().optString("version", ""));
                    userJSON.put("personalDataUsage", consentJSON);
                    // Only personalDataUsage and the user id are put under the user key for this
                    // update.
                    userJSON.put("id", App.getInstance().getUserJSON().getString("id"));
                    json.put("user", userJSON);
                } catch (Exception e) {
                }

                showBusy(true);
                NetworkingUser.INSTANCE.updateUser(json, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        // The feature flag is read again after the update, and the failure
                        // callback below takes exactly the same branch.
                        if (App.getInstance().isFeatureAvailable(App.Feature.dataUsageConsent)) {
                            User loggedInUser = new User(App.getInstance().getUserJSON());
                            if (loggedInUser.needsToConsentDataUsage()) {
                                showDataUsageConsentPopup();
                            } else {
                                continueSetup();
                            }
                        } else {
                            continueSetup();
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        if (App.getInstance().isFeatureAvailable(App.Feature.dataUsageConsent)) {
                            User loggedInUser = new User(App.getInstance().getUserJSON());
                            if (loggedInUser.needsToConsentDataUsage()) {
                                showDataUsageConsentPopup();
                            } else {
                                continueSetup();
                            }
                        } else {
                            continueSetup();
                        }
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.disconnect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Logs out. Only when no main activity instance exists does it open LoginActivity
                // in a cleared task and finish this screen; otherwise nothing more happens here.
                NetworkingAuthentification.INSTANCE.logout();
                if (App.getMainActivityInstance() == null) {
                    Intent intent = new Intent(mThisActivity, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    finish();
                }
            }
        });
        AlertDialog dialog = builder.show();
        // The WebView is filled after show. The condition text, or an empty string when absent, is
        // wrapped in a padded div and loaded as UTF-8 HTML.
        String text = DataManager.getInstance().getDataUsageCondition().optString("text", "");
        webView.loadData(String.format("<div style=\"padding:10px;\">%s</div>", text), "text/html; charset=UTF-8", null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.redcolor));
    }

    /**
     * Chooses the next screen in this order: ConnectedGardenOnboardingActivity when
     * isConnectedGardenBased holds, PoolSettingsActivity when isConnectedPoolBased holds,
     * otherwise the main view in a fresh task that clears the back stack. This activity finishes
     * in every branch.
     */
    private void continueSetup() {
        if (App.getInstance().isConnectedGardenBased()) {
            Intent intent = new Intent(mThisActivity, ConnectedGardenOnboardingActivity.class);
            intent.putExtra("fromInstallation", true);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } else if (App.getInstance().isConnectedPoolBased()) {
            Intent intent = new Intent(mThisActivity, PoolSettingsActivity.class);
            intent.putExtra("fromInstallation", true);
            // featureSteps carries a list holding only the pool step, sent as a Serializable
            // ArrayList.
            ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> features = new ArrayList<>();
            features.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
            intent.putExtra("featureSteps", features);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } else {
            Intent intent = App.getMainViewIntent(mThisActivity);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
        finish();
    }
    // endregion

    public enum UserStatus {
        /**
         * Each constant pairs a wire value, used in the JSON status key, with the localized label
         * returned by toString. undefined is the fallback for unknown input and has an empty
         * label.
         */
        undefined("undefined"),
        madame("madame"),
        miss("miss"),
        mister("mister"),
        madameAndMister("madameAndMister"),
        company("company");

        private String stringValue;

        UserStatus(String s) {
            stringValue = s;
        }

        public String getStringValue() {
            return stringValue;
        }

        @Override
        public String toString() {
            // Labels are looked up in App's resources on every call, so fromStringRepresentation
            // compares against the current app language. undefined falls through to the empty
            // string.
            switch (this) {
                case madame:
                    return App.getInstance().getString(R.string.madame);
                case miss:
                    return App.getInstance().getString(R.string.miss);
                case mister:
                    return App.getInstance().getString(R.string.mister);
                case madameAndMister:
                    return App.getInstance().getString(R.string.madameAndMister);
                case company:
                    return App.getInstance().getString(R.string.company);
            }
            return "";
        }

        /**
         * Reverse of toString, using an exact label match. values() starts with undefined, so an
         * empty string returns undefined at once; unmatched text also gives undefined, never null.
         */
        public static UserStatus fromStringRepresentation(String userStatusString) {
            UserStatus[] values = UserStatus.values();
            for (UserStatus status : values) {
                if (status.toString().equals(userStatusString)) {
                    return status;
                }
            }
            return undefined;
        }

        /**
         * Reverse of getStringValue, used for JSON. Matching is case-sensitive, so Mister does not
         * match mister and gives undefined.
         */
        public static UserStatus fromStringValue(String value) {
            UserStatus[] values = UserStatus.values();
            for (UserStatus status : values) {
                if (status.getStringValue().equals(value)) {
                    return status;
                }
            }
            return undefined;
        }

        /**
         * Returns a new list on each call with every status except undefined, in declaration
         * order. The status popup uses positions in this list as its menu item ids.
         */
        public static ArrayList<UserStatus> getAvailableUserStatuses() {
            ArrayList<UserStatus> availableStatuses = new ArrayList<>();
            availableStatuses.add(madame);
            availableStatuses.add(miss);
            availableStatuses.add(mister);
            availableStatuses.add(madameAndMister);
            availableStatuses.add(company);
            return availableStatuses;
        }
    }
}
