/*
 * Keeps a fixed number of misting programs, set at construction, and moves them between two JSON
 * shapes: capitalised keys storing every slot plus the justCreated flag, and lowercase keys
 * carrying only programmed slots. Both decoders fill slots by array position and ignore entries
 * past the array's end. Copying and comparison pair programs index by index.
 */
package fr.welmevio.connectedpool.data_model.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Programming of an agricultural (misting) controller: its misting programs.
 */
public class AgriculturalData {

    public final static String JSON_CTES_JUSTCREATED = "agriculturalProgramsJustCreated";
    private final static String JSON_CTES_PROGRAMS = "AgriculturalPrograms";
    private final static String JSON_CTES_WEB_PROGRAMS = "programs";

    public BLAGMistingProgram[] mPrograms;
    private boolean justCreated = false;

    public AgriculturalData(int numberOfPrograms) {
        mPrograms = new BLAGMistingProgram[numberOfPrograms];
        for (int i = 0; i < mPrograms.length; i++)
            mPrograms[i] = new BLAGMistingProgram();
        // Also blanks every program's id, which the programs' own reset does not do.
        resetAll();
    }

    public boolean isJustCreated() {
        return justCreated;
    }

    public void setJustCreated(boolean justCreated) {
        this.justCreated = justCreated;
    }

    public void resetAll() {
        for (BLAGMistingProgram program : mPrograms) {
            program.resetAll();
            program.setId("");
        }
    }

    /**
     * The programs' ids are not copied: the destination keeps those the cloud gave it.
     */
    public void copyFieldsTo(AgriculturalData dest) {
        // When lengths differ, the extra programs on either side are left untouched.
        for (int i = 0; i < mPrograms.length && i < dest.mPrograms.length; i++) {
            mPrograms[i].copyFieldsToProgram(dest.mPrograms[i]);
        }
        dest.justCreated = justCreated;
    }

    public boolean isProgrammingDifferent(AgriculturalData other) {
        // Differing counts are reported as different even if the shared programs match.
        if (mPrograms.length != other.mPrograms.length)
            return true;
        for (int i = 0; i < mPrograms.length; i++)
            if (mPrograms[i].isDifferent(other.mPrograms[i]))
                return true;
        return false;
    }

    public void jsonEncode(JSONObject json) {
        try {
            JSONArray programs = new JSONArray();
            for (BLAGMistingProgram program : mPrograms)
                programs.put(program.jsonEncode());
            json.put(JSON_CTES_PROGRAMS, programs);
            json.put(JSON_CTES_JUSTCREATED, justCreated);
        } catch (JSONException e) {
        }
    }

    public void jsonDecode(JSONObject json) {
        JSONArray programs = json.optJSONArray(JSON_CTES_PROGRAMS);
        if (programs != null)
            for (int i = 0; i < programs.length() && i < mPrograms.length; i++) {
                JSONObject program = programs.optJSONObject(i);
                if (program != null)
                    mPrograms[i].jsonDecode(program);
            }
        // An absent flag decodes as false.
        justCreated = json.optBoolean(JSON_CTES_JUSTCREATED);
    }

    /**
     * The programs with at least one window, in order.
     */
    public void jsonIJCEncode(JSONObject json) {
        try {
            JSONArray programs = new JSONArray();
            // Reset programs are skipped, so positions are compacted: programs in slots 0 and 2
            // come out at indexes 0 and 1.
            for (BLAGMistingProgram program : mPrograms)
                if (!program.isReset())
                    programs.put(program.jsonIJCEncode());
            json.put(JSON_CTES_WEB_PROGRAMS, programs);
        } catch (JSONException e) {
        }
    }

    /**
     * Programs are placed by position.
     */
    public void jsonIJCDecode(JSONObject json) {
        JSONArray programs = json.optJSONArray(JSON_CTES_WEB_PROGRAMS);
        if (programs != null)
            for (int i = 0; i < programs.length() && i < mPrograms.length; i++) {
                JSONObject program = programs.optJSONObject(i);
                if (program != null)
                    mPrograms[i].jsonIJCDecode(program);
            }
        // Slots beyond the received array are emptied: with 4 slots and 2 programs received, slots
        // 2 and 3 are reset and lose their ids. A missing array resets nothing.
        if (programs != null)
            for (int i = programs.length(); i < mPrograms.length; i++) {
                mPrograms[i].resetAll();
                mPrograms[i].setId("");
            }
    }
}
