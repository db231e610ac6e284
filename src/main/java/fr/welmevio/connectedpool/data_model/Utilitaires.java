/*
 * Static helpers that keep no state, grouped by section. Several read resources through
 * App.getInstance(), so they need the application to exist. The status setters copy values from
 * bundles or lists read from a device into the Product's data objects, match entries by index, and
 * change only what the input holds. The cryptography helpers return upper-case hexadecimal and ""
 * when the cipher fails.
 */
package fr.welmevio.connectedpool.data_model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.models.IrrigationProgram;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the screens and the requesters: sizes and bitmaps, hexadecimal and AES,
 * strings, QR code parameters, and the copy of a device's status answer into a product.
 */
public final class Utilitaires {

    private Utilitaires() {
    }

    /////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// SIZES
    /////////////////////////////////////////////////////////////////////////////////

    public static float convertDpToPixel(float dp, Context context) {
        // densityDpi over the default 160: at 480 dpi the factor is 3, so 2 dp gives 6 px.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static int getStatusBarHeight(Context context) {
        // Looks the platform dimension up by name; returns 0 when the platform has no such
        // resource.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static int getNavigationBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * How many 180 dp wide columns fit across the screen, at least one.
     */
    public static int calculateNoOfColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // For example, 1080 px at density 2.625 is about 411 dp, which gives 2 columns.
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        return Math.max(1, (int) (dpWidth / 180));
    }

