/*
 * Lists one duration per product output, pairing each output's name with a time from an int array
 * of seconds. The row count comes from the product's getNbOut(), and each position indexes both
 * mTimes and product.outputs, so both must hold at least that many entries. setTimes only replaces
 * the array reference and triggers no redraw.
 */
package fr.welmevio.connectedpool.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Locale;

public class DureesListAdapter extends ArrayAdapter<int[]> {

    private Product mProduct;
    private Context mContext;
    private int mLayoutResourceId;
    /**
     * Durations in seconds, indexed by output position. A value of 0 is shown as the placeholder.
     */
    private int[] mTimes;

    public DureesListAdapter(Context context, int layoutResourceId, Product product, int[] times) {
        super(context, layoutResourceId);

        mContext = context;
        mLayoutResourceId = layoutResourceId;

        mTimes = times;
        mProduct = product;
    }

    public void setTimes(int[] Times) {
        mTimes = Times;
    }

    @Override
    public int getCount() {
        return mProduct.manufacturerData.getNbOut();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Holder holder;

        if (row == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new Holder();
            holder.rankTextView = row.findViewById(R.id.rankTextView);
            holder.timeTextView = row.findViewById(R.id.timeTextView);

            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        int time = mTimes[position];

        String whichStation = mProduct.outputs.get(position).getName();
        // An output with a null or empty name falls back to the station string followed by a
        // 1-based number. For example, position 2 shows "<station> 3".
        if (whichStation == null || whichStation.equals("")) {
            whichStation = getContext().getString(R.string.station) + " " + Integer.toString(position + 1);
        }

        holder.rankTextView.setText(String.format("%s", whichStation));
        if (time == 0)
            holder.timeTextView.setText("-- : --");
        else {
            // Hours and minutes are taken from seconds, and any leftover seconds are dropped. For
            // example, 5430 gives h = 1 and m = 1830 / 60 = 30, shown as "01:30".
            int h = time / 3600;
            int m = (time % 3600) / 60;
            holder.timeTextView.setText(String.format(Locale.FRANCE, "%02d:%02d", h, m));
        }
        return row;
    }

    static class Holder {
        TextView rankTextView;
        TextView timeTextView;
    }
}
