/*
 * Converts a product's stored schedules to and from the JSON body of the "programs" endpoint, for
 * watering, pool, agricultural, lighting and water level regulator products. The static factory
 * splits a product's program slots into one or more requests, each holding the slot indexes it
 * covers. post picks one writer per product family to build the request body. Response parsing
 * picks the matching reader, which builds a fresh model object and copies it into the product's
 * own program array. Both directions pick the branch in the same order, so a product matching more
 * than one family test is handled by the first branch in both.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.BLAGMistingProgram;
import fr.welmevio.connectedpool.data_model.models.BLAGMistingStartEnd;
import fr.welmevio.connectedpool.data_model.models.IrrigationProgram;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.models.RelaySlot;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One request object covers a fixed group of program slots of a single product. Responses to both
 * GET and POST are parsed the same way.
 */
public class URLPrograms extends BaseGestionURL {
    /**
     * Indexes into the product's program arrays covered by this request. Position i in this array
     * is what gets sent as "index", not the slot number itself.
     */
    private int[] mIds;

    /**
     * The ids come from getProgramsRequests, which fills them with consecutive slot numbers.
     */
    public URLPrograms(Product produit, int[] ids) {
        super(produit, true);
        mTAG = "URLPrograms";
        mCodeURL = 40;
        mIds = ids;
        endpoint = "programs";
    }

    /**
     * Builds one watering program object, or returns null if any put or getter throws. post turns
     * that null into a failed build.
     */
    private JSONObject ecritProgrammeIrrigation(int id, IrrigationProgram program) {
        JSONObject o = null;
        try {
            o = new JSONObject();
            JSONObject c = new JSONObject();
            c.put("programType", program.getProgramType());
            // Random mode and button use are always sent as 0 for watering programs, whatever the
            // stored program holds.
            c.put("isRandom", 0);
            c.put("isUsingButton", 0);
            o.put("programCharacteristics", c);
            o.put("timeBetweenStations", program.getTimeInterStation());
            o.put("cycle", program.getCycle());
            o.put("weekDays", program.getWeekDays());
            o.put("numberOfDays", program.getPeriodLength());
            o.put("synchroDay", program.getSynchroDay());
            o.put("index", id);
            o.put("name", program.getName());

            // Start times and station durations are copied element by element, so the JSON arrays
            // have exactly the lengths of the stored arrays.
            JSONArray startTimes = new JSONArray();
            for (int startTime : program.getStartTimes()) {
                startTimes.put(startTime);
            }
            o.put("startTimes", startTimes);

            JSONArray stationsDuration = new JSONArray();
            for (int dureeStation : program.getDureeStations()) {
                stationsDuration.put(dureeStation);
            }
            o.put("stationsDuration", stationsDuration);
            o.put("waterBudget", program.getWaterBudget());
        } catch (Exception e) {
            o = null;
        }

        return o;
    }

    /**
     * Builds one agricultural or water level regulator program object. Each start/end window of
     * the program becomes one entry of "windows". Returns null on any exception.
     */
    private JSONObject writeAgriculturalProgram(int id, BLAGMistingProgram program) {
        JSONObject o = null;
        try {
            o = new JSONObject();
            JSONObject c = new JSONObject();
            c.put("programType", program.getProgramType());
            c.put("isRandom", 0);
            c.put("isUsingButton", 0);
            o.put("programCharacteristics", c);
            o.put("cycle", program.getCycle());
            o.put("weekDays", program.getWeekDays());
            o.put("numberOfDays", program.getPeriodLength());
            o.put("synchroDay", program.getSynchroDay());
            o.put("index", id);
            o.put("name", program.getName());

            JSONArray windows = new JSONArray();
            for (int i = 0; i < program.mStartEnds.length; i++) {
                JSONObject window = new JSONObject();
                // A water budget of 0 sends every window as disabled: on 0, off 0, start -1 and
                // end -1, whatever the stored window times are. The same budget test runs for each
                // window, so all windows are either disabled or filled in together.
                if (program.getWaterBudget() == 0) {
                    window.put("on", 0);
                    window.put("off", 0);
                    window.put("start", -1);
                    window.put("end", -1);
                } else {
                    // With a non-zero budget, the window object scales the on time and the end
                    // time from the budget, while the interval and start time are sent as stored.
                    window.put("on", program.mStartEnds[i].getOnTimeWithWaterBudget(program.getWaterBudget()));
                    window.put("off", program.mStartEnds[i].getIntervalTime());
                    window.put("start", program.mStartEnds[i].getFromTime());
                    window.put("end", program.mStartEnds[i].getEndTimeWithWaterBudget(program.getWaterBudget()));
                }
                windows.put(window);
            }
            o.put("windows", windows);
        } catch (Exception e) {
            o = null;
        }

        return o;
    }

