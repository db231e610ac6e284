package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.os.Bundle;

import fr.welmevio.connectedpool.data_model.App;

/**
 * The launcher: a user whose session the app holds (a token and the stored user) goes to the main
 * view, anyone else to the entry screen.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;
        if (!App.getInstance().getUserToken().isEmpty() && App.getInstance().getUserJSON().length() > 0) {
            intent = App.getMainViewIntent(mThisActivity);
        } else {
            intent = new Intent(mThisActivity, LoginActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
