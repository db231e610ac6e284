/*
 * Holds a controller's irrigation status as plain fields plus one anomaly flag per station, whose
 * count is fixed by the constructor. Only setOffState filters its input; the other setters store
 * whatever they are given. Three reset methods clear different subsets of the fields. copyFieldsTo
 * pushes every field into another instance through its setters, so the destination's own checks
 * and station count apply.
 */
package fr.welmevio.connectedpool.data_model.models;

public class IrrigationStatusData {
    /**
     * Kept to 0..15 or 0xFF by setOffState; the initial 0 is inside that range.
     */
    private int mOffState = 0;
    private boolean mOrgManuel = false;
    private int mEncoursPgm = 0;
    private int mEncoursStation = 0;
    private int mDureeRestante = 0;
    private boolean mSensorAlert = false;
    /**
     * Length is fixed by the constructor, and the station accessors ignore indices at or past it.
     */
    private boolean[] mStationAnomaly;

    //------------------------------------------------------------------------------------------------------------------------------------
    public int getOffState() {
        return mOffState;
    }

    public void setOffState(int offState) {
        // Values outside 0..15 are dropped silently unless equal to 0xFF: setOffState(16) keeps
        // the previous value, while setOffState(255) stores 255.
        if (offState < 0 || offState > 15) {
            if (offState != 0xFF) {
                return;
            }
        }

        mOffState = offState;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public boolean getOrgManuel() {
        return mOrgManuel;
    }

    public void setOrgManuel(boolean orgManuel) {
        mOrgManuel = orgManuel;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public int getEncoursPgm() {
        return mEncoursPgm;
    }

    public void setEncoursPgm(int encoursPgm) {
        mEncoursPgm = encoursPgm;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public int getEncoursStation() {
        return mEncoursStation;
    }

    public void setEncoursStation(int encoursStation) {
        mEncoursStation = encoursStation;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public int getDureeRestante() {
        return mDureeRestante;
    }

    public void setDureeRestante(int dureeRestante) {
        mDureeRestante = dureeRestante;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public boolean getSensorAlert() {
        return mSensorAlert;
    }

    public void setSensorAlert(boolean sensorAlert) {
        mSensorAlert = sensorAlert;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public boolean hasAnomaly() {
        boolean resultat = false;

        // Stops at the first raised flag; with zero stations the result is false.
        for (int j = 0; j < mStationAnomaly.length; j++) {
            if (mStationAnomaly[j]) {
                resultat = true;
                break;
            }
        }

        return resultat;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public boolean getStationAnomaly(int index) {
        // Indices at or past the station count read as false instead of throwing.
        if (index >= mStationAnomaly.length) {
            return false;
        }

        return mStationAnomaly[index];
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public void setStationAnomaly(int index, boolean value) {
        // Writes past the station count are ignored, which lets copyFieldsTo work between
        // instances with different station counts.
        if (index >= mStationAnomaly.length) {
            return;
        }

        mStationAnomaly[index] = value;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public IrrigationStatusData(int nombreStations) {
        // The array is allocated here, so every other method can rely on it being non-null; a
        // negative count throws NegativeArraySizeException.
        mStationAnomaly = new boolean[nombreStations];

        for (int j = 0; j < mStationAnomaly.length; j++) {
            mStationAnomaly[j] = false;
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public void resetEnCoursSansAlarme() {
        // Clears only the in-progress run and keeps mSensorAlert, the station anomalies and
        // mOffState.
        mOrgManuel = false;
        mEncoursPgm = 0;
        mEncoursStation = 0;
        mDureeRestante = 0;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public void resetEnCours() {
        // Same as resetEnCoursSansAlarme but also clears the sensor alert and every station
        // anomaly; mOffState is still kept.
        mOrgManuel = false;
        mEncoursPgm = 0;
        mEncoursStation = 0;
        mDureeRestante = 0;
        mSensorAlert = false;

        for (int j = 0; j < mStationAnomaly.length; j++) {
            mStationAnomaly[j] = false;
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public void ResetStationAnomaly() {
        // Clears only the anomaly flags and leaves the run and alert fields untouched.
        for (int j = 0; j < mStationAnomaly.length; j++) {
            mStationAnomaly[j] = false;
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public void copyFieldsTo(IrrigationStatusData dest) {
        // mOffState is the only field filtered on the way in, since it goes through dest's
        // setOffState check.
        dest.setOffState(mOffState);
        dest.setOrgManuel(mOrgManuel);
        dest.setEncoursPgm(mEncoursPgm);
        dest.setEncoursStation(mEncoursStation);
        dest.setDureeRestante(mDureeRestante);
        dest.setSensorAlert(mSensorAlert);

        // Loops over this instance's station count: if dest has fewer stations the surplus is
        // skipped by setStationAnomaly, and if it has more, its extra flags stay as they were.
        for (int j = 0; j < mStationAnomaly.length; j++) {
            dest.setStationAnomaly(j, mStationAnomaly[j]);
        }
    }
}