    /**
     * Builds one lighting line object. It works on copies of the line's slots, so the resets done
     * for "on" mode never change the stored line.
     */
    private JSONObject writeLightingProgram(int id, RelayLine l) {
        JSONObject o = null;
        try {
            RelaySlot[] slots = new RelaySlot[l.mSlots.length];
            for (int i = 0; i < l.mSlots.length; i++) {
                RelaySlot s = new RelaySlot();
                l.mSlots[i].copyFieldsTo(s);
                slots[i] = s;
            }

            int mode = l.getMode().getIntValue();
            // A line in "on" mode is sent as auto mode instead. All copied slots are reset, and
            // only the first one gets from 0, to 0 and days 127, so the device gets a schedule
            // rather than a mode value.
            if (l.getMode() == RelayLine.LightingMode.on) {

                for (int i = 0; i < slots.length; i++) {
                    slots[i].doReset();
                    if (i == 0) {
                        slots[i].mFrom = 0;
                        slots[i].mTo = 0;
                        slots[i].mDays = 127;
                    }
                }

                mode = RelayLine.LightingMode.auto.getIntValue();
            }

            o = new JSONObject();
            JSONObject c = new JSONObject();
            c.put("programType", l.getProgramType());
            c.put("isRandom", l.isRandom() ? 1 : 0);
            c.put("isUsingButton", 0);
            c.put("mode", mode);
            o.put("programCharacteristics", c);
            o.put("index", id);
            o.put("name", l.getName());

            JSONArray startTimes = new JSONArray();
            JSONArray endTimes = new JSONArray();
            JSONArray startTimesDays = new JSONArray();
            for (int s = 0; s < slots.length; s++) {
                RelaySlot slot = slots[s];
                JSONObject oSlot = new JSONObject();
                int[] startTimeFrom = new int[1];
                int[] startTimeUpTo = new int[1];
                slot.getTime(startTimeFrom, startTimeUpTo);
                // A start or end equal to 24*60 (1440) turns the whole slot into -1/-1. For
                // example, a slot read back as 1440 to 1440 is sent as start -1 and end -1, while
                // its days value is still sent unchanged.
                if (startTimeFrom[0] == (24 * 60) || startTimeUpTo[0] == (24 * 60)) {
                    startTimeFrom[0] = -1;
                    startTimeUpTo[0] = -1;
                }

                // The three arrays are parallel: entry s of startTimes, endTimes and
                // startTimesDays all describe slot s.
                startTimes.put(startTimeFrom[0]);
                endTimes.put(startTimeUpTo[0]);
                startTimesDays.put(slot.getDays());
            }
            o.put("startTimes", startTimes);
            o.put("endTimes", endTimes);
            o.put("startTimesDays", startTimesDays);
        } catch (Exception e) {
            o = null;
        }

        return o;
    }

    /**
     * Reports success without preparing anything, because a GET needs no body.
     */
    @Override
    protected boolean get() {
        return true;
    }

