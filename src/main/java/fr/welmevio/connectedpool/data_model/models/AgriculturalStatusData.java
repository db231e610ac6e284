package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Running state of an agricultural controller, per output: the off state (0 running, 1..15 days
 * off, 0xFF stopped), the origin of the running watering and its remaining time in seconds, plus
 * the sensor alert of the controller. The output count is fixed at construction.
 */
public class AgriculturalStatusData implements Parcelable {

    private int[] mOffState;
    private int[] mOrigin;
    private int[] mDureeRestante;
    private boolean mSensorAlert = false;

    public AgriculturalStatusData(int nbOutputs) {
        mOffState = new int[nbOutputs];
        mOrigin = new int[nbOutputs];
        mDureeRestante = new int[nbOutputs];
    }

    public int getOffState(int output) {
        return mOffState[output];
    }

    /**
     * Accepts 0..15 or 0xFF, like IrrigationStatusData; any other value keeps the previous state.
     */
    public void setOffState(int output, int offState) {
        if ((offState < 0 || offState > 15) && offState != 0xFF)
            return;
        mOffState[output] = offState;
    }

    public int getOrigin(int output) {
        return mOrigin[output];
    }

    public void setOrigin(int output, int origin) {
        mOrigin[output] = origin;
    }

    public int getDureeRestante(int output) {
        return mDureeRestante[output];
    }

    public void setDureeRestante(int output, int dureeRestante) {
        mDureeRestante[output] = dureeRestante;
    }

    public boolean getSensorAlert() {
        return mSensorAlert;
    }

    public void setSensorAlert(boolean sensorAlert) {
        mSensorAlert = sensorAlert;
    }

    /**
     * Copies as many outputs as both hold.
     */
    public void copyFieldsTo(AgriculturalStatusData dest) {
        for (int i = 0; i < mOffState.length && i < dest.mOffState.length; i++) {
            dest.mOffState[i] = mOffState[i];
            dest.mOrigin[i] = mOrigin[i];
            dest.mDureeRestante[i] = mDureeRestante[i];
        }
        dest.mSensorAlert = mSensorAlert;
    }

    // PARCELABLE
    protected AgriculturalStatusData(Parcel in) {
        mOffState = in.createIntArray();
        mOrigin = in.createIntArray();
        mDureeRestante = in.createIntArray();
        mSensorAlert = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(mOffState);
        dest.writeIntArray(mOrigin);
        dest.writeIntArray(mDureeRestante);
        dest.writeInt(mSensorAlert ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AgriculturalStatusData> CREATOR = new Creator<AgriculturalStatusData>() {
        @Override
        public AgriculturalStatusData createFromParcel(Parcel in) {
            return new AgriculturalStatusData(in);
        }

        @Override
        public AgriculturalStatusData[] newArray(int size) {
            return new AgriculturalStatusData[size];
        }
    };
}
