/*
 * Fills list rows from an array of RelaySlot, one row per slot, showing the slot's start time, end
 * time and days text. A slot whose start equals 1440 minutes shows dashes and hides the days text.
 * getView reuses recycled rows through a Holder kept in the row tag. It asks the slot for both
 * times through one-element arrays, then formats them in 24-hour or AM/PM form according to the
 * device setting.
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
import fr.welmevio.connectedpool.data_model.models.RelaySlot;

import java.util.Locale;

public class WireListAdapter extends ArrayAdapter<RelaySlot> {
    private Context         mContext;
    private int             mLayoutResourceId;
    /**
     * Kept as its own reference so getCount and getView index the same array that was handed to
     * the superclass.
     */
    private RelaySlot[]     mSlotTbl;

    public WireListAdapter(Context context, int layoutResourceId, RelaySlot[] data) {
        super(context, layoutResourceId, data);

        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mSlotTbl = data;
    }

    @Override
    public int getCount() {
        // The count comes straight from the array, so the array must not be null and positions run
        // from 0 to length-1.
        return mSlotTbl.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View            row = convertView;
        Holder          holder;
        // One-element arrays act as output parameters that getTime fills with minutes since
        // midnight.
        int[]           fromTime = new int[]{0};
        int[]           uptoTime = new int[]{0};
        int             i;

        if (row == null) {
            // The context is cast to Activity, so building the adapter with any other Context
            // makes this cast throw ClassCastException.
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new Holder();
            holder.tvFromTime = (TextView) row.findViewById(R.id.fromTimeTextView);
            holder.tvUptoTime = (TextView) row.findViewById(R.id.uptoTimeTextView);
            holder.tvRunningDays = (TextView) row.findViewById(R.id.daysTextView);

            // Storing the holder in the tag lets recycled rows skip the three findViewById
            // lookups.
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        mSlotTbl[position].getTime(fromTime, uptoTime);
        // 1440 minutes : créneau non défini
        if (fromTime[0] == 1440) {
            holder.tvFromTime.setText("-- : --");
            holder.tvUptoTime.setText("-- : --");
            for (i = 0; i < 7; i++) {
                // INVISIBLE keeps the text's layout space, so undefined rows keep the same height
                // as defined ones.
                holder.tvRunningDays.setVisibility(View.INVISIBLE);
            }
        } else {
            if (DateFormat.is24HourFormat(mContext)) {
                // Minutes split into hours and minutes, for example 750 gives 12:30.
                holder.tvFromTime.setText(String.format(Locale.FRANCE, "%02d:%02d", fromTime[0] / 60, fromTime[0] % 60));
                holder.tvUptoTime.setText(String.format(Locale.FRANCE, "%02d:%02d", uptoTime[0] / 60, uptoTime[0] % 60));
            } else {
                String am_pm;
                int hours;

                // Worked cases: 0 gives hour 0, which is AM and becomes 12:00 AM. 750 gives hour
                // 12, which becomes 0 PM and then 12:30 PM. 1395 gives 11:15 PM.
                hours = fromTime[0] / 60;
                if (hours >= 12) {
                    hours -= 12;
                    am_pm = "PM";
                } else {
                    am_pm = "AM";
                }
                if (hours == 0) hours = 12;
                holder.tvFromTime.setText(String.format(Locale.FRANCE, "%02d:%02d %s", hours, fromTime[0] % 60, am_pm));

                hours = uptoTime[0] / 60;
                if (hours >= 12) {
                    hours -= 12;
                    am_pm = "PM";
                } else {
                    am_pm = "AM";
                }
                if (hours == 0) hours = 12;
                holder.tvUptoTime.setText(String.format(Locale.FRANCE, "%02d:%02d %s", hours, uptoTime[0] % 60, am_pm));
            }
            // A recycled row may have been hidden by an undefined slot, so visibility must be
            // restored here.
            holder.tvRunningDays.setVisibility(View.VISIBLE);
            // SPANNABLE lets the days text carry spans after it is set.
            holder.tvRunningDays.setText(mSlotTbl[position].getDaysStringRepresentation(), TextView.BufferType.SPANNABLE);
        }

        return row;
    }

    /**
     * Static, so each holder carries no reference to the adapter. It only caches the three text
     * views of one row.
     */
    static class Holder {
        TextView tvFromTime;
        TextView tvUptoTime;
        TextView tvRunningDays;
    }
}
