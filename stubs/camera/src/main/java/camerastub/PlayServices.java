// Stands in for the Play services app as the QR screen asks for it: a Robolectric shadow of
// GoogleApiAvailability.isGooglePlayServicesAvailable. Asked with the application's context, as the QR
// screen asks before it starts the camera, Play services is there and up to date, as the barcode
// module its stand-in (CodeReader) plays needs. Asked for a screen itself, as the main screen asks
// before it fetches a push token from Firebase (which has no stand-in and no options here), it answers
// missing, as Robolectric's Android does without this shadow. Taken with BackCamera, CodeReader and
// PreviewSurface.
package camerastub;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class PlayServices {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return context == context.getApplicationContext() ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