    /**
     * Post the current programs
     *
     * @param t the product
     * @return true if post msg is built with no error (true does not means that the data
     * has been sent)
     */
    @Override
    protected boolean post(Object t) {
        // res also stops each loop early, so the first program that fails to build stops the
        // remaining ones.
        boolean res = true;
        try {
            Product p = (Product) t;
            JSONArray programs = new JSONArray();
            JSONObject o = new JSONObject();
            // The family tests run in a fixed order, and only the first one that matches is used.
            // A product matching none of them posts an empty "programs" array with res still true.
            if (p.isWateringProduct()) {
                for (int i = 0; i < mIds.length && res; i++) {
                    // Slot mIds[i] is read from the product but sent with index i. With one
                    // request per product (see getProgramsRequests) the two values are equal.
                    JSONObject program = ecritProgrammeIrrigation(i, p.irrigationData.mPrograms[mIds[i]]);
                    if (program != null) {
                        programs.put(program);
                    } else {
                        res = false;
                    }
                }
            } else if (p.poolProgramming != null) {
                // A product with a pool programming object takes this branch before the
                // agricultural, lighting and water level checks.
                for (int i = 0; i < mIds.length && res; i++) {
                    if (p.manufacturerData.getType() == CtesWFBL.MTYPE_LRPH && i == 3) { // program #4 is not sent for product type 101
                        break;
                    }
                    JSONObject program = writePoolProgram(i, p, p.poolProgramming.mPrograms[mIds[i]]);
                    if (program != null) {
                        programs.put(program);
                    } else {
                        res = false;
                    }
                }
            } else if (p.isAgriculturalProduct()) {
                for (int i = 0; i < mIds.length && res; i++) {
                    JSONObject program = writeAgriculturalProgram(i, p.agriculturalData.mPrograms[mIds[i]]);
                    if (program != null) {
                        programs.put(program);
                    } else {
                        res = false;
                    }
                }
            } else if (p.isLightingProduct()) {
                for (int i = 0; i < mIds.length && res; i++) {
                    JSONObject program = writeLightingProgram(i, p.lightingData.mLines[mIds[i]]);
                    if (program != null) {
                        programs.put(program);
                    } else {
                        res = false;
                    }
                }
            } else if (p.isWaterLevelRegulator()) {
                // Water level regulators share the agricultural data array and the same writer as
                // agricultural products.
                for (int i = 0; i < mIds.length && res; i++) {
                    JSONObject program = writeAgriculturalProgram(i, p.agriculturalData.mPrograms[mIds[i]]);
                    if (program != null) {
                        programs.put(program);
                    } else {
                        res = false;
                    }
                }
            }

            // mPostRequest is set only when every program was built. A failed build leaves any
            // earlier value of mPostRequest in place.
            if (res) {
                o.put("programs", programs);
                String post = o.toString();
                mPostRequest = post;
            }
        } catch (Exception e) {
            res = false;
        }

        return res;
    }

