/*
 * Holds a settings record made of a duration, a program choice and a nested set of pool dimensions
 * and shapes, and moves it between objects and JSON. Each enum keeps a fixed integer code, and
 * that code is what goes into JSON. Each enum maps an unknown code back to a default constant
 * rather than failing. Encoding skips values still at their unset markers (-1 for numbers, null
 * for enums), and decoding fills missing keys with defaults. Display text for each enum comes from
 * string resources reached through the App singleton.
 */
package fr.welmevio.connectedpool.data_model.models;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

import org.json.JSONException;
import org.json.JSONObject;

public class SweelerRobotData {
    private static final String JSON_CTES_DURATION = "duration";
    private static final String JSON_CTES_PROGRAM = "program";
    private static final String JSON_CTES_POOL_CHARACTERISTICS = "poolCharacteristics";

    public int duration;
    public Program program;
    public PoolCharacteristics poolCharacteristics;

    /**
     * Starts with a non-null PoolCharacteristics so that jsonDecode can decode into it without
     * creating one. Duration 120 matches the fallback used in jsonDecode.
     */
    public SweelerRobotData() {
        duration = 120;
        program = Program.floor;
        poolCharacteristics = new PoolCharacteristics();
    }

    /**
     * Returns true at the first field that differs, checking the top-level fields and then five
     * pool fields. Enums are compared by identity, which holds because each enum constant is a
     * single instance. Doubles are compared exactly, so two unset -1 values count as equal. Two
     * freshly constructed instances return false.
     */
    public boolean isDifferent(SweelerRobotData sweelerRobotDataToCompare) {
        if (sweelerRobotDataToCompare.duration != duration) {
            return true;
        }
        if (sweelerRobotDataToCompare.program != program) {
            return true;
        }
        if (sweelerRobotDataToCompare.poolCharacteristics.diameter != poolCharacteristics.diameter) {
            return true;
        }
        if (sweelerRobotDataToCompare.poolCharacteristics.floorShape != poolCharacteristics.floorShape) {
            return true;
        }
        if (sweelerRobotDataToCompare.poolCharacteristics.length != poolCharacteristics.length) {
            return true;
        }
        if (sweelerRobotDataToCompare.poolCharacteristics.width != poolCharacteristics.width) {
            return true;
        }
        return sweelerRobotDataToCompare.poolCharacteristics.shape != poolCharacteristics.shape;
    }

    public void copyFieldsTo(SweelerRobotData sweelerRobotDataToCopyTo) {
        sweelerRobotDataToCopyTo.duration = this.duration;
        sweelerRobotDataToCopyTo.program = this.program;
        // The pool characteristics are copied into a new instance, so later edits to either
        // object's pool characteristics do not show in the other.
        PoolCharacteristics poolCharacteristicsCopy = null;
        // A null source leaves the target with null pool characteristics rather than an empty
        // instance.
        if (this.poolCharacteristics != null) {
            poolCharacteristicsCopy = new PoolCharacteristics();
            this.poolCharacteristics.copyFieldsTo(poolCharacteristicsCopy);
        }
        sweelerRobotDataToCopyTo.poolCharacteristics = poolCharacteristicsCopy;
    }

