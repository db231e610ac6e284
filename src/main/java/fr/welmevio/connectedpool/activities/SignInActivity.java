/*
 * Runs the sign-in screen: onCreate builds the form, and the sign-in button or the forgot-password
 * link starts either attemptLogin or showForgotDialog. attemptLogin checks the fields, sends the
 * credentials through NetworkingAuthentification.getUserToken, then calls retrievePlatformData and
 * finally notifieUser, which picks the next screen. showBusy disables the button and shows the
 * shared progress indicator while a request runs; every failure callback calls it with false to
 * undo this. The forgot-password dialog sends its own request and, on success, shows a
 * confirmation popup.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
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

import com.google.android.material.textfield.TextInputLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.networking.NetworkingAuthentification;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.User;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe avec toolbar custom.
 * Gestion de la tentative de connexion au serveur
 */
public class SignInActivity extends BaseActivity {

	private EditText mEmailView;
	private EditText mPasswordView;
	private TextInputLayout passwordWrapper, emailWrapper;
	private Button mSignInButton;
	private ImageView logoImageView, emailImageView, passwordImageView;
	private CurvesView curvesView;

	// tv de lien vers oublie mdp
	private TextView forgotTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin);

		// Toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// logo
		logoImageView = (ImageView) findViewById(R.id.logo_imageView);
		// Assigns the logo drawable in code, through mThisActivity as the context.
		logoImageView.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.logo_app));

		// Titre
		curvesView = (CurvesView) findViewById(R.id.blueCurves);
		curvesView.setType(CurvesView.CurvesType.toolbar_blue);
		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(R.string.signIn);

		LinearLayout layout = (LinearLayout) findViewById(R.id.email_login_form);
		// The alpha is on a 0 to 255 scale, so 204 leaves the form background about 80% opaque,
		// letting the background image show through.
		layout.getBackground().setAlpha(204);
		emailImageView = (ImageView) findViewById(R.id.email_imageView);
		passwordImageView = (ImageView) findViewById(R.id.password_imageView);

		// Set up the login form.
		mEmailView = findViewById(R.id.email);
		mPasswordView = findViewById(R.id.password);
		emailWrapper = findViewById(R.id.emailWrapper);
		passwordWrapper = findViewById(R.id.passwordWrapper);

		// sign in
		mSignInButton = findViewById(R.id.sign_in_button);

		// forgot mdp
		forgotTextView = findViewById(R.id.forgotTextView);
		forgotTextView.setText(getString(R.string.passwordForgotten));


		// image de fond
		Display display = mThisActivity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// getSize fills the Point with the display width and height in pixels, and these become
		// the target size for decoding the background image.
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		// charger limage de fond
		ImageView backgroundImageView = (ImageView) mThisActivity.findViewById(R.id.background_imageView);
		// The background is decoded through Utilitaires with the screen dimensions as the
		// requested size, not loaded as a plain drawable.
		Bitmap bmp = Utilitaires.decodeSampledBitmapFromResource(getResources(), R.drawable.background_login, width, height);
		backgroundImageView.setImageBitmap(bmp);

		// cacher clavier
		mThisActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Coloring icons
		emailImageView.getDrawable().mutate();
		emailImageView.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary_dark), PorterDuff.Mode.SRC_ATOP);
		passwordImageView.getDrawable().mutate();
		passwordImageView.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary_dark), PorterDuff.Mode.SRC_ATOP);


		mSignInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// cacher clavier
				InputMethodManager inputManager = (InputMethodManager) mThisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// getCurrentFocus can return null when no view has focus, and calling
				// getWindowToken on it would then throw.
				if (mThisActivity.getCurrentFocus() != null) {
					inputManager.hideSoftInputFromWindow(mThisActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}

				attemptLogin();
			}
		});

		forgotTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showForgotDialog();
			}
		});


	}

	/**
	 * Boite de dialogue qui demande un email pour renvoyer pwd
	 */
	private void showForgotDialog() {
		LayoutInflater inflater = mThisActivity.getLayoutInflater();
		// The throwaway LinearLayout is passed only so the layout parameters resolve; with
		// attachToRoot false the view is not added to it.
		View dialogView = inflater.inflate(R.layout.forgotpassword_dialog, new LinearLayout(mThisActivity), false);
		final EditText mailEditText = (EditText) dialogView.findViewById(R.id.email);
		mailEditText.setFocusable(true);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mThisActivity);
		dialogBuilder.setTitle(R.string.passwordForgotten);
		mailEditText.setSelection(0);
		dialogBuilder.setView(dialogView);
		dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager inputManager = (InputMethodManager) mThisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(mailEditText.getWindowToken(),
						0);
			}
		});

		dialogBuilder.setPositiveButton(R.string.iForgotMyPassword, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// This length check repeats the one done by the TextWatcher, so an empty address
				// never sends a request.
				if (mailEditText.getText().toString().length() > 0) {
					sendPasswordForgotRequest(mailEditText.getText().toString());
				}
				InputMethodManager inputManager = (InputMethodManager) mThisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(mailEditText.getWindowToken(),
						0);

			}
		});

		final AlertDialog aDlg = dialogBuilder.show();
		if (aDlg.getWindow() != null) {
			// The dialog has its own window, so it asks for the keyboard to show here, unlike the
			// activity, which hides it.
			aDlg.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		// getButton only returns the button after show(), so the button is disabled here, after
		// the dialog is on screen. It stays disabled until text is typed.
		aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);


		mailEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				Button okButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
				int valueLength = mailEditText.getText().toString().length();

				// For example, typing one character gives a length of 1 and enables the button,
				// and deleting it gives 0 and disables it again.
				if (valueLength == 0) {
					okButton.setEnabled(false);
				} else {
					okButton.setEnabled(true);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}
		});

		// -2 and -1 are the values of AlertDialog BUTTON_NEGATIVE and BUTTON_POSITIVE, so cancel
		// is colored primary and the confirm button red.
		aDlg.getButton(-2).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
		aDlg.getButton(-1).setTextColor(ContextCompat.getColor(mThisActivity, R.color.redcolor));

	}

	private void sendPasswordForgotRequest(String email) {
		// The first Runnable runs on success and the second on failure. Both call showBusy(false)
		// so the button and progress indicator are restored.
		showBusy(true);
		NetworkingAuthentification.INSTANCE.requestNewPassword(email, new Runnable() {
			@Override
			public void run() {
				showBusy(false);
				showSuccessPopup();

			}
		}, new Runnable() {
			@Override
			public void run() {
				showBusy(false);
				App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
			}
		});

	}

	/**
	 * Repasser progressbar a invisible lorsque l'on rentre a nouveau dans signIn
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Also re-enables the sign-in button, which showBusy(true) left disabled if the user left
		// the screen during a request.
		showBusy(false);
	}

	/**
	 * Processus de connexion du user
	 */
	public void attemptLogin() {

		// Reset errors.
		emailWrapper.setError(null);
		passwordWrapper.setError(null);

		// Store values at the time of the login attempt.
		String email = mEmailView.getText().toString();
		String password = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password, if the user entered one.
		if (TextUtils.isEmpty(password)) {
			// The password is checked before the email. The email block runs second and sets
			// focusView again, so if both fail the focus goes to the email field.
			passwordWrapper.setError(getString(R.string.errorRequiredField));
			focusView = mPasswordView;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(email)) {
			// An empty email gets the required-field message. A non-empty email that fails
			// Utilitaires.isEmailValid gets the invalid-email message instead, so only one of the
			// two is shown.
			emailWrapper.setError(getString(R.string.errorRequiredField));
			focusView = mEmailView;
			cancel = true;
		} else if (!Utilitaires.isEmailValid(email)) {
			emailWrapper.setError(getString(R.string.invalidEmail));
			focusView = mEmailView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			showBusy(true);

			JSONObject userCredentials = new JSONObject();

			try {
				userCredentials.put("grant_type", "password");
				// The username is lower-cased, so an address typed with capital letters is sent in
				// the same form as one typed in lower case.
				userCredentials.put("username", email.toLowerCase());
				userCredentials.put("password", password);
			} catch (JSONException e) {
				showBusy(false);
				App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
			}

			NetworkingAuthentification.INSTANCE.getUserToken(mThisActivity, userCredentials, new Runnable() {
				@Override
				public void run() {
					// The token callback does not open the app yet: the platform data is loaded
					// first, and only its success path calls notifieUser.
					retrievePlatformData(new Runnable() {
						@Override
						public void run() {
							// The indicator is hidden directly, not through showBusy, so the
							// sign-in button stays disabled while notifieUser opens the next
							// screen.
							App.getInstance().getInfoManager().hide();
							notifieUser();
						}
					}, new Runnable() {
						@Override
						public void run() {
							showBusy(false);
							App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
						}
					});
				}
			}, new Runnable() {
				@Override
				public void run() {
					// On a token failure this only restores the form; no error popup is shown
					// here.
					showBusy(false);
				}
			});
		}
	}

	@Override
	public void showBusy(boolean busy) {
		mSignInButton.setEnabled(!busy);
		mSignInButton.setAlpha(busy ? 0.5f : 1.0f);
		if (busy) {
			App.getInstance().getInfoManager().showProgress(mThisActivity);
		} else {
			App.getInstance().getInfoManager().hide();
		}
	}


	/**
	 * Activites a afficher pour les nouveaux users
	 */
	public void notifieUser() {
		// The branches are checked in order. A garden-based app with no gardens goes to garden
		// onboarding first. A pool-based app with no pools, whose user lacks maintenance rights,
		// goes to pool settings. Every other case goes to the main view.
		if (App.getInstance().isConnectedGardenBased() && DataManager.getInstance().getConnectedGardensList().isEmpty()) {
			Intent intent = new Intent(mThisActivity, ConnectedGardenOnboardingActivity.class);
			intent.putExtra("fromInstallation", true);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		} else if (App.getInstance().isConnectedPoolBased() && DataManager.getInstance().getConnectedPoolsList().isEmpty() && !(new User(App.getInstance().getUserJSON())).getHasMaintenanceRights()) {
			Intent intent = new Intent(mThisActivity, PoolSettingsActivity.class);
			intent.putExtra("fromInstallation", true);
			// The extra is a one-element list holding only the pool step, passed as the
			// featureSteps extra for PoolSettingsActivity.
			ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> array = new ArrayList<>();
			array.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
			intent.putExtra("featureSteps", array);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		} else {
			Intent main = App.getMainViewIntent(mThisActivity);
			// NEW_TASK with CLEAR_TASK clears the task before the main view starts, so Back does
			// not lead to the sign-in screen.
			main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(main);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
	}

	/**
	 * Lien vers page d'inscription du client
	 */
	public void onClickNoAccount() {
		Intent activityPersonalIntent = new Intent(mThisActivity, PersonalActivity.class);
		// The same value 3 is used for the requestType extra and for the request code of
		// startActivityForResult.
		activityPersonalIntent.putExtra("requestType", 3);
		startActivityForResult(activityPersonalIntent, 3);
		mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

	}

	private void showSuccessPopup() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mThisActivity);
		// With setCancelable(false) the dialog cannot be dismissed by Back or by touching outside,
		// only by its button. The empty listener still closes it, because AlertDialog buttons
		// dismiss the dialog on their own.
		dialogBuilder.setCancelable(false);
		dialogBuilder.setTitle(R.string.password);
		dialogBuilder.setMessage(R.string.forgottenPasswordRequestSent);
		dialogBuilder.setPositiveButton(R.string.done,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		final AlertDialog aDlg = dialogBuilder.show();
		aDlg.getButton(-1).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
	}
}