    /**
     * Builds one pool program object. The characteristics object "c" holds the fields common to
     * all types, then the fields for the program's type, then the optional filtering speed. The
     * schedule itself comes from the program's matrix. Returns null on any exception.
     */
    private JSONObject writePoolProgram(int id, Product produit, PoolProgram p) {
        JSONObject res = null;
        PoolProgramming pp = produit.poolProgramming;
        try {
            res = new JSONObject();
            res.put("index", id);
            res.put("name", p.mName);
            JSONObject c = new JSONObject();
            c.put("mode", p.mode.getIntValue());
            c.put("rule", p.rule.getIntValue());

            // Two program types are sent with fixed wire codes, 2 and 8, instead of their own
            // integer values. Every other type sends getIntValue().
            if (p.programType == PoolProgram.PoolProgramType.genericPoolAuxiliary) {
                c.put("programType", 2);
            } else if (p.programType == PoolProgram.PoolProgramType.lighting) {
                c.put("programType", 8);
            } else {
                c.put("programType", p.programType.getIntValue());
            }

            // The filtering dependency flag is omitted for the pool pump and sent for every other
            // type.
            if (p.programType != PoolProgram.PoolProgramType.poolPump) {
                c.put("filtDep", p.isFilteringDependant());
            }

            switch (p.programType) {
                case poolPump: {
                    JSONArray ths = new JSONArray();
                    // The product's shared temperature thresholds are padded with 127 up to 12
                    // entries. For example, 5 stored thresholds are followed by 7 entries of 127.
                    // More than 12 thresholds are sent as they are, with no trimming.
                    for (int temperatureThreshold : pp.temperatureThresholds) {
                        ths.put(temperatureThreshold);
                    }

                    while (ths.length() < 12) {
                        ths.put(127);
                    }
                    c.put("ths", ths);
                    JSONArray cyclic = new JSONArray();

                    JSONObject c1 = new JSONObject();
                    c1.put("th", p.rule == PoolProgram.PoolProgramRule.temperature ? 2 : 127);
                    c1.put("dur", 10);
                    c1.put("per", 60);

                    JSONObject c2 = new JSONObject();
                    c1.put("th", 0);
                    c1.put("dur", 60);
                    c1.put("per", 60);

                    // The final content of the two cyclic entries depends only on the rule. The
                    // temperature rule gives (th 2, dur 15, per 120) then (th 0, dur 60, per 60).
                    // Any other rule gives (th 127, dur 0, per 60) for both entries.
                    if (p.rule == PoolProgram.PoolProgramRule.temperature) {
                        c1.put("th", 2);
                        c1.put("dur", 15);
                        c1.put("per", 120);

                        c2.put("th", 0);
                        c2.put("dur", 60);
                        c2.put("per", 60);
                    } else {
                        c1.put("th", 127);
                        c1.put("dur", 0);
                        c1.put("per", 60);

                        c2.put("th", 127);
                        c2.put("dur", 0);
                        c2.put("per", 60);
                    }

                    cyclic.put(c1);
                    cyclic.put(c2);
                    c.put("cyclic", cyclic);
                    // A stored value of -1 means unset. The speed sequence then falls back to the
                    // product's default, and each speed falls back to 1. spIn is always 1.
                    if (p.speedSequence != -1) {
                        c.put("spSeq", p.speedSequence);
                    } else {
                        c.put("spSeq", produit.pumpDefaultSpeedSequence());
                    }
                    c.put("spPg", p.defaultProgramSpeed != -1 ? p.defaultProgramSpeed : 1);
                    c.put("spFF", p.frostFreeSpeed != -1 ? p.frostFreeSpeed : 1);
                    c.put("spIn", 1);
                    c.put("spON", p.onSpeed != -1 ? p.onSpeed : 1);

                    JSONObject o = new JSONObject();
                    // Micro filtering also treats -1 as unset: duration and period default to 0,
                    // and the temperature defaults to 127.
                    o.put("dur", p.microFilteringDuration != -1 ? p.microFilteringDuration : 0);
                    o.put("per", p.microFilteringPeriod != -1 ? p.microFilteringPeriod : 0);
                    o.put("th", p.microFilteringTemperature != -1 ? p.microFilteringTemperature : 127);
                    c.put("inPg", o);
                }

                break;
                case poolTreatment: {
                    JSONArray cyclic = new JSONArray();
                    JSONObject c1 = new JSONObject();
                    c1.put("th", 127);
                    c1.put("thOn", 127);
                    c1.put("hy", 0);
                    c1.put("dur", p.auxiliaryCyclicDuration);
                    c1.put("per", 60);
                    cyclic.put(c1);
                    c.put("cyclic", cyclic);
                    // The shutter dependency only changes sensOpAct, to 1. sensClAct is 0 in every
                    // type written here.
                    if (p.isShutterDependant) {
                        c.put("sensClAct", 0);
                        c.put("sensOpAct", 1);
                    } else {
                        c.put("sensClAct", 0);
                        c.put("sensOpAct", 0);
                    }
                }

                break;
                case lighting: {
                    JSONArray cyclic = new JSONArray();
                    JSONObject c1 = new JSONObject();
                    c1.put("th", 127);
                    c1.put("thOn", 127);
                    c1.put("hy", 0);
                    c1.put("dur", p.auxiliaryCyclicDuration);
                    // For lighting, the period is twice the cyclic duration. For example, a
                    // duration of 30 gives a period of 60, whereas the other auxiliary types use a
                    // fixed period of 60.
                    c1.put("per", p.auxiliaryCyclicDuration * 2);
                    cyclic.put(c1);
                    c.put("cyclic", cyclic);
                    c.put("sensClAct", 0);
                    c.put("sensOpAct", 0);

                }
                break;
                case poolRobot:
                case genericPoolAuxiliary: {
                    JSONArray cyclic = new JSONArray();
                    JSONObject c1 = new JSONObject();
                    c1.put("th", 127);
                    c1.put("hy", 0);
                    c1.put("thOn", 127);
                    c1.put("dur", p.auxiliaryCyclicDuration);
                    c1.put("per", 60);
                    cyclic.put(c1);
                    c.put("cyclic", cyclic);
                    c.put("sensClAct", 0);
                    c.put("sensOpAct", 0);
                }

                break;
                case heatPump: {
                    JSONArray cyclic = new JSONArray();
                    JSONObject c1 = new JSONObject();
                    // Integer.MAX_VALUE marks an unset heat pump value. It maps to th 127, hy 0
                    // and thOn 0, and any other value is sent as stored.
                    c1.put("th", p.temperatureThresholdInactive == Integer.MAX_VALUE ? 127 : p.temperatureThresholdInactive);
                    c1.put("hy", p.temperatureHysteresis == Integer.MAX_VALUE ? 0 : p.temperatureHysteresis);
                    c1.put("thOn", p.temperatureThresholdActive == Integer.MAX_VALUE ? 0 : p.temperatureThresholdActive);
                    c1.put("dur", p.auxiliaryCyclicDuration);
                    c1.put("per", 60);
                    cyclic.put(c1);
                    c.put("cyclic", cyclic);
                    c.put("sensClAct", 0);
                    c.put("sensOpAct", 0);
                }

                break;
            }

            // Only types whose forcesFiltering() is true get a filtering speed, which falls back
            // to 1 when stored as -1.
            if (p.programType.forcesFiltering()) {
                c.put("spFi", p.auxiliarySpeed != -1 ? p.auxiliarySpeed : 1);
            }

            res.put("programCharacteristics", c);
            res.put("sched", PoolProgram.convertMatrixToJSONRepresentation(p.matrixify()));
        } catch (Exception e) {
            res = null;
        }

        return res;
    }

