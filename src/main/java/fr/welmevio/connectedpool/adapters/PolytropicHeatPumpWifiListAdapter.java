/*
 * Renders Wi-Fi access points from the Espressif provisioning library as list rows with the SSID,
 * a security label and a signal icon. The label comes from getWifiSecurity, which turns the access
 * point's numeric security code into text. The signal strength is reduced to a level from 0 to 3,
 * and the drawable for that level is found by name at run time. The checkmark icon is tinted once
 * for each inflated row and then stays invisible.
 */
package fr.welmevio.connectedpool.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.espressif.provisioning.WiFiAccessPoint;

import fr.welmevio.connectedpool.R;

import java.util.ArrayList;
import java.util.Locale;

public class PolytropicHeatPumpWifiListAdapter extends ArrayAdapter<WiFiAccessPoint> {

    static class Holder
    {
        ImageView ivWifiLevel;
        TextView tvTitle;
        TextView tvSecurity;
        ImageView ivChecked;
    }

    private Context mContext;
    private int mLayoutResourceId;
    private ArrayList<WiFiAccessPoint> mHotspots;

    public PolytropicHeatPumpWifiListAdapter(Context context, int layoutResourceId, ArrayList<WiFiAccessPoint> hotspots) {
        super(context, layoutResourceId, hotspots);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mHotspots = hotspots;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new Holder();
            holder.ivChecked = row.findViewById(R.id.checkuncheck);
            holder.tvTitle = row.findViewById(R.id.titleTextView);
            holder.tvSecurity = row.findViewById(R.id.securityTextView);
            holder.ivWifiLevel = row.findViewById(R.id.wifilevelImageView);

            // The drawable is mutated before tinting so the color filter does not spread to other
            // users of the same checkmark resource.
            holder.ivChecked.setImageResource(R.drawable.checkmark);
            Drawable d = holder.ivChecked.getDrawable();
            d.mutate();
            d.setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);
            holder.ivChecked.setVisibility(View.INVISIBLE);
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        WiFiAccessPoint hotspot = mHotspots.get(position);

        holder.tvTitle.setText(hotspot.getWifiName());
        String strSecurite = getWifiSecurity(hotspot);
        // An empty label is shown as NONE.
        if (strSecurite.isEmpty())
            strSecurite = "NONE";
        holder.tvSecurity.setText(strSecurite);

        int mRssi = hotspot.getRssi();

        //Gestion du niveau 0 à 3
        int level = 0;
        // Stronger signals give higher levels: -70 or more is 3, -80 up to -71 is 2, -85 up to -81
        // is 1, and anything below is 0. Example: -75 gives level 2 and the drawable name
        // "wifi_rssi_2".
        if (mRssi >= -70)
            level = 3;
        else if (mRssi >= -80)
            level = 2;
        else if (mRssi >= -85)
            level = 1;

        //Affichage de la bonne image selon le niveau
        String drname = String.format(Locale.FRANCE,"wifi_rssi_%d", level);

        // getIdentifier returns 0 when no drawable has this name, so wifi_rssi_0 to wifi_rssi_3
        // must all exist.
        int resid = mContext.getResources().getIdentifier(drname, "drawable", mContext.getPackageName());
        holder.ivWifiLevel.setBackgroundResource(resid);

        return row;
    }

    /**
     * Maps the code to a label: 0 NONE, 1 WEP, 2 WPA, 3 and 5 WPA2, 4 WPA-WPA2, 6 WPA3, 7
     * WPA2-WPA3, and any other value "ALL".
     */
    public String getWifiSecurity(WiFiAccessPoint ap) {

        if(ap.getSecurity() ==  0) return "NONE";
        if(ap.getSecurity() ==  1) return "WEP";
        if(ap.getSecurity() ==  2) return "WPA";
        if((ap.getSecurity() ==  3) || (ap.getSecurity() ==  5)) return "WPA2";
        if(ap.getSecurity() ==  4) return "WPA-WPA2";
        if(ap.getSecurity() ==  6) return "WPA3";
        if(ap.getSecurity() ==  7) return "WPA2-WPA3";
        return "ALL";
    }
}