    /////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// BITMAPS
    /////////////////////////////////////////////////////////////////////////////////

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A bitmap drawable's own bitmap is returned, not a copy; any other drawable is drawn into
        // a new bitmap.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();
        // Drawables with no intrinsic size report -1, so the bitmap is kept at least 1×1, since
        // createBitmap rejects zero sizes.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The picture painted with a vertical gradient from startColor (top) to endColor (bottom),
     * keeping its shape (alpha).
     */
    public static Bitmap addGradient(Bitmap source, int startColor, int endColor) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, 0, 0, null);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 0, height, startColor, endColor, Shader.TileMode.CLAMP));
        // SRC_IN keeps the gradient only where the source drawn first is opaque, using the
        // source's alpha, so the shape survives with new colours.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawRect(0, 0, width, height, paint);
        return result;
    }

    /**
     * Decodes a picture resource at the largest power-of-two reduction that still covers the
     * requested size.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        int inSampleSize = 1;
        // The image is reduced only when both requested sizes are positive and it is larger than
        // the request.
        if (reqWidth > 0 && reqHeight > 0 && (options.outHeight > reqHeight || options.outWidth > reqWidth)) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            // For example, a 2000×1000 image for a 300×200 request: halves of 1000×500 let the
            // factor grow to 2 and then 4, and at 4 the next check fails (125 < 200). The result
            // is 500×250, which still covers the request.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
                inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
        // decodeResource gives null for resources that are not bitmaps, such as vector drawables;
        // these are drawn at their intrinsic size instead, without the requested reduction.
        if (bitmap == null && resId != 0) {
            Drawable drawable = ContextCompat.getDrawable(App.getInstance(), resId);
            if (drawable != null)
                bitmap = drawableToBitmap(drawable);
        }
        return bitmap;
    }

    /**
     * The part of bitmap inside rect (clipped to the bitmap).
     */
    public static Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        Rect bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // intersect shrinks bounds to the overlap; with no overlap the whole bitmap comes back
        // unchanged.
        if (!bounds.intersect(rect) || bounds.isEmpty())
            return bitmap;
        return Bitmap.createBitmap(bitmap, bounds.left, bounds.top, bounds.width(), bounds.height());
    }

    /**
     * The picture drawn over a soft shadow, to put behind a view.
     */
    public static Drawable getShadowDrawable(View view, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(view.getContext(), drawableId);
        if (drawable == null)
            return null;
        Bitmap bitmap = drawableToBitmap(drawable);
        // The shadow offset is 2 dp. The result grows by twice that in each direction: the picture
        // sits one offset in, and its shadow copy two offsets in, toward the bottom right.
        int shadow = Math.round(convertDpToPixel(2, view.getContext()));
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + 2 * shadow, bitmap.getHeight() + 2 * shadow, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The colour filter turns every pixel translucent black while keeping its alpha, which
        // makes the silhouette used as the shadow.
        shadowPaint.setColorFilter(new android.graphics.PorterDuffColorFilter(0x40000000, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 2 * shadow, 2 * shadow, shadowPaint);
        canvas.drawBitmap(bitmap, shadow, shadow, null);
        return new BitmapDrawable(view.getResources(), result);
    }

    /////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// NUMBERS AND STRINGS
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * Half-up rounding: 2.345 to 2 decimals gives 2.35.
     */
    public static double roundToDecimal(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return value;
        // Going through Double.toString rounds the decimal as printed. new BigDecimal(2.345) would
        // hold the binary value just below 2.345 and give 2.34.
        return new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * "lundi 3" gives "Lundi 3": the first letter up, the rest as it is.
     */
    public static String getSentenceCasedText(String text) {
        if (text == null || text.isEmpty())
            return text;
        // Only the first character changes case, in the device's locale.
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /**
     * The string resource called name, formatted with args; the name itself when there is none.
     */
    public static String getStringResourceByName(String name, Object... args) {
        Context context = App.getInstance();
        // getIdentifier returns 0 when the app has no string with that name.
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (resId == 0)
            return name;
        return args.length == 0 ? context.getString(resId) : context.getString(resId, args);
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// HEXADECIMAL AND CRYPTOGRAPHY
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * {0x1A, 0xFF} gives "1AFF".
     */
    public static String toHexa(byte[] bytes) {
        if (bytes == null)
            return "";
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            builder.append(String.format("%02X", b & 0xFF));
        return builder.toString();
    }

    /**
     * "1AFF" gives {0x1A, 0xFF}; an odd last digit is dropped.
     */
    public static byte[] hexStringToByteArray(String hex) {
        // Each pair must be hexadecimal; a pair such as "G1" makes parseInt throw
        // NumberFormatException.
        int length = hex.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    public static String getSha256Hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Hashes the UTF-8 bytes and returns 64 upper-case hexadecimal digits.
            return toHexa(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * A new random AES-128 key, in hexadecimal.
     */
    public static String generateAES128BitsKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // 128 bits gives 16 key bytes, so 32 hexadecimal digits.
        keyGenerator.init(128);
        return toHexa(keyGenerator.generateKey().getEncoded());
    }

    /**
     * data encrypted with key under transformation (e.g. "AES/ECB/NoPadding"), in hexadecimal;
     * "" when the cipher refuses it.
     */
    public static String AES_encrypt(byte[] data, byte[] key, String transformation) {
        return AES_encrypt(data, key, transformation, null);
    }

    /**
     * The same with an initialisation vector (counter block of "AES/CTR/NoPadding").
     */
    public static String AES_encrypt(byte[] data, byte[] key, String transformation, byte[] iv) {
        return AES(Cipher.ENCRYPT_MODE, data, key, transformation, iv);
    }

    public static String AES_decrypt(byte[] data, byte[] key, String transformation, byte[] iv) {
        return AES(Cipher.DECRYPT_MODE, data, key, transformation, iv);
    }

    private static String AES(int mode, byte[] data, byte[] key, String transformation, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            // Modes such as ECB take no IV, and callers pass null for them.
            if (iv != null)
                cipher.init(mode, keySpec, new IvParameterSpec(iv));
            else
                cipher.init(mode, keySpec);
            byte[] input = data;
            // block modes without padding take whole blocks: the last one is completed with zeros
            if (transformation.contains("ECB") && transformation.contains("NoPadding") && data.length % 16 != 0) {
                input = new byte[(data.length / 16 + 1) * 16];
                System.arraycopy(data, 0, input, 0, data.length);
            }
            return toHexa(cipher.doFinal(input));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// QR CODES
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * The parameters a product's QR code carries ("type", "serialNumber", "controllers",
     * "boardKind"...): either a JSON object, or a link whose query holds them
     * ("...?type=3&serialNumber=...") . null when the text is neither.
     */
    public static JSONObject getParamsFromQRCode(String qrCode, Product.ProductCategory productCategory) {
        if (qrCode == null)
            return null;
        String text = qrCode.trim();
        // JSON is tried first; any text that is not a JSON object falls through to reading it as a
        // link.
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
        }
        Uri uri = Uri.parse(text);
        // Text without a query, such as a bare serial number, gives null.
        if (uri == null || uri.getEncodedQuery() == null)
            return null;
        JSONObject params = new JSONObject();
        try {
            for (String name : uri.getQueryParameterNames()) {
                String value = uri.getQueryParameter(name);
                // Whole numbers are stored as Long, so readers get numbers: "type=3" gives 3 and
                // "0012" gives 12. A number too large for a long throws, and the result is null.
                if (value != null && value.matches("-?\\d+"))
                    params.put(name, Long.parseLong(value));
                else
                    params.put(name, value);
            }
        } catch (JSONException | NumberFormatException e) {
            return null;
        }
        // A query with no named parameters also gives null.
        return params.length() > 0 ? params : null;
    }

    /**
     * A copy of the QR code parameters with the serial number to compare. The serial numbers read
     * here come in clear, so they are copied as they are.
     */
    public static JSONObject putDecryptedWaterairSerialNumber(JSONObject params) {
        if (params == null)
            return new JSONObject();
        try {
            // The round trip through text makes an independent copy, so later changes to it do not
            // reach params.
            return new JSONObject(params.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// STATUS OF A DEVICE
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * For a device reached through the platform: whether its last programming has reached it.
     */
    public static String statusString(Product device) {
        // A programming changed after its last send is still waiting; equal times count as
        // synchronised.
        long programmingUpdatedAt = WFBLUtils.getDateMillis(device.generalData.getProgrammingUpdatedAt());
        long programmingSentAt = WFBLUtils.getDateMillis(device.generalData.getProgrammingSentAt());
        if (programmingUpdatedAt > programmingSentAt)
            return App.getInstance().getString(R.string.waitingForSynchronization);
        return App.getInstance().getString(R.string.synchroOK);
    }

    /**
     * "" when the watering programs can be sent; otherwise what is missing: a program that waters
     * a station needs a start time, and a week cycle needs a day.
     */
    public static String checkConsistencyIrrigation(Product product) {
        String errorMsg = "";
        if (product.irrigationData == null)
            return errorMsg;
        boolean noStart = false;
        boolean noDay = false;
        for (IrrigationProgram program : product.irrigationData.mPrograms) {
            boolean waters = false;
            // Only a program with at least one station duration above 0 is checked; the others are
            // skipped.
            for (int duree : program.getDureeStations())
                if (duree > 0)
                    waters = true;
            if (!waters)
                continue;
            boolean hasStart = false;
            // -1 marks an unused start slot.
            for (int startTime : program.getStartTimes())
                if (startTime != -1)
                    hasStart = true;
            if (!hasStart)
                noStart = true;
            if (program.getCycle() == IrrigationProgram.CYCLE_WEEK_DAYS && program.getWeekDays() == 0)
                noDay = true;
        }
        // When both problems occur, both messages are joined in this order.
        if (noStart)
            errorMsg += App.getInstance().getString(R.string.sansdemarrage);
        if (noDay)
            errorMsg += App.getInstance().getString(R.string.aucunjour);
        return errorMsg;
    }

    /**
     * "" when the lighting lines can be sent; otherwise a set slot runs on no day.
     */
    public static String checkConsistencyRelay(Product product) {
        if (product.lightingData == null)
            return "";
        for (RelayLine line : product.lightingData.mLines)
            for (int i = 0; i < line.mSlots.length; i++) {
                int[] from = new int[1];
                int[] to = new int[1];
                line.mSlots[i].getTime(from, to);
                // A slot with neither bound at 1440 and no day set ends the check with the no-day
                // message.
                if (from[0] != 1440 && to[0] != 1440 && line.mSlots[i].getDays() == 0)
                    return App.getInstance().getString(R.string.aucunjour);
            }
        return "";
    }

    /**
     * Bundle keys of the status answers, as the frame and XML readers fill them.
     */
    public static final String STATUS_OFF_STATE = "offState";
    public static final String STATUS_MANUAL_ORIGIN = "orgManuel";
    public static final String STATUS_PROGRAM = "encoursPgm";
    public static final String STATUS_STATION = "encoursStation";
    public static final String STATUS_REMAINING = "dureeRestante";
    public static final String STATUS_SENSOR_ALERT = "sensorAlert";
    public static final String STATUS_MISTING_STATE = "mistingState";
    public static final String STATUS_LINE_STATE = "state";
    public static final String STATUS_LINE_ORIGIN = "origin";
    public static final String STATUS_LINE_TIME_LEFT = "timeLeft";
    public static final String STATUS_LINE_ON_TIME = "onTime";
    public static final String STATUS_NAME = "nom";
    public static final String STATUS_ANOMALY = "anomalie";

    /**
     * Accepts numbers, numeric text and booleans: " 5 " gives 5, true gives 1, and "abc" or any
     * other type gives the default.
     */
    private static int getInt(Bundle bundle, String key, int defaultValue) {
        Object value = bundle.get(key);
        if (value instanceof Number)
            return ((Number) value).intValue();
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        if (value instanceof Boolean)
            return ((Boolean) value) ? 1 : 0;
        return defaultValue;
    }

    private static boolean getBoolean(Bundle bundle, String key, boolean defaultValue) {
        Object value = bundle.get(key);
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value == null)
            return defaultValue;
        // Anything other than a boolean goes through getInt: "1" gives true and 0 gives false.
        return getInt(bundle, key, defaultValue ? 1 : 0) != 0;
    }

    /**
     * The watering status: off state, running program and station, remaining time, sensor alert.
     * Absent keys keep the current values.
     */
    public static void setStatusIrrigation(Product product, Bundle infos) {
        if (infos == null || product.irrigationStatusData == null)
            return;
        // Each field is written only if its key is present. An unreadable off state keeps the
        // current value, while the other fields fall back to 0 or false.
        if (infos.containsKey(STATUS_OFF_STATE))
            product.irrigationStatusData.setOffState(getInt(infos, STATUS_OFF_STATE, product.irrigationStatusData.getOffState()));
        if (infos.containsKey(STATUS_MANUAL_ORIGIN))
            product.irrigationStatusData.setOrgManuel(getBoolean(infos, STATUS_MANUAL_ORIGIN, false));
        if (infos.containsKey(STATUS_PROGRAM))
            product.irrigationStatusData.setEncoursPgm(getInt(infos, STATUS_PROGRAM, 0));
        if (infos.containsKey(STATUS_STATION))
            product.irrigationStatusData.setEncoursStation(getInt(infos, STATUS_STATION, 0));
        if (infos.containsKey(STATUS_REMAINING))
            product.irrigationStatusData.setDureeRestante(getInt(infos, STATUS_REMAINING, 0));
        if (infos.containsKey(STATUS_SENSOR_ALERT))
            product.irrigationStatusData.setSensorAlert(getBoolean(infos, STATUS_SENSOR_ALERT, false));
    }

    /**
     * One bundle per station, in order: its name ("nom") and its anomaly flag ("anomalie").
     */
    public static void setStatusIrrigationStation(Product product, ArrayList<Bundle> outputs) {
        for (int i = 0; i < outputs.size(); i++) {
            Bundle output = outputs.get(i);
            if (output == null)
                continue;
            // Bundle i pairs with station i. Names beyond the product's stations are dropped, but
            // their anomaly flags are still passed on by index.
            if (product.outputs != null && i < product.outputs.size()) {
                String name = output.getString(STATUS_NAME);
                if (name != null && !name.isEmpty())
                    product.outputs.get(i).setName(name);
            }
            if (product.irrigationStatusData != null && output.containsKey(STATUS_ANOMALY))
                product.irrigationStatusData.setStationAnomaly(i, getBoolean(output, STATUS_ANOMALY, false));
        }
    }

    /**
     * Stations read from the device, in order: their names and master valve / sensor flags.
     */
    public static <T extends Output> void setStatusIrrigationStation(Product product, java.util.List<T> outputs) {
        if (product.outputs == null)
            return;
        // Stops at the shorter of the two lists, so extra stations on either side are ignored.
        for (int i = 0; i < outputs.size() && i < product.outputs.size(); i++) {
            Output output = outputs.get(i);
            if (output == null)
                continue;
            product.outputs.get(i).setName(output.getName());
            product.outputs.get(i).setUseMasterValve(output.getUseMasterValve());
            product.outputs.get(i).setUseSensor(output.getUseSensor());
        }
    }

    /**
     * One bundle per program, in order: its name ("nom").
     */
    public static void setStatusIrrigationPrograms(Product product, ArrayList<Bundle> programmes) {
        if (product.irrigationData == null)
            return;
        // mPrograms has a fixed length, so programs beyond it are ignored; empty names keep the
        // current name.
        for (int i = 0; i < programmes.size() && i < product.irrigationData.mPrograms.length; i++) {
            Bundle programme = programmes.get(i);
            String name = programme != null ? programme.getString(STATUS_NAME) : null;
            if (name != null && !name.isEmpty())
                product.irrigationData.mPrograms[i].setName(name);
        }
    }

    /**
     * Programs read from the device, in order, copied into the product's programming.
     */
    public static <T extends IrrigationProgram> void setStatusIrrigationPrograms(Product product, java.util.List<T> programmes) {
        if (product.irrigationData == null)
            return;
        for (int i = 0; i < programmes.size() && i < product.irrigationData.mPrograms.length; i++)
            if (programmes.get(i) != null)
                programmes.get(i).copyFieldsToProgram(product.irrigationData.mPrograms[i]);
    }

    /**
     * The misting state of a watering product in misting mode.
     */
    public static void setMistingStatus(Product product, Bundle infos) {
        if (infos == null || product.mistingData == null)
            return;
        if (infos.containsKey(STATUS_MISTING_STATE)) {
            int mistingState = getInt(infos, STATUS_MISTING_STATE, product.mistingData.getMistingState());
            product.mistingData.setMistingState(mistingState);
            // The on/off flag is derived from the state, so any non-zero state means misting is
            // on.
            product.mistingData.setMisting(mistingState != 0);
        }
    }

    /**
     * The sensor alert of an agricultural controller (the per-output state comes as an
     * AgriculturalStatusData).
     */
    public static void setAgriculturalStatus(Product product, Bundle infos) {
        if (infos == null || product.agriculturalStatusData == null)
            return;
        if (infos.containsKey(STATUS_SENSOR_ALERT))
            product.agriculturalStatusData.setSensorAlert(getBoolean(infos, STATUS_SENSOR_ALERT, false));
    }

    /**
     * One bundle per line, in order: state, origin, time left and time on.
     */
    public static void setLightingStatus(Product product, ArrayList<Bundle> lines) {
        if (product.lightingStatusData == null)
            return;
        for (int i = 0; i < lines.size() && i < product.lightingStatusData.mLineState.length; i++) {
            Bundle line = lines.get(i);
            if (line == null)
                continue;
            // Each of the three values defaults to the line's current value, so a bundle missing a
            // key keeps it while setState still writes all three together.
            product.lightingStatusData.setState(i,
                    getInt(line, STATUS_LINE_STATE, product.lightingStatusData.getState(i)),
                    getInt(line, STATUS_LINE_ORIGIN, product.lightingStatusData.getOrigin(i)),
                    getInt(line, STATUS_LINE_TIME_LEFT, product.lightingStatusData.getTimeLeft(i)));
            if (line.containsKey(STATUS_LINE_ON_TIME))
                product.lightingStatusData.setONTime(i, getInt(line, STATUS_LINE_ON_TIME, 0));
        }
    }

    /**
     * The general part of a lighting status: the lines it lists under "lightingStatus".
     */
    public static void setLightingStatus(Product product, Bundle infos) {
        if (infos == null)
            return;
        // The lines arrive as a parcelable list under "lightingStatus"; without it, nothing
        // changes.
        ArrayList<Bundle> lines = infos.getParcelableArrayList("lightingStatus");
        if (lines != null)
            setLightingStatus(product, lines);
    }
}
