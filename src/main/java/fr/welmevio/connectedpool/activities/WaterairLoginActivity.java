/*
 * Serves as the login entry screen. On creation it clears the current device, pool and product
 * lists held by the shared data singletons. It shows the logo and a background decoded for the
 * screen size, and builds an MSAL multiple-account client from a raw config resource in the
 * background. One button opens SignInActivity. The other starts an interactive token request whose
 * success path sends the token to the backend, loads platform data, then routes the user through
 * notifieUser. Back moves the whole task to the background.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.microsoft.identity.client.AcquireTokenParameters;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.Prompt;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.networking.NetworkingAuthentification;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WaterairLoginActivity extends BaseActivity  {

    private Button mSignInButton;
    private Button mSignUpButton;
    private CurvesView blackCurves;
    private CurvesView curvesView;
    private ImageView logoImageView;
    private ImageView backgroundImageView;
    /**
     * Set only in the creation callback in onCreate; it stays null until that callback runs, and
     * for good if creation fails, which the sign-up click checks.
     */
    private IMultipleAccountPublicClientApplication b2cApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset Device, deviceToReplace CP, App
        device = null;
        deviceToReplace = null;
        connectedPool = null;
        App.getInstance().setCurrentConnectedPool(null);
        // Remove Devices / Products
        for (Product current : (ArrayList<Product>)DataManager.getInstance().getDevicesList().clone())
        {
            // The loop walks a shallow clone of the devices list, so the iteration stays intact
            // even if dropProduct or dropCurrent change the original list.
            DataManager.getInstance().dropProduct(current);
            DataManager.getInstance().dropCurrent(current);
        }
        // After the per-product drops, every remaining list is emptied in one call.
        DataManager.getInstance().clearAllLists();

        setContentView(R.layout.activity_login_waterair);

        setSupportActionBar(null);

        curvesView = (CurvesView) findViewById(R.id.curvesView);
        curvesView.setType(CurvesView.CurvesType.toolbar_white);

        logoImageView = (ImageView) findViewById(R.id.logo);
        backgroundImageView = (ImageView) findViewById(R.id.background);

        Drawable logoDrawable = ContextCompat.getDrawable(mThisActivity, R.drawable.logo_app);
        logoImageView.setImageDrawable(logoDrawable);

        // The display's pixel size is read so the background bitmap is decoded with the screen
        // width and height as its target.
        Display display = mThisActivity.getWindowManager(). getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        Bitmap bitmap = Utilitaires.decodeSampledBitmapFromResource(getResources(), R.drawable.login_background, width, height);
        backgroundImageView.setImageBitmap(bitmap);

        mSignInButton = (Button) findViewById(R.id.sign_in_button);
        mSignUpButton = (Button) findViewById(R.id.sign_up_button);
        mSignUpButton.setText(getString(R.string.signIn));

        // Creation is asynchronous: until onCreated fires b2cApp is null, and on error it stays
        // null with only a log entry, so the sign-up button then does nothing.
        PublicClientApplication.createMultipleAccountPublicClientApplication(App.getInstance(),
                R.raw.auth_config_b2c,
                new IPublicClientApplication.IMultipleAccountApplicationCreatedListener() {
                    @Override
                    public void onCreated(IMultipleAccountPublicClientApplication application) {
                        b2cApp = application;
                    }
                    @Override
                    public void onError(MsalException exception) {
                        Log.e("error no app", exception.toString());
                    }
                });



        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mThisActivity, SignInActivity.class);
                startActivity(intent);
                mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });

        // Starts an interactive token request from this activity with an account-selection prompt;
        // the outcome arrives in the callback built by getAuthInteractiveCallback.
        mSignUpButton.setOnClickListener(view -> {
            List<String> scopes = new ArrayList<>();
            scopes.add("YOUR_B2C_APP_ID");
            App.getInstance();

            AcquireTokenParameters tokenParameters = new AcquireTokenParameters.Builder()
                    .startAuthorizationFromActivity(mThisActivity)
                    .fromAuthority("https://sso.example/examplepoolb2c.onmicrosoft.com/B2C_1A_SIGNUP_SIGNIN_INTER")
                    .withScopes(scopes)
                    .withPrompt(Prompt.SELECT_ACCOUNT)
                    .withCallback(getAuthInteractiveCallback())
                    .build();
            // Skips the request when the client has not been created yet.
            if (b2cApp != null) {
                b2cApp.acquireToken(tokenParameters);
            }
        });

        blackCurves = (CurvesView) findViewById(R.id.black_curves);
        blackCurves.setType(CurvesView.CurvesType.login_bottom_black);
    }

    /**
     * Builds the interactive sign-in callback. On success three stages run in order: the token is
     * posted to the backend, platform data is fetched, and notifieUser picks the next screen. A
     * failure at either network stage calls showBusy(false), and a failed data fetch also shows a
     * connection-error popup. MSAL errors and cancellation are only logged.
     */
    private AuthenticationCallback getAuthInteractiveCallback() {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {

                 String idToken = authenticationResult.getAccessToken();

                JSONObject object = new JSONObject();
                try {
                    object.put("idToken", idToken);
                } catch (JSONException e) {
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                }
                // The last runnable runs when sending the token fails; the first chains into
                // retrievePlatformData with its own success and error runnables.
                NetworkingAuthentification.INSTANCE.sendtokenFromAzureADB2CIdToken(mThisActivity,
                        object,
                        () -> retrievePlatformData(    // if send token
                                () -> {                // OnSuccess runnable
                                    App.getInstance().getInfoManager().hide();
                                    notifieUser();
                                },
                                () -> {                // On Error
                                    showBusy(false);
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                }
                        ),() -> showBusy(false) // if error
                );
                Log.e("ici success", "authentication ok");
            }
            @Override
            public void onError(MsalException exception) {
                Log.e("ici error", exception.toString());
                Log.e("ici error code", exception.getErrorCode());
                Log.e("ici error message", exception.getMessage());
            }
            @Override
            public void onCancel() {
                Log.e("ici cancel", "canceled");
            }
        };
    }

    /**
     * Picks the screen after login, with checks in order. A garden-based app with no gardens goes
     * to garden onboarding. Otherwise, a pool-based app with no pools and a user without
     * maintenance rights goes to pool settings. Every other case goes to the main view. Both
     * onboarding paths pass fromInstallation=true.
     */
    public void notifieUser()
    {
        if (App.getInstance().isConnectedGardenBased() && DataManager.getInstance().getConnectedGardensList().isEmpty())//if no gardens, tell user to create one
        {
            Intent intent = new Intent(mThisActivity, ConnectedGardenOnboardingActivity.class);
            intent.putExtra("fromInstallation", true);
            startActivity(intent);
            this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
        else if (App.getInstance().isConnectedPoolBased() && DataManager.getInstance().getConnectedPoolsList().isEmpty() && !new User(App.getInstance().getUserJSON()).getHasMaintenanceRights())//if no pools, tell user to create one
        {
            Intent intent = new Intent(mThisActivity, PoolSettingsActivity.class);
            intent.putExtra("fromInstallation", true);
            // The feature-step list sent to pool settings holds only the pool step.
            ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps = new ArrayList<>();
            featureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
        else
        {
            Intent intent = App.getMainViewIntent(mThisActivity);
            // NEW_TASK with CLEAR_TASK removes this login screen and everything below it from the
            // back stack, so back from the main view does not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    public void onClickNoAccount()
    {
        Intent intent = new Intent(mThisActivity, PersonalActivity.class);
        intent.putExtra("requestType", 3);
        // The request type extra and the result request code are both 3.
        startActivityForResult(intent, 3);
        mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public void onBackPressed() {
        // Backgrounds the whole task instead of finishing this activity, so back on the login
        // screen neither closes it nor returns to an earlier screen.
        moveTaskToBack(true);
    }


}
