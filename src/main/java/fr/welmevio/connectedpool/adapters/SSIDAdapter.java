/*
 * Renders scanned Wi-Fi hotspots as list rows with the SSID, a security label, a checkmark for the
 * chosen hotspot and a signal icon. Each Hotspot supplies its fields directly: mSSID, mSecurite,
 * mRSSI, and the mbChecked flag that drives the checkmark. The signal strength is reduced to a
 * level from 0 to 3, and the matching wifi_rssi_N drawable is found by name at run time.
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

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.http.Hotspot;

import java.util.ArrayList;
import java.util.Locale;

public class SSIDAdapter extends ArrayAdapter<Hotspot> {

    static class Holder
    {
        ImageView ivWifiLevel;
        TextView tvTitle;
        TextView tvSecurity;
        ImageView ivChecked;
    }

    private Context mContext;
    private int mLayoutResourceId;
    private ArrayList<Hotspot> mHotspots;

    public SSIDAdapter(Context context, int layoutResourceId, ArrayList<Hotspot> hotspots) {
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

            // The tint is applied once per inflated row; mutate keeps the primary color filter
            // from reaching other users of the checkmark drawable.
            holder.ivChecked.setImageResource(R.drawable.checkmark);
            Drawable d = holder.ivChecked.getDrawable();
            d.mutate();
            d.setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);
            holder.ivChecked.setVisibility(View.INVISIBLE);
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        Hotspot hotspot = mHotspots.get(position);
        // Visibility is set both ways because a recycled row may still show the mark of another
        // hotspot.
        if (hotspot.mbChecked)
            holder.ivChecked.setVisibility(View.VISIBLE);
        else
            holder.ivChecked.setVisibility(View.INVISIBLE);

        holder.tvTitle.setText(hotspot.mSSID);
        // mSecurite must not be null because isEmpty is called on it; an empty value is shown as
        // NONE.
        String strSecurite = hotspot.mSecurite;
        if (strSecurite.isEmpty())
            strSecurite = "NONE";
        holder.tvSecurity.setText(strSecurite);

        int mRssi = hotspot.mRSSI;

        //Gestion du niveau 0 à 3
        int level = 0;
        // Weaker signals give lower levels: -70 or more is 3, -80 up to -71 is 2, -85 up to -81 is
        // 1, and below that is 0. Example: -82 gives level 1 and the drawable name "wifi_rssi_1".
        if (mRssi >= -70)
            level = 3;
        else if (mRssi >= -80)
            level = 2;
        else if (mRssi >= -85)
            level = 1;

        //Affichage de la bonne image selon le niveau
        String drname = String.format(Locale.FRANCE,"wifi_rssi_%d", level);

        // getIdentifier returns 0 when no drawable has this name, so each of wifi_rssi_0 to
        // wifi_rssi_3 must exist.
        int resid = mContext.getResources().getIdentifier(drname, "drawable", mContext.getPackageName());
        holder.ivWifiLevel.setBackgroundResource(resid);

        return row;
    }
}
