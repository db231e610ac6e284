/*
 * Shows program names in the shared custom_listitem layout and marks at most one row, the selected
 * index, with a checkmark tinted in the primary color. The layout's product image is hidden and
 * its alert image view holds the checkmark. The selection is a plain index, with -1 meaning none.
 * setSelectedItem only stores it, so the caller must refresh the list for the mark to move.
 */
package fr.welmevio.connectedpool.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;

import java.util.ArrayList;

public class ProgramNGListAdapter extends ArrayAdapter<String> {

    static class Holder
    {
        ImageView ivProduct;
        TextView tvTitle;
        ImageView ivAlert;
    }

    private Context mContext;
    private ArrayList<String> mProgramNames;
    private int mSelectedItem;

    public ProgramNGListAdapter(Context context, int layoutResourceId, ArrayList<String> data) {
        super(context, layoutResourceId, data);
        mContext = context;
        mProgramNames = data;
        // -1 matches no position, so no row starts out marked.
        mSelectedItem = -1;
    }

    public void setSelectedItem(int selectedItem) {
        mSelectedItem = selectedItem;
    }

    @Override
    public int getCount() {
        return mProgramNames.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            holder = new Holder();
            // Rows are always inflated from custom_listitem.
            row = inflater.inflate(R.layout.custom_listitem, parent, false);
            holder.ivProduct = row.findViewById(R.id.productImageView);
            holder.ivAlert = row.findViewById(R.id.alertImageView);
            holder.tvTitle = row.findViewById(R.id.titleTextView);
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        holder.ivProduct.setVisibility(View.GONE);

        // Image and tint are set again on every bind; mutate keeps the tint from reaching other
        // uses of the checkmark drawable.
        holder.ivAlert.setImageResource(R.drawable.checkmark);
        holder.ivAlert.getDrawable().mutate();
        holder.ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);

        // Both branches set visibility because a recycled row may still carry the mark from its
        // earlier position.
        if (position == mSelectedItem) {
            holder.ivAlert.setVisibility(View.VISIBLE);
        } else {
            holder.ivAlert.setVisibility(View.INVISIBLE);
        }

        holder.tvTitle.setText(mProgramNames.get(position));

        return row;
    }
}
