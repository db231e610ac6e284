/*
 * Shows seven weekday rows, starting from the locale's first day of the week, each with a checkbox
 * that reflects a boolean array indexed from Monday 0 to Sunday 6. Each position is mapped twice:
 * once to the array index for the check state, and once to a Calendar day for the localized full
 * day name.
 */
package fr.welmevio.connectedpool.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.Utilitaires;

import java.util.Calendar;

public class WeekListAdapter extends ArrayAdapter<int[]> {

    static class Holder
    {
        CheckBox dayCheckBox;
        TextView tvTitle;
    }

    private Context mContext;
    private int mLayoutResourceId;
    /**
     * Must hold at least 7 entries, Monday first.
     */
    private boolean[] mSelectedDays;

    public WeekListAdapter(Context context, int layoutResourceId, boolean[] selectedDays) {
        super(context, layoutResourceId);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mSelectedDays = selectedDays;
    }

    @Override
    public int getCount() {
        return 7;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

            holder = new Holder();
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder.dayCheckBox = row.findViewById(R.id.daySwitch);
            holder.tvTitle = row.findViewById(R.id.titleTextView);

            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        Calendar calendar = Calendar.getInstance();
        // Selected days are indexed from Monday (0) to Sunday (6)
        int index = (position + calendar.getFirstDayOfWeek() - 2) % 7;
        // Java's % keeps the sign of the left operand. Example: with Sunday first (1), position 0
        // gives (0+1-2)%7 = -1, which wraps to 6, Sunday. With Monday first (2), it gives 0,
        // Monday.
        if (index < 0)
            index += 7;
        // Set in both cases because a recycled row keeps its old checkbox state.
        if (mSelectedDays[index])
            holder.dayCheckBox.setChecked(true);
        else
            holder.dayCheckBox.setChecked(false);

        // Calendar numbers the days from Sunday 1 to Saturday 7. With Monday first, position 0
        // gives 2, Monday, and position 6 gives 8 % 7 = 1, Sunday.
        int day = (position + calendar.getFirstDayOfWeek()) % 7;
        calendar.set(Calendar.DAY_OF_WEEK, day);
        // "cccc" gives the stand-alone full weekday name in the default locale.
        holder.tvTitle.setText(Utilitaires.getSentenceCasedText(DateFormat.format("cccc", calendar.getTime()).toString() ));

        return row;
    }
}
