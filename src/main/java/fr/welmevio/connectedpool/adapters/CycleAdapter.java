/*
 * Lists cycle names from a string list, one row per entry, and draws the row at the current index
 * in install_color and every other row in blackcolor. The count and the texts come from mCycles,
 * not from ArrayAdapter's own storage. setCurrentCycle only stores the index, so the highlight
 * moves only when the rows are bound again.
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

import java.util.ArrayList;

public class CycleAdapter extends ArrayAdapter<String[]> {

	private Context mContext = null;
	private int mLayoutResourceId;
	private int mCurrent;
	private ArrayList<String> mCycles;

	public CycleAdapter(Context context, int layoutResourceId, ArrayList<String> cycles) {
		super(context, layoutResourceId);
		
		mContext  = context;
		mLayoutResourceId = layoutResourceId;
		mCurrent = 0;
		mCycles = cycles;
	}

	public void setCurrentCycle(int current) {
		mCurrent = current;
	}

	@Override
	public int getCount() {
	    return mCycles.size();
	}
	 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		Holder holder = null;

		if(row == null)
		{
			// The cast requires the context to be an Activity.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);
			
			holder = new Holder();
			// The row layout must contain a view with android.R.id.text1.
			holder.cycleTextView = (TextView)row.findViewById(android.R.id.text1);

			row.setTag(holder);
			
		}
		else
		{
			holder = (Holder)row.getTag();
		}

		holder.cycleTextView.setText(mCycles.get(position));
		// The color is set on every bind, not only when a row is inflated. A recycled row would
		// otherwise keep the previous row's highlight.
		if (position == mCurrent)
			holder.cycleTextView.setTextColor(ContextCompat.getColor(mContext, R.color.install_color));
		else
			holder.cycleTextView.setTextColor(ContextCompat.getColor(mContext, R.color.blackcolor));
		return row;
	}
	
	static class Holder
	{
		TextView cycleTextView;
	}

}