    /**
     * Each put has its own try block, so a failure on one key does not stop the others from being
     * written. Duration is always written. The program is stored as its intValue and is left out
     * when null.
     */
    public void jsonEncode(JSONObject jSonObject) {
        try {
            jSonObject.put(JSON_CTES_DURATION, duration);
        } catch (JSONException ignored) {
        }
        try {
            if (program != null) {
                jSonObject.put(JSON_CTES_PROGRAM, program.intValue);
            }
        } catch (JSONException ignored) {
        }
        try {
            // Pool characteristics go in as a nested object, and an instance with every field
            // unset produces an empty object.
            if (poolCharacteristics != null) {
                JSONObject poolCharacteristicsJsonObject = new JSONObject();
                poolCharacteristics.jsonEncode(poolCharacteristicsJsonObject);
                jSonObject.put(JSON_CTES_POOL_CHARACTERISTICS, poolCharacteristicsJsonObject);
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * A missing duration becomes 120, and a missing program becomes code 0, which is floor. An
     * unknown code such as 7 also falls back to floor through fromIntValue. When the pool key is
     * absent or not an object, getJSONObject throws, the exception is swallowed, and the current
     * poolCharacteristics stay as they were. This method expects poolCharacteristics to be
     * non-null, as the constructor leaves it.
     */
    public void jsonDecode(JSONObject jSonObject) {
        duration = jSonObject.optInt(JSON_CTES_DURATION, 120);
        program = Program.fromIntValue(jSonObject.optInt(JSON_CTES_PROGRAM, 0));
        try {
            JSONObject poolCharacteristicsJsonObject = jSonObject.getJSONObject(JSON_CTES_POOL_CHARACTERISTICS);
            poolCharacteristics.jsonDecode(poolCharacteristicsJsonObject);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Uses -1 in the numeric fields and null in the enum fields to mean "not set". Encoding checks
     * against these markers, and decoding restores them for missing keys.
     */
    public static class PoolCharacteristics {
        private static final String JSON_CTES_LENGTH = "length";
        private static final String JSON_CTES_HEIGHT = "height";
        private static final String JSON_CTES_WIDTH = "width";
        private static final String JSON_CTES_DIAMETER = "diameter";
        private static final String JSON_CTES_SHAPE = "shape";
        private static final String JSON_CTES_FLOOR_SHAPE = "floorShape";

        public double length;
        public double width;
        public double diameter;
        public Shape shape;
        public FloorShape floorShape;

        public PoolCharacteristics() {
            length = -1;
            width = -1;
            diameter = -1;
            shape = null;
            floorShape = null;
        }

        public void copyFieldsTo(PoolCharacteristics poolCharacteristicsToCopyTo) {
            poolCharacteristicsToCopyTo.length = this.length;
            poolCharacteristicsToCopyTo.width = this.width;
            poolCharacteristicsToCopyTo.diameter = this.diameter;
            poolCharacteristicsToCopyTo.shape = this.shape;
            poolCharacteristicsToCopyTo.floorShape = this.floorShape;
        }

        /**
         * Writes the same keys under the same skip rules as jsonEncode, so both produce identical
         * JSON for the same state.
         */
        public void jsonIJCEncode(JSONObject jSonObject) {
            try {
                // The test is an exact comparison, so a real value of -1.0 cannot be written and
                // is treated as unset.
                if (length != -1) {
                    jSonObject.put(JSON_CTES_LENGTH, length);
                }
            } catch (JSONException ignored) {
            }
            try {
                if (width != -1) {
                    jSonObject.put(JSON_CTES_WIDTH, width);
                }
            } catch (JSONException ignored) {
            }
            try {
                if (diameter != -1) {
                    jSonObject.put(JSON_CTES_DIAMETER, diameter);
                }
            } catch (JSONException ignored) {
            }
            try {
                if (shape != null) {
                    jSonObject.put(JSON_CTES_SHAPE, shape.intValue);
                }
            } catch (JSONException ignored) {
            }
            try {
                if (floorShape != null) {
                    jSonObject.put(JSON_CTES_FLOOR_SHAPE, floorShape.intValue);
                }
            } catch (JSONException ignored) {
            }
        }

        public void jsonEncode(JSONObject jSonObject) {
            try {
                if (length != -1) {
                    jSonObject.put(JSON_CTES_LENGTH, length);
                }
            } catch (JSONException ignored) {
            }
            try {
                if (width != -1) {
                    jSonObject.put(JSON_CTES_WIDTH, width);
                }
            } catch (JSONException ignored) {
            }
            try {
                if (diameter != -1) {
                    jSonObject.put(JSON_CTES_DIAMETER, diameter);
                }
            } catch (JSONException ignored) {
            }
            try {
                if (shape != null) {
                    jSonObject.put(JSON_CTES_SHAPE, shape.intValue);
                }
            } catch (JSONException ignored) {
            }
            try {
                if (floorShape != null) {
                    jSonObject.put(JSON_CTES_FLOOR_SHAPE, floorShape.intValue);
                }
            } catch (JSONException ignored) {
            }
        }

        /**
         * Each numeric field is reset to -1 when its key is missing, while the enum fields are
         * only overwritten when a value is present.
         */
        public void jsonDecode(JSONObject jSonObject) {
            // Reads "length" first and falls back to "height", then to -1. For example, {"height":
            // 5} gives length 5. jsonEncode only ever writes "length".
            length = jSonObject.optDouble(JSON_CTES_LENGTH, jSonObject.optDouble(JSON_CTES_HEIGHT, -1));
            width = jSonObject.optDouble(JSON_CTES_WIDTH, -1);
            diameter = jSonObject.optDouble(JSON_CTES_DIAMETER, -1);
            try {
                // isNull is true both for an absent key and for an explicit JSON null, and in
                // either case shape keeps its previous value. A non-numeric value makes getInt
                // throw, which is caught and also leaves shape unchanged. An unknown code maps to
                // rectangular.
                if (jSonObject.isNull(JSON_CTES_SHAPE)) {
                } else {
                    shape = Shape.fromIntValue(jSonObject.getInt(JSON_CTES_SHAPE));
                }
            } catch (JSONException ignored) {
            }
            try {
                if (jSonObject.isNull(JSON_CTES_FLOOR_SHAPE)) {
                } else {
                    floorShape = FloorShape.fromIntValue(jSonObject.getInt(JSON_CTES_FLOOR_SHAPE));
                }
            } catch (JSONException ignored) {
            }
        }
        /**
         * Applies the same reading rules as jsonDecode, including the "height" fallback and
         * keeping the enum fields when their keys are absent.
         */
        public void jsonIJCDecode(JSONObject jSonObject) {
            length = jSonObject.optDouble(JSON_CTES_LENGTH, jSonObject.optDouble(JSON_CTES_HEIGHT, -1));
            width = jSonObject.optDouble(JSON_CTES_WIDTH, -1);
            diameter = jSonObject.optDouble(JSON_CTES_DIAMETER, -1);
            try {
                if (jSonObject.isNull(JSON_CTES_SHAPE)) {
                } else {
                    shape = Shape.fromIntValue(jSonObject.getInt(JSON_CTES_SHAPE));
                }
            } catch (JSONException ignored) {
            }
            try {
                if (jSonObject.isNull(JSON_CTES_FLOOR_SHAPE)) {
                } else {
                    floorShape = FloorShape.fromIntValue(jSonObject.getInt(JSON_CTES_FLOOR_SHAPE));
                }
            } catch (JSONException ignored) {
            }
        }

        /**
         * The intValue codes 0 to 3 are what encoding stores. Changing them would change how
         * previously stored JSON is read back.
         */
        public enum Shape {
            rectangular(0),
            circular(1),
            oval(2),
            other(3);

            public int intValue;

            Shape(int i) {
                intValue = i;
            }

            /**
             * Scans the constants in declaration order. A code with no match, for example 9,
             * returns rectangular instead of null.
             */
            public static Shape fromIntValue(int i) {
                for (Shape shape : values()) {
                    if (shape.intValue == i) {
                        return shape;
                    }
                }
                return rectangular;
            }

            /**
             * Looks up localized text through App.getInstance(), so it needs the application
             * instance to be available. The default branch cannot be reached with the four current
             * constants.
             */
            @Override
            public String toString() {
                switch (this) {
                    case rectangular:
                        return App.getInstance().getString(R.string.rectangular);
                    case circular:
                        return App.getInstance().getString(R.string.circular);
                    case oval:
                        return App.getInstance().getString(R.string.oval);
                    case other:
                        return App.getInstance().getString(R.string.other);
                    default:
                        return "";
                }
            }
        }

        public enum FloorShape {
            Flat(0),
            Slope(1),
            Diamond(2);

            public int intValue;

            FloorShape(int i) {
                intValue = i;
            }

            /**
             * An unmatched code, for example 5, falls back to Flat, so decoding never yields null
             * from a present value.
             */
            public static FloorShape fromIntValue(int i) {
                for (FloorShape floorShape : values()) {
                    if (floorShape.intValue == i) {
                        return floorShape;
                    }
                }
                return Flat;
            }

            @Override
            public String toString() {
                switch (this) {
                    case Flat:
                        return App.getInstance().getString(R.string.flat);
                    case Slope:
                        return App.getInstance().getString(R.string.sloped);
                    case Diamond:
                        return App.getInstance().getString(R.string.diamond);
                    default:
                        return "";
                }
            }
        }
    }

    /**
     * Codes 0 to 3 are stored in JSON, and code 0 (floor) is also the default used by the
     * constructor and by jsonDecode.
     */
    public enum Program {
        floor(0),
        walls(1),
        floorAndWalls(2),
        cyclingFloorAndWalls(3);

        public int intValue;

        Program(int i) {
            intValue = i;
        }

        /**
         * Returns floor for any code outside 0 to 3, including negative numbers.
         */
        public static Program fromIntValue(int i) {
            for (Program program : values()) {
                if (program.intValue == i) {
                    return program;
                }
            }
            return floor;
        }

        /**
         * Returns localized display text from string resources through App.getInstance(). The
         * empty-string branch cannot be reached with the current constants.
         */
        public String getStringRepresentation() {
            switch (this) {
                case floor:
                    return App.getInstance().getString(R.string.floor);
                case walls:
                    return App.getInstance().getString(R.string.poolWall);
                case floorAndWalls:
                    return App.getInstance().getString(R.string.floorAndPoolWall2Times);
                case cyclingFloorAndWalls:
                    return App.getInstance().getString(R.string.floor2TimesAndPoolWall1TimeInCycle);
                default:
                    return "";
            }
        }
    }
}
