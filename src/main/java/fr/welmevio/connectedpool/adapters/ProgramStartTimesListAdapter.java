/*
 * Lists irrigation start times, each held as an int count of minutes that is shown as hours and
 * minutes. Each row shows a "depart" label with its 1-based rank and the time, in 24-hour or
 * 12-hour form as the device setting asks, or a placeholder for a negative entry. getCount shows
 * every set entry plus the first empty one, capped at IrrigationData.getMaximumStartTimes().
 */
package fr.welmevio.connectedpool.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;

import java.util.Locale;

public class ProgramStartTimesListAdapter extends ArrayAdapter<int[]> {

    static class Holder
    {
        TextView rankTextView;
        TextView timeTextView;
    }

    private Context mContext;
    private int mLayoutResourceId;
    private int[] mTimes;

    public ProgramStartTimesListAdapter(Context context, int layoutResourceId, int[] times) {
        // The array is not given to the superclass; getCount and getView read mTimes directly.
        super(context, layoutResourceId);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mTimes = times;
    }

    /**
     * Only swaps the array, so the list must be notified to redraw.
     */
    public void setTimes(int[] times) {
        mTimes = times;
    }

    @Override
    public int getCount() {
        int count;
        // Example: {360, 720, -1, -1} with a maximum of 4 returns 3 at the first -1, two set times
        // plus one empty slot to fill. With no -1 before the cap, the cap is returned.
        for (count = 0; count < mTimes.length; count++) {
            if (count >= IrrigationData.getMaximumStartTimes())
                break;
            if (mTimes[count] == -1)
                return count + 1;
        }

        return IrrigationData.getMaximumStartTimes();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        View row = convertView;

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
        holder.rankTextView.setText(String.format(Locale.FRANCE,"%s %d", mContext.getString(R.string.depart), position+1));

        // Negative entries, such as the -1 empty marker, show a placeholder instead of a time.
        if (time < 0) {
            holder.timeTextView.setText("-- : --");
        } else {
            int minutes = time % 60;
            int hours = time / 60;

            if (DateFormat.is24HourFormat(App.getInstance()))
                holder.timeTextView.setText(String.format(Locale.FRANCE,"%02d:%02d", hours, minutes));
            else {
                // In 12-hour form, hour 0 becomes 12 AM, hour 12 stays 12 PM, and later hours lose
                // 12. Example: 780 gives 13:00 and is shown as "01:00 PM".
                if (hours < 12)
                    holder.timeTextView.setText(String.format(Locale.FRANCE,"%02d:%02d AM", hours == 0 ? 12 : hours, minutes));
                else
                    holder.timeTextView.setText(String.format(Locale.FRANCE,"%02d:%02d PM", hours > 12 ? hours - 12 : hours, minutes));
            }
        }

        return row;
    }
}
