/*
 * Binds each lighting line of a Product to a list row showing its number, name, remaining time and
 * an off/on/auto radio group, and turns user changes of that group into messages for a parent
 * Handler. The row count comes from lightingData.mLines, while time left and state come from
 * lightingStatusData queried with the same position index. When the checked radio differs from the
 * stored state, a MSG_UPDATE_TRANSMIT_BUTTON message carrying the line index and new state is
 * sent. The listener leaves lightingStatusData unchanged, so the shown state only follows the
 * stored one after the status data and list are refreshed elsewhere.
 */
package fr.welmevio.connectedpool.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Locale;

public class LightListAdapter extends ArrayAdapter<RelayLine> {

    /**
     * Value put in Message.what for a state change request; the receiving Handler reads the keys
     * "numWire" and "state" from the message's Bundle.
     */
    public static final int MSG_UPDATE_TRANSMIT_BUTTON = 0x0301;

    /**
     * Caches a row's child views so that a recycled row skips the findViewById lookups.
     */
    static class Holder {
        TextView tvNum;
        TextView etNom;
        TextView tvDuree;
        RadioGroup rgOffOnAuto;
        Button btProgram;
    }

    private Context mContext;
    private int mLayoutResourceId;
    private Product mPrdTrt;
    private Handler mParentHandler;

    public LightListAdapter(Context context, int layoutResourceId, Product prdTrt, Handler parentHandler) {
        // The lines array is also given to ArrayAdapter, but getCount below reads its length from
        // the product on each call.
        super(context, layoutResourceId, prdTrt.lightingData.mLines);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mPrdTrt = prdTrt;
        mParentHandler = parentHandler;
    }

    @Override
    public int getCount() {
        return mPrdTrt.lightingData.mLines.length;
    }

    @Override
    public View getView(final int numWire, View convertView, ViewGroup parent) {
        Holder holder;
        View row = convertView;

        int textColor = ContextCompat.getColor(mContext, R.color.blackcolor);

        // A null convertView means there is no row to recycle; the new row gets a Holder as its
        // tag, which the else branch reads back later.
        if(row == null) {
            LayoutInflater inflater=((Activity)mContext).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new Holder();
            holder.tvNum = row.findViewById(R.id.numLigneTextView);
            holder.etNom = row.findViewById(R.id.nomLigneTextView);
            holder.tvDuree = row.findViewById(R.id.dureeLigneTextView);
            holder.rgOffOnAuto = row.findViewById(R.id.offOnAutoRadioGroup);
            holder.btProgram = row.findViewById(R.id.programButton);
            holder.btProgram.setTag(holder.rgOffOnAuto.getId());

            row.setTag(holder);

        } else {
            holder = (Holder)row.getTag();
        }

        holder.tvNum.setTextColor(textColor);
        holder.etNom.setTextColor(textColor);
        holder.tvDuree.setTextColor(textColor);

        RadioButton off = row.findViewById(R.id.offRadioButton);
        off.setTextColor(textColor);
        RadioButton on = row.findViewById(R.id.onRadioButton);
        on.setTextColor(textColor);
        RadioButton auto = row.findViewById(R.id.autoRadioButton);
        auto.setTextColor(textColor);

        holder.btProgram.setTextColor(textColor);

        // The tag is reset on every bind so that a recycled row reports its current line index,
        // not the one it was first built for.
        holder.rgOffOnAuto.setTag(numWire); //Dès l'appui sur un bouton radio
        // Removing the previous listener first keeps the check() calls below from firing it and
        // sending a state change message during a mere redraw.
        holder.rgOffOnAuto.setOnCheckedChangeListener(null); //Afin de pouvoir rafraichir l'affichage du listview...

        // Lines are shown 1-based, so index 0 reads "1.".
        holder.tvNum.setText(String.format(Locale.FRANCE,"%d.", numWire+1));
        String name = mPrdTrt.lightingData.mLines[numWire].getName();
        holder.etNom.setText(name);

        // A zero time hides the duration but keeps its space, and the text is still set. Example:
        // 125 is shown as "02:05", the quotient and remainder of division by 60.
        int timeLeft = mPrdTrt.lightingStatusData.getTimeLeft(numWire);
        if(timeLeft == 0)
            holder.tvDuree.setVisibility(View.INVISIBLE);
        else
            holder.tvDuree.setVisibility(View.VISIBLE);
        holder.tvDuree.setText(String.format(Locale.FRANCE,"%02d:%02d", timeLeft / 60, timeLeft % 60));

        // 0 = off, 1 = on, other = auto
        if (mPrdTrt.lightingStatusData.getState(numWire) == 0) {
            holder.rgOffOnAuto.check(R.id.offRadioButton);
        } else if (mPrdTrt.lightingStatusData.getState(numWire) == 1) {
            holder.rgOffOnAuto.check(R.id.onRadioButton);
        } else {
            holder.rgOffOnAuto.check(R.id.autoRadioButton);
        }

        // The program button is usable only when the line is not off (state 0).
        holder.btProgram.setEnabled(mPrdTrt.lightingStatusData.getState(numWire) == 0 ? false : true );

        holder.rgOffOnAuto.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int idCheckedBtn) {
                // Reads the line index stored on the group by the latest bind.
                int c = (int)radioGroup.getTag();
                // The program button is looked up under the radio group's direct parent, so the
                // layout must keep both in the same parent.
                View v = (View)radioGroup.getParent();

                Button btProgram = v.findViewById(R.id.programButton);
                btProgram.setEnabled(idCheckedBtn == R.id.offRadioButton ? false : true);

                int state = mPrdTrt.lightingStatusData.getState(c);
                // Any button other than off or on, that is auto, maps to 2, in line with the
                // "other = auto" rule above.
                int newState;
                if (idCheckedBtn == R.id.offRadioButton)
                    newState = 0;
                else if (idCheckedBtn == R.id.onRadioButton)
                    newState = 1;
                else
                    newState = 2;

                // Only a real change is reported; re-selecting the current state sends nothing.
                if (newState != state) {
                    Message message = Message.obtain(mParentHandler);
                    message.what = MSG_UPDATE_TRANSMIT_BUTTON;

                    Bundle bundle = new Bundle(1);
                    bundle.putInt("numWire", c);
                    bundle.putInt("state", newState);
                    message.setData(bundle);

                    message.sendToTarget();
                }
            }
        });

        return row;
    }
}
