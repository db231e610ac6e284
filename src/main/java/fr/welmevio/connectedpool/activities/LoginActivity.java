/*
 * Entry screen shown when signed out. On creation it clears the selected device, pool, garden,
 * user and cached data, so nothing from an earlier session remains. It then builds the sign-in
 * screen. Sign-in opens SignInActivity. The sign-up link opens PersonalActivity with request type
 * 3. Back sends the task to the background instead of leaving this screen.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;

public class LoginActivity extends BaseActivity {

    private CurvesView curvesView;
    private ImageView logoImageView;
    private ImageView backgroundImageView;

    private Button mSignInButton;
    private Button mDiscoverButton;
    private TextView bottomTextView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These are cleared before any view is built, so code that reads them after sign-out sees
        // no device or user.
        device = null;
        deviceToReplace = null;
        connectedPool = null;
        connectedGarden = null;
        App.getInstance().setCurrentConnectedPool(null);
        App.getInstance().setCurrentGarden(null);
        App.getInstance().setCurrentUserId(null);
        DataManager.getInstance().clearDatas();

        setContentView(R.layout.activity_login);
        setSupportActionBar(null);
        
        curvesView = (CurvesView) findViewById(R.id.curvesView);
        curvesView.setType(CurvesView.CurvesType.toolbar_white);

        logoImageView = (ImageView) findViewById(R.id.logo);
        backgroundImageView = (ImageView) findViewById(R.id.background);

        logoImageView.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.logo_app));

        // Get screen sizes to calculate sample size to reduce memory use of background picture
        Display display = mThisActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        Bitmap backgroundImage = Utilitaires.decodeSampledBitmapFromResource(getResources(),
                R.drawable.background_login, width, height);
        backgroundImageView.setImageBitmap(backgroundImage);

        mSignInButton = findViewById(R.id.sign_in_button);
        mDiscoverButton = findViewById(R.id.discover_button);

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mThisActivity, SignInActivity.class);
                startActivity(intent);
                mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });
        mDiscoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The discover button gets an empty handler and is then hidden, so it has no effect.
        mDiscoverButton.setVisibility(View.GONE);

        bottomTextView = (TextView) findViewById(R.id.bottomTextView);
        // The prompt and the bold "sign up" word are joined into one HTML string, so the whole
        // line is one tap target that leads to onClickNoAccount.
        bottomTextView.setText(Html.fromHtml(getString(R.string.notamemberyet) + " <b>" + getString(R.string.signUp) +"</b>"));
        bottomTextView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickNoAccount();
                    }
                }
        );
    }

    public void onClickNoAccount() {
        Intent intent = new Intent(mThisActivity, PersonalActivity.class);
        // The same value 3 is used as the "requestType" extra and as the request code for the
        // result.
        intent.putExtra("requestType", 3);
        startActivityForResult(intent, 3);
        mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public void onBackPressed() {
        // moveTaskToBack(true) puts the whole task in the background instead of finishing this
        // activity, so the app goes to the background rather than returning to a screen from
        // before sign-out.
        moveTaskToBack(true);
    }
}