    /**
     * Reads one watering program from a response into a fresh IrrigationProgram and copies it into
     * programs at the index the JSON gives. It returns false if the index is missing or on any
     * exception. An index outside 0..11 leaves every slot untouched but still returns true.
     */
    private boolean litProgramme(JSONObject o, IrrigationProgram[] programs) {
        boolean res = false;
        try {
            String[] indexS = new String[1];
            res = Utils.getJSONValue(o, "index", indexS);
            if (res) {
                int index = Integer.parseInt(indexS[0]);
                if (index >= 0 && index < 12) {
                    IrrigationProgram p = new IrrigationProgram();

                    // The one-element array is reused as an out parameter for every field. A field
                    // that is absent keeps the default from the new IrrigationProgram.
                    if (Utils.getJSONValue(o, "name", indexS)) {
                        p.setName(indexS[0]);
                    }

                    if (Utils.getJSONValue(o, "waterBudget", indexS)) {
                        p.setWaterBudget(Integer.parseInt(indexS[0]));
                    }

                    if (Utils.getJSONValue(o, "cycle", indexS)) {
                        p.setCycle(Integer.parseInt(indexS[0]));
                    }

                    if (Utils.getJSONValue(o, "timeBetweenStations", indexS)) {
                        p.setTimeInterStation(Integer.parseInt(indexS[0]));
                    }

                    if (Utils.getJSONValue(o, "weekDays", indexS)) {
                        p.setWeekDays(Integer.parseInt(indexS[0]));
                    }

                    if (Utils.getJSONValue(o, "numberOfDays", indexS)) {
                        p.setPeriodLength(Integer.parseInt(indexS[0]));
                    }

                    if (Utils.getJSONValue(o, "synchroDay", indexS)) {
                        p.setSynchroDay(Integer.parseInt(indexS[0]));
                    }

                    JSONArray startTimes = o.getJSONArray("startTimes");
                    if (startTimes != null) {
                        // Received start times go into a fixed array of 8 and station durations
                        // into one of 12. Slots the response does not send stay 0. An array longer
                        // than that throws, and the exception makes the method return false.
                        int[] times = new int[8];
                        for (int i = 0; i < startTimes.length(); i++) {
                            times[i] = startTimes.getInt(i);
                        }
                        p.setStartTimes(times);
                    }

                    JSONArray stationsDuration = o.getJSONArray("stationsDuration");
                    if (stationsDuration != null) {
                        int[] dureeStations = new int[12];
                        for (int i = 0; i < stationsDuration.length(); i++) {
                            dureeStations[i] = stationsDuration.getInt(i);
                        }
                        p.setDureeStations(dureeStations);
                    }

                    // The stored program is overwritten only after every field has been read, so a
                    // parse failure leaves it as it was.
                    p.copyFieldsToProgram(programs[index]);
                }
            }
        } catch (Exception e) {
            res = false;
        }
        return res;
    }

