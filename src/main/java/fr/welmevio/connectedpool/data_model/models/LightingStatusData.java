/*
 * Keeps lighting status for four lines in parallel arrays indexed 0..3: state, time left, ON time
 * and origin. The getters return 0 for a line outside 0..3 and the setters ignore it, while
 * setState and setONTime also drop out-of-range values. doReset and isReset cover only state and
 * time left. isProgramDifferent compares states, and compares ON times only for lines in state 1.
 */
package fr.welmevio.connectedpool.data_model.models;

public class LightingStatusData {
    private final static String JSON_CTES_WIRESTATE = "WireState";
    private final static String JSON_CTES_ONDURATION = "OnDuration";
    private final static String JSON_CTES_TIMELEFT = "TimeLeft";

    /**
     * Public arrays of four entries, matching the 0..3 checks below; copyFieldsTo writes them
     * directly.
     */
    public int[] mLineState = new int[4];
    public int[] mTimeLeft = new int[4];
    public int[] mONTime = new int[4];
    public int[] mOrigine = new int[4];

    //------------------------------------------------------------------------------------------------------------------------------------
    public LightingStatusData(){
        for(int i = 0; i < 4; i++) {
            mLineState[i] = 0;
            mTimeLeft[i] = 0;
            mONTime[i] = 0;
            mOrigine[i] = 0;
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public void copyFieldsTo(LightingStatusData dest) {
        for(int i = 0; i < 4; i++) {
            dest.mLineState[i] = mLineState[i];
            dest.mTimeLeft[i] = mTimeLeft[i];
            dest.mONTime[i] = mONTime[i];
            dest.mOrigine[i] = mOrigine[i];
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public void doReset() {
        // ON time and origin survive a reset, and isReset checks the same two arrays that doReset
        // clears.
        for(int i = 0; i < 4; i++) {
            mLineState[i] = 0;
            mTimeLeft[i] = 0;
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public boolean isReset() {
        for(int i = 0; i < 4; i++) {
            if(mLineState[i] != 0 || mTimeLeft[i] != 0) {
                return false;
            }
        }
        return true;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public int getState(int line)
    {
        if(line < 0 || line >= 4) {
            return 0;
        }
        return mLineState[line];
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public void setState(int line, int state, int origine, int timeLeft)
    {
        if(line < 0 || line >= 4) {
            return;
        }

        // State and time left are stored together only for states 0, 1 or 2, while origin is
        // checked on its own: setState(1, 5, 0, 30) keeps the old state and time left but stores
        // origin 0.
        if(state == 0 || state == 1 || state == 2) {
            mLineState[line] = state;
            mTimeLeft[line] = timeLeft;
        }

        if(origine == 0 || origine == 1) {
            mOrigine[line] = origine;
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public int getTimeLeft(int line)
    {
        if(line < 0 || line >= 4) {
            return 0;
        }
        return mTimeLeft[line];
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public int getOrigin(int line){
        if(line < 0 || line >= 4)
            return 0;
        return mOrigine[line];
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public void setONTime(int line, int timeOn) {
        if(line < 0 || line >= 4) {
            return;
        }
        // Accepts values up to 24*60 inclusive with no lower bound; a larger value keeps the
        // previous ON time.
        if (timeOn <= 24 * 60) {
            mONTime[line] = timeOn;
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public int getONTime(int line)
    {
        if(line < 0 || line >= 4) {
            return 0;
        }
        return mONTime[line];
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public boolean isProgramDifferent(LightingStatusData dest)
    {
        // The arrays are created four long, so this check only matters if a caller has replaced
        // one of the public arrays.
        if((mLineState.length != dest.mLineState.length) || (mONTime.length != dest.mONTime.length)) {
            return true;
        }

        for (int i = 0; i < mLineState.length; i++)
        {
            if (mLineState[i] != dest.mLineState[i]) {
                return true;
            }
        }

        for (int i = 0; i < mONTime.length; i++)
        {
            if (mLineState[i] == 1 && mONTime[i] != dest.mONTime[i]) {
                return true;
            }
        }
        return false;
    }
}
