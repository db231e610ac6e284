/*
 * Holds the programming of four relay lines for a product and moves it between the model, JSON and
 * a status icon. Each RelayLine is created once in the constructor and then changed in place by
 * resetAll, copyFieldsTo and both decoders, and copies pair lines by index. There are two JSON
 * layouts: jsonEncode and jsonDecode use a "lines" array plus the justCreated flag, while
 * jsonIJCEncode and jsonIJCDecode use a "programs" array, with encoding also writing a
 * "stationsName" list of line names. Both decoders snapshot the lines first and restore them on a
 * JSON error. getStatusDrawable combines this data with LightingStatusData and the communication
 * state to build a line's icon bitmap.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import android.util.Log;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightingData {
    /**
     * Public key, written by jsonEncode and read with optBoolean in jsonDecode.
     */
    public final static String JSON_CTES_JUSTCREATED = "lightingProgramsJustCreated";
    private final static String JSON_CTES_WIRES = "lines";
    private final static String JSON_CTES_WEB_PROGRAMS = "programs";
    private final static String JSON_CTES_WEB_VALVES = "stationsName";

    /**
     * Four lines once constructed; copy, compare and decode code pair lines by position, so line i
     * of one instance matches line i of another.
     */
    public RelayLine[] mLines;
    /**
     * Changed only by setJustCreated or jsonDecode; jsonDecode sets it to false when the key is
     * absent.
     */
    private boolean justCreated = false;

    //------------------------------------------------------------------------------------------------------------------------------------
    public LightingData() {
        mLines = new RelayLine[4];
        for(int i = 0; i < mLines.length; i++) {
            mLines[i] = new RelayLine();
        }
        justCreated = false;
        // resetAll reads App.getInstance() for the default names, so constructing an instance,
        // including the decoders' backups, needs the application instance.
        resetAll();
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public ArrayList<RelayLine> setPrograms() {
        // Returns, in line order, the lines whose auxiliary type is not undefined; no line is
        // modified.
        ArrayList<RelayLine> programLines = new ArrayList<RelayLine>();
        for (RelayLine line : mLines) {
            if (line.poolAuxiliaryType != PoolProgramming.PoolProgram.PoolProgramType.undefined){
                programLines.add(line);
            }
        }
        return programLines;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public boolean isJustCreated() {
        return justCreated;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public void setJustCreated(boolean justCreated) {
        this.justCreated = justCreated;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public void resetAll() {
        for(int i = 0; i < mLines.length; i++) {
            mLines[i].doReset();

            // Default names are the R.string.ligne text followed by a 1-based number, so index 2
            // gets number 3; isReset rebuilds the same string to compare against.
            String poolAuxDefaultName = String.format(Locale.FRANCE, "%s %d", App.getInstance().getString(R.string.ligne), i + 1);

            mLines[i].setName(poolAuxDefaultName);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public boolean isReset(){
        for (int i = 0; i < mLines.length; i++){
            // A line counts as reset only if RelayLine.isReset holds and its name is still the
            // default from resetAll, so a renamed but otherwise reset line makes the whole object
            // not reset.
            if (!mLines[i].isReset())
                return false;
            String poolAuxDefaultName = String.format(Locale.FRANCE, "%s %d", App.getInstance().getString(R.string.ligne), i + 1);
            if (!poolAuxDefaultName.equals(mLines[i].getName()))
                return false;
        }
        return true;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public void copyFieldsTo(LightingData dest) {
        for(int i = 0; i < mLines.length; i++) {
            // Precondition: dest has at least as many lines as this instance, since lines are
            // paired by index; justCreated is not copied.
            mLines[i].copyFieldsTo(dest.mLines[i]);
        }
    }

    public LightingData buildCopy() {
        return null;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public boolean isProgrammingDifferent(LightingData dest)
    {
        // A different line count counts as different before any line is compared; otherwise the
        // first line whose isDifferent holds ends the scan.
        if(mLines.length != dest.mLines.length) {
            return true;
        }

        for (int i = 0; i < mLines.length; i++) {
            if (mLines[i].isDifferent(dest.mLines[i])) {
                return true;
            }
        }

        return false;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    // SERIALISATION
    //------------------------------------------------------------------------------------------------------------------------------------
    public void jsonEncode(JSONObject productJson) {
        // Encodage des données éléctriques
        try {
            JSONArray jsonLines = new JSONArray();
            for(int i = 0; i < mLines.length; i++) {
                JSONObject jsonLine = new JSONObject();
                mLines[i].jsonEncode(jsonLine);
                jsonLines.put(jsonLine);
            }
            // A JSONException is swallowed, so productJson can be left with the lines array but
            // without the justCreated key.
            productJson.put(JSON_CTES_WIRES, jsonLines);

            // Provenance des programmes
            productJson.put(JSON_CTES_JUSTCREATED, justCreated);

        } catch (JSONException e) {
            // TODO: Qu'est ce qu'on fait si les json levent une exception ??
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    // SERIALISATION
    //------------------------------------------------------------------------------------------------------------------------------------
    public void jsonIJCEncode(JSONObject productJson) {
        // Encodage des données éléctriques
        try {
            JSONArray jsonLines = new JSONArray();
            for(int i = 0; i < mLines.length; i++) {
                JSONObject jsonLine = new JSONObject();
                mLines[i].jsonIJCEncode(jsonLine);
                jsonLines.put(jsonLine);
            }
            // Programs and names go into two arrays in the same line order, so index i of
            // "programs" and of "stationsName" describe the same line.
            productJson.put(JSON_CTES_WEB_PROGRAMS, jsonLines);

            // Encodage des noms des lignes
            JSONArray jsonValves = new JSONArray();
            for(int i = 0; i < mLines.length; i++) {
                jsonValves.put(mLines[i].getName());
            }
            productJson.put(JSON_CTES_WEB_VALVES, jsonValves);
        } catch (JSONException e) {
            // TODO: Qu'est ce qu'on fait si les json levent une exception ??
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public void jsonDecode(JSONObject productJson)
    {
        // The snapshot is taken before any line is touched, so an error halfway through the array
        // can undo lines that were already decoded.
        LightingData backup = new LightingData();
        copyFieldsTo(backup);
        try {
            JSONArray jsonLines = productJson.getJSONArray(JSON_CTES_WIRES);
            // Reads the smaller of the array length and the line count: extra entries are ignored,
            // and a shorter array leaves the remaining lines unchanged.
            for (int i = 0; ((i < jsonLines.length()) && (i < mLines.length)); i++) {
                JSONObject jsonLine = jsonLines.getJSONObject(i);
                mLines[i].jsonDecode(jsonLine);
            }

            // Provenance des programmes
            justCreated = productJson.optBoolean(JSON_CTES_JUSTCREATED);

        } catch (JSONException e) {
            // TODO: Qu'est ce qu'on fait si les json levent une exception ??
            backup.copyFieldsTo(this);
            // Only the lines are restored by the snapshot; justCreated is assigned after the loop
            // succeeds, so it is unchanged whenever decoding fails.
            Log.e("LightingData", "jsonDecode failed", e);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public void jsonIJCDecode(JSONObject productJson)
    {
        // Same snapshot-and-restore pattern as jsonDecode with the same bounded loop, but only the
        // "programs" array is read; names and justCreated are not decoded here.
        LightingData backup = new LightingData();
        copyFieldsTo(backup);
        try {
            JSONArray jsonLines = productJson.getJSONArray(JSON_CTES_WEB_PROGRAMS);
            for (int i = 0; ((i < jsonLines.length()) && (i < mLines.length)); i++) {
                JSONObject jsonLine = jsonLines.getJSONObject(i);
                mLines[i].jsonIJCDecode(jsonLine);
            }
        } catch (JSONException e) {
            // TODO: Qu'est ce qu'on fait si les json levent une exception ??
            backup.copyFieldsTo(this);
            Log.e("LightingData", "jsonIJCDecode failed", e);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    // AFFICHAGE
    //------------------------------------------------------------------------------------------------------------------------------------
    public static Bitmap getStatusDrawable(Product product, int line) {
        // Builds a line's icon: an optional manual or automatic badge layered with a picture of
        // the auxiliary type, then tinted blue for an active line or grey otherwise. Precondition:
        // line must index mLines (0..3), since mLines[line] is read directly while the status
        // getters fall back to 0.
        boolean showState = false;
        int idState = 0;
        int idAuxiliary = 0;
        Drawable drawableState;
        Drawable drawableAuxiliary;

        // The badge is shown only while not communicating, and then only if the line state is 1,
        // or if time is left and the line is in auto mode.
        if (!CommunicationData.isCommunicating(product)){
            if (product.lightingStatusData.getState(line) == 1)
                showState = true;
            else if (product.lightingStatusData.getTimeLeft(line) > 0){
                if (product.lightingData.mLines[line].getMode() == RelayLine.LightingMode.auto)
                    showState = true;
            }
        }

        if (showState){
            // State 1 selects the manual badge; any other case that reaches here had time left in
            // auto mode and gets the automatic badge.
            if (product.lightingStatusData.getState(line) == 1)
                idState = R.drawable.picto_manual_small;
            else
                idState = R.drawable.picto_automatic_small;
        }

        // Each type uses its "_option" picture when a badge will be overlaid and its plain picture
        // otherwise.
        switch (product.lightingData.mLines[line].poolAuxiliaryType){
            case poolPump:
                idAuxiliary = idState != 0 ? R.drawable.picto_filtration_option : R.drawable.picto_filtration;
                break;
            case heatPump:
                idAuxiliary = idState != 0 ? R.drawable.picto_pac_option : R.drawable.picto_pac;
                break;
            case lighting:
                idAuxiliary = idState != 0 ? R.drawable.picto_projecteur_option : R.drawable.picto_projecteur;
                break;
            case poolRobot:
                idAuxiliary = idState != 0 ? R.drawable.picto_robot_option : R.drawable.picto_robot;
                break;
            case poolTreatment:
                idAuxiliary = idState != 0 ? R.drawable.picto_electrolyseur_option : R.drawable.picto_electrolyseur;
                break;
            case backwash:
                // Backwash uses one picture whatever the state and drops any badge, so idState is
                // forced back to 0 for the steps below.
                idAuxiliary = R.drawable.picto_backwash;
                idState = 0;
                break;
            case genericPoolAuxiliary:
            case undefined:
                idAuxiliary = idState != 0 ? R.drawable.picto_equipement_option : R.drawable.picto_equipement;
                break;
        }

        if (idState != 0)
            drawableState = ContextCompat.getDrawable(App.getInstance(), idState);
        else
            drawableState = null;

        drawableAuxiliary = ContextCompat.getDrawable(App.getInstance(), idAuxiliary);

        LayerDrawable layerDrawable;

        // The badge is the first layer, so LayerDrawable draws it beneath the auxiliary picture.
        if(drawableState != null)
            layerDrawable = new LayerDrawable(new Drawable[]{drawableState, drawableAuxiliary});
        else
            layerDrawable = new LayerDrawable(new Drawable[]{drawableAuxiliary});

        //grisé si LR, auxiliaire dépendant de la filtration et entrée filtration inactive
        if (product.isLRPoolExtender() && product.lightingData.mLines[line].poolAuxiliaryType.isFilteringDependant()
                && product.inputsData.mInputs[1].getCurrentRawValue() == 0){
            // This grey case is tested before the active-state check: on an LR pool extender, an
            // auxiliary that depends on filtering is greyed whenever input 1 reads 0, even if the
            // line is on.
            return Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray));
        }

        // Blue when not communicating and the line is in state 1 or has non-zero time left; unlike
        // the badge test, time left here needs no auto mode.
        if (((product.lightingStatusData.getState(line) == 1) ||  (product.lightingStatusData.getTimeLeft(line) != 0))
            && !CommunicationData.isCommunicating(product))
            return Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark));
        else
            return Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray));

    }
}