    /**
     * Turns a response body into a status code: 200 when every program was read, the parsed
     * "error" value when the body has one, and 19 when the body fails to parse or any program
     * fails to read. Programs read before a failure stay written into the product.
     */
    private int litReponse(String rep) {
        int errCode = 19;
        try {
            JSONObject o = new JSONObject(rep);
            boolean ok = true;

            String[] err = new String[1];

            // An "error" field stops all program parsing, even if the body also has programs.
            if (Utils.getJSONValue(o, "error", err)) {
                errCode = Integer.parseInt(err[0]);
            } else {
                if (mProduct.isWateringProduct()) {
                    JSONArray programs = o.getJSONArray("programs");
                    if (programs != null) {
                        for (int i = 0; i < programs.length() && ok; i++) {
                            JSONObject program = (JSONObject) programs.get(i);
                            ok = litProgramme(program, mProduct.irrigationData.mPrograms);
                        }
                    }
                } else if (mProduct.poolProgramming != null) {
                    JSONArray programs = o.getJSONArray("programs");
                    if (programs != null) {
                        // This loop also stops at the product's own number of pool programs, so
                        // extra entries in the response are ignored.
                        for (int i = 0; i < programs.length() && i < mProduct.poolProgramming.mPrograms.length && ok; i++) {
                            JSONObject program = (JSONObject) programs.get(i);
                            ok = readPoolProgram(program, mProduct.poolProgramming.mPrograms);
                        }
                    }
                } else if (mProduct.isAgriculturalProduct()) {
                    JSONArray programs = o.getJSONArray("programs");
                    if (programs != null) {
                        for (int i = 0; i < programs.length() && ok; i++) {
                            JSONObject program = (JSONObject) programs.get(i);
                            ok = readAgriculturalProgram(program, mProduct.agriculturalData.mPrograms);
                        }
                    }
                } else if (mProduct.isLightingProduct()) {
                    JSONArray programs = o.getJSONArray("programs");
                    if (programs != null) {
                        for (int i = 0; i < programs.length() && ok; i++) {
                            JSONObject program = (JSONObject) programs.get(i);
                            ok = readLightingProgram(program, mProduct.lightingData.mLines);
                        }
                    }
                } else if (mProduct.isWaterLevelRegulator()) {
                    JSONArray programs = o.getJSONArray("programs");

                    if (programs != null) {
                        for (int i = 0; i < programs.length() && ok; i++) {
                            JSONObject program = (JSONObject) programs.get(i);
                            ok = readAgriculturalProgram(program, mProduct.agriculturalData.mPrograms);
                        }
                    }
                }

                if (ok) {
                    errCode = 200;
                }
            }
        } catch (Exception e) {
            errCode = 19;
        }
        return errCode;
    }

