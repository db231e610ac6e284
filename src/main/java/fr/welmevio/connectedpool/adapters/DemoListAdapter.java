/*
 * Shows one fixed row with the demo-mode label in the primary color, using a product-row layout
 * with its info text and its product and alert images hidden. getCount is fixed at 1 and the row
 * content ignores position, so the adapter holds no data.
 */
package fr.welmevio.connectedpool.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;

public class DemoListAdapter extends ArrayAdapter<int[]> {

	protected Context mContext = null;
	protected int mLayoutResourceId;

	public DemoListAdapter(Context context, int layoutResourceId) {
		super(context, layoutResourceId);
		
		mContext  = context;
		mLayoutResourceId = layoutResourceId;
    }

	@Override
	public int getCount() {
	    return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		Holder holder;

		if(row == null) {
			// The cast requires the context to be an Activity.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);
			holder = new Holder();

			holder.titleTextView = row.findViewById(R.id.titleTextView);
			// These views are hidden only when the row is inflated. A recycled row keeps them
			// hidden because nothing here makes them visible again.
			row.findViewById(R.id.infoTextView).setVisibility(View.GONE);
			row.findViewById(R.id.productImageView).setVisibility(View.GONE);
			row.findViewById(R.id.alertImageView).setVisibility(View.GONE);

			row.setTag(holder);
		}
		else {
			holder = (Holder)row.getTag();
		}

		holder.titleTextView.setText(mContext.getString(R.string.demoMode));
		holder.titleTextView.setTextColor(ContextCompat.getColor(mContext,R.color.primary));
		return row;
	}

	class Holder {
		TextView titleTextView;
	}
}
