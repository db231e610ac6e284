package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

/** Shared set-up of the device screens' tests: a known device, a laid-out screen, a row tap. */
final class DeviceScreens {

    private DeviceScreens() {
    }

    /** A device of the given manufacturer type, known to the app as after a scan or a sign-in. */
    static Product device(int type, String serialNumber, String name) {
        Product product = DataManager.getInstance().createProductWithManufacturerType(type);
        product.manufacturerData.setSN(serialNumber);
        product.manufacturerData.setBleAddress("C0:FF:EE:00:" + serialNumber.substring(serialNumber.length() - 4, serialNumber.length() - 2) + ":" + serialNumber.substring(serialNumber.length() - 2));
        product.generalData.setName(name);
        DataManager.getInstance().addProductToDevicesList(product);
        return product;
    }

    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    /** The view showing exactly this text, or null. */
    static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** From the main screen: the Settings tab, then My equipment; returns the equipment list. */
    static Activity myEquipment(Activity main) throws InterruptedException {
        main.findViewById(R.id.item_settings).performClick();
        StartApp.follow(main, 500);
        tap(main, main.getString(R.string.myEquipment));
        return StartApp.follow(main, 1000);
    }

    /** Taps the row showing this text: the nearest view, from the text up, that listens to taps. */
    static void tap(Activity activity, String text) {
        layout(activity);
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName());
        }
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }
}