    /**
     * Reads one agricultural or water level regulator program into a fresh model object, then
     * copies its programming fields into programs at the JSON index. Only indexes 0..5 are
     * written. An index outside that range still returns true.
     */
    private boolean readAgriculturalProgram(JSONObject o, BLAGMistingProgram[] programs) {
        boolean res = false;
        try {
            String[] indexS = new String[1];
            res = Utils.getJSONValue(o, "index", indexS);
            if (res) {
                int index = Integer.parseInt(indexS[0]);
                if (index >= 0 && index < 6) {
                    BLAGMistingProgram p = new BLAGMistingProgram();

                    if (Utils.getJSONValue(o, "name", indexS)) {
                        p.setName(indexS[0]);
                    }

                    if (Utils.getJSONValue(o, "cycle", indexS)) {
                        p.setCycle(Integer.parseInt(indexS[0]));
                    }

                    if (Utils.getJSONValue(o, "weekDays", indexS)) {
                        p.setWeekDays(Integer.parseInt(indexS[0]));
                    }

                    if (Utils.getJSONValue(o, "numberOfDays", indexS)) {
                        p.setPeriodLength(Integer.parseInt(indexS[0]));
                    }

                    if (Utils.getJSONValue(o, "synchroDay", indexS)) {
                        p.setSynchroDay(Integer.parseInt(indexS[0]));
                    }

                    JSONArray windows = o.getJSONArray("windows");
                    if (windows != null) {
                        // Four windows are prepared. A response with more than four windows
                        // throws, and the exception makes the method return false.
                        BLAGMistingStartEnd[] sts = new BLAGMistingStartEnd[4];
                        for (int i = 0; i < 4; i++) {
                            sts[i] = new BLAGMistingStartEnd();
                        }
                        for (int i = 0; i < windows.length(); i++) {

                            // Each window's start, end, off and on values are copied into the new
                            // program's own start/end object before the program is copied to the
                            // product.
                            sts[i].setFromTime(windows.getJSONObject(i).getInt("start"));
                            sts[i].setUptoTime(windows.getJSONObject(i).getInt("end"));
                            sts[i].setIntervalTime(windows.getJSONObject(i).getInt("off"));
                            sts[i].setMistingTime(windows.getJSONObject(i).getInt("on"));
                            sts[i].copyFieldsToStartEnd(p.mStartEnds[i]);
                        }
                    }
                    p.copyProgrammingFieldsToProgram(programs[index]);
                }
            }
        } catch (Exception e) {
            res = false;
        }
        return res;
    }

    /**
     * Lighting lines for LR pool extender products are skipped and reported as read.
     */
    private boolean readLightingProgram(JSONObject o, RelayLine[] programs) {
        boolean res = true;

        if (!mProduct.isLRPoolExtender()) {
            try {
                String[] indexS = new String[1];
                res = Utils.getJSONValue(o, "index", indexS);
                if (res) {
                    int index = Integer.parseInt(indexS[0]);
                    // Only line indexes 0..3 are written. A line outside that range is ignored but
                    // still reported as read.
                    if (index >= 0 && index < 4) {
                        RelayLine l = new RelayLine();
                        JSONObject chars = o.getJSONObject("programCharacteristics");
                        if (chars.has("isRandom")) {
                            // isRandom may arrive as a number or a boolean. A number is used as
                            // is, while a boolean true becomes 1 and false becomes 0. Any non-zero
                            // value marks the line as random.
                            l.setRandom(chars.optInt("isRandom", chars.optBoolean("isRandom") ? 1 : 0) != 0);
                        }

                        if (chars.has("mode")) {
                            l.setMode(RelayLine.LightingMode.fromIntValue(chars.getInt("mode")));
                        }

                        if (Utils.getJSONValue(o, "name", indexS)) {
                            l.setName(indexS[0]);
                        }

                        l.setMode(RelayLine.LightingMode.fromIntValue(chars.getInt("mode")));

                        // Exactly 8 slots are read from three parallel arrays. A missing array or
                        // one shorter than 8 throws, and the line is then reported as failed.
                        JSONArray startTimes = o.getJSONArray("startTimes");
                        JSONArray endTimes = o.getJSONArray("endTimes");
                        JSONArray startTimesDays = o.getJSONArray("startTimesDays");

                        RelaySlot[] ss = new RelaySlot[8];
                        for (int i = 0; i < 8; i++) {
                            ss[i] = new RelaySlot();
                        }
                        for (int i = 0; i < 8; i++) {
                            // Times are stored as received. A -1 sent for a 1440 slot on write
                            // therefore comes back as -1, not as 1440.
                            ss[i].setTime(startTimes.getInt(i), endTimes.getInt(i));
                            ss[i].setDays(startTimesDays.getInt(i));
                            ss[i].copyFieldsTo(l.mSlots[i]);
                        }
                        // Only the programming fields of the new line are copied into the stored
                        // line at that index.
                        l.copyProgramingFieldsTo(programs[index]);
                    }
                }
            } catch (Exception e) {
                res = false;
            }
        }

        return res;
    }

    /**
     * Pool programs in a response are accepted without reading, so the stored pool programs are
     * never changed by a response.
     */
    private boolean readPoolProgram(JSONObject o, PoolProgram[] poolPrograms) {
        return true;
    }

    @Override
    public int litReponseGET(String rep) {
        return litReponse(rep);
    }

    @Override
    public int litReponsePOST(String rep) {
        return litReponse(rep);
    }

    /**
     * Gives the number of program slots that fit in one request, by family and in the same order
     * as the tests below. Pool products take 3, and any family not listed takes 12.
     */
    private static int getMaxProgramNumberByRequest(Product p) {
        if (p.isWateringProduct()) {
            return 12;
        } else if (p.isLightingProduct()) {
            return 4;
        } else if (p.isPoolProgrammingProduct()) {
            return 3;
        } else if (p.isAgriculturalProduct()) {
            return 6;
        }

        return 12;
    }

    /**
     * Builds the requests needed to cover every program slot of the product. The request count is
     * the slot total divided by the per-request size, rounded up, and the last request holds the
     * remainder. The families in use here give one request each: watering covers 0..11, lighting
     * 0..3, pool 0..2 and agricultural 0..5.
     */
    public static ArrayList<URLPrograms> getProgramsRequests(Product p) {
        int nbMaxProgrammes = 12;
        if (p.isWateringProduct()) {
            nbMaxProgrammes = 12;
        } else if (p.isLightingProduct()) {
            nbMaxProgrammes = 4;
        } else if (p.isPoolProgrammingProduct()) {
            nbMaxProgrammes = 3;
        } else if (p.isAgriculturalProduct() || p.isWaterLevelRegulator()) {
            nbMaxProgrammes = 6;
        }

        int nbRequests = nbMaxProgrammes / getMaxProgramNumberByRequest(p);
        if (nbMaxProgrammes % getMaxProgramNumberByRequest(p) != 0) {
            nbRequests++;
        }

        ArrayList<URLPrograms> res = new ArrayList<>();
        for (int requestIndex = 0; requestIndex < nbRequests; requestIndex++) {
            int[] ids;
            // A request gets the full size while its end stays within the total, otherwise it gets
            // only the remainder.
            if ((requestIndex + 1) * getMaxProgramNumberByRequest(p) <= nbMaxProgrammes) {
                ids = new int[getMaxProgramNumberByRequest(p)];
            } else {
                ids = new int[nbMaxProgrammes % getMaxProgramNumberByRequest(p)];
            }

            for (int i = 0; i < ids.length; i++) {
                // Ids are consecutive: request r holds r times the per-request size plus 0, 1, 2
                // and so on.
                ids[i] = requestIndex * getMaxProgramNumberByRequest(p) + i;
            }

            URLPrograms url = new URLPrograms(p, ids);
            res.add(url);
        }

        return res;
    }
}
