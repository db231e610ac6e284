/*
 * Builds the frame lists that BleManager writes for each request, and turns the notification
 * frames it collects back into one Bundle. Most builders put key and value pairs into a JSON
 * object through request(); the configuration builders first compare the cached product with the
 * product as the device holds it. All of them end in frames(), which adds the checksum and cuts
 * the data into numbered frames. On the way back, messages() joins the frames of each message and
 * checks its checksum. parse() then maps NACK reasons to EVENT codes and decodes answer keys
 * through putAnswer, toInformations, putArray and putValue. The only state kept between calls is
 * the informations Bundle of the last answers that carried one.
 */
package fr.welmevio.connectedpool.com.ble;

import android.os.Bundle;

import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.data_model.models.BLAGMistingProgram;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.IrrigationProgram;
import fr.welmevio.connectedpool.data_model.models.LoRaWANData;
import fr.welmevio.connectedpool.data_model.models.MistingData;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the BLE request frames of a product and parses the answers.
 *
 * A message is an instruction code and a payload, the payload being a JSON object in UTF-8 (empty
 * for most reads). It travels in frames of at most ITLLTRAME (20) bytes:
 *   [0]    instruction code
 *   [1..2] frame number, big endian, bit 7 of [1] set on the last frame of the message
 *   [3..]  up to 17 bytes of the message data: the payload bytes, then one checksum byte, the XOR
 *          of the code and of every payload byte.
 * Example: an empty payload for YIDWF (0x01) is the single frame 01 80 00 01.
 *
 * Requests use the odd codes of CtesBLEWFV4 (plus the few below); the device answers each request
 * message with one message, code + 1 (the YACK code) or YNACK. An answer payload carries the keys the
 * requesters read: "informations" (object), "outputs", "inputs", "programmes", "lignes",
 * "agriculturalPrograms", "brumisation", "devices", "produits", "associes", "dissocies", "monthWB",
 * "TMV", "programmationType", "acquit", ...
 * A YNACK payload gives the reason: {"informations": {"bluetoothkey": n}} (the key must be
 * given), {"informations": {"software": "x.y.z"}} (another protocol version), {"loraBusy": true},
 * else {"erreur": "..."}.
 */
public class FrameManager {

	/** Frame header: code, then the two bytes of the frame number. */
	private static final int FRAME_HEADER = 3;
	/**
	 * Data bytes per frame after the header; frames() cuts and messages() joins on this same size.
	 */
	private static final int FRAME_DATA = CtesBLEWFV4.ITLLTRAME - FRAME_HEADER;

	/** Instructions that CtesBLEWFV4 does not name. */
	static final byte YRDPARAM = 0x29;
	static final byte YWRCODE = 0x2B;
	static final byte YREBOOT = 0x2D;
	static final byte YRADIO = 0x2F;
	static final byte YRESEAU = 0x31;
	static final byte YLORA = 0x33;

	/** Event codes BleManager reports for a YNACK reason, else BleManager.BLE_MANAGER_SUCCESS. */
	public static final String EVENT = "event";
	/**
	 * parse stores one of these under EVENT; when several NACKs in one answer list carry a reason,
	 * the code of the last one stays.
	 */
	public static final int EVENT_PROTOCOL_CHANGE = 5002;
	public static final int EVENT_LORA_BUSY = 5020;
	public static final int EVENT_BLUETOOTH_KEY = 5021;

	private final Product mProduct;
	/**
	 * "informations" of the last answers parsed, null before any.
	 */
	private Bundle mInfoBundle;

	public FrameManager(Product product) {
		this.mProduct = product;
	}

	public Bundle getInfoBundle() {
		return mInfoBundle;
	}

	//region Frames

	/**
	 * One message cut into frames.
	 */
	public static ArrayList<byte[]> frames(byte code, JSONObject payload) {
		// An absent or empty payload sends no JSON, so the message data is the checksum byte
		// alone, which then equals the code.
		byte[] json = (payload == null || payload.length() == 0) ? new byte[0] : payload.toString().getBytes(StandardCharsets.UTF_8);
		byte[] data = new byte[json.length + 1];
		// Seeding with the code ties the checksum to the instruction as well as to the payload;
		// payloadOf recomputes it the same way.
		byte checksum = code;
		for (int i = 0; i < json.length; i++) {
			data[i] = json[i];
			checksum ^= json[i];
		}
		data[json.length] = checksum;

		ArrayList<byte[]> frames = new ArrayList<>();
		// Ceiling division; data always holds at least the checksum byte, so there is at least one
		// frame. Example: a 40-byte payload gives 41 data bytes and (41 + 16) / 17 = 3 frames of
		// 17, 17 and 7 data bytes.
		int count = (data.length + FRAME_DATA - 1) / FRAME_DATA;
		for (int n = 0; n < count; n++) {
			int start = n * FRAME_DATA;
			int length = Math.min(FRAME_DATA, data.length - start);
			byte[] frame = new byte[FRAME_HEADER + length];
			frame[0] = code;
			// The frame number takes 15 bits: bits 8 to 14 go in the low seven bits of [1] and the
			// low byte in [2], leaving bit 7 for the last-frame mark. Example: frame 300 of 301
			// gives [1] = 0x01 | 0x80 = 0x81 and [2] = 0x2C.
			frame[1] = (byte) (((n >> 8) & 0x7F) | (n == count - 1 ? 0x80 : 0));
			frame[2] = (byte) n;
			System.arraycopy(data, start, frame, FRAME_HEADER, length);
			frames.add(frame);
		}
		return frames;
	}

	public static boolean isLastFrame(byte[] frame) {
		// length > 2 means the whole three-byte header is there; a null or shorter frame counts as
		// not last, so BleManager keeps writing or waiting after it.
		return frame != null && frame.length > FRAME_HEADER - 1 && (frame[1] & 0x80) != 0;
	}

	/**
	 * A message put back together from its frames. payload is null when the frames do not follow
	 * each other or the checksum is wrong.
	 */
	public static class Message {
		public final byte code;
		public final JSONObject payload;

		Message(byte code, JSONObject payload) {
			this.code = code;
			this.payload = payload;
		}
	}

	/**
	 * The messages of a list of frames, in order. Frames of a message follow each other, numbered
	 * from 0, the last one marked.
	 */
	public static ArrayList<Message> messages(List<byte[]> frames) {
		ArrayList<Message> messages = new ArrayList<>();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Number the next frame must carry; it goes back to 0 after each marked frame, so every
		// message counts from its own frame 0.
		int expected = 0;
		boolean broken = false;
		for (byte[] frame : frames) {
			// Fragments shorter than a header are dropped without counting, so they neither break
			// the numbering nor add data.
			if (frame == null || frame.length < FRAME_HEADER) {
				continue;
			}
			// Undoes the numbering of frames(): the mark bit is cleared, then the high and low
			// parts are joined.
			int number = ((frame[1] & 0x7F) << 8) | (frame[2] & 0xFF);
			if (number != expected) {
				// A gap or a repeat marks the message broken, but its frames are still read up to
				// the mark, so the next message starts fresh at frame 0 and can still parse.
				broken = true;
			}
			data.write(frame, FRAME_HEADER, frame.length - FRAME_HEADER);
			expected++;
			if (isLastFrame(frame)) {
				// The code comes from the marked frame alone. Unmarked frames left at the end of
				// the list form no message.
				messages.add(new Message(frame[0], broken ? null : payloadOf(frame[0], data.toByteArray())));
				data.reset();
				expected = 0;
				broken = false;
			}
		}
		return messages;
	}

	private static JSONObject payloadOf(byte code, byte[] data) {
		// Only reached when a message has no data bytes at all; there is no checksum to test, so
		// it counts as broken.
		if (data.length == 0) {
			return null;
		}
		byte checksum = code;
		for (int i = 0; i < data.length - 1; i++) {
			checksum ^= data[i];
		}
		// Example: code 0x01 with data {0x01} passes, since nothing is XORed into the 0x01 seed,
		// and then gives an empty payload below.
		if (checksum != data[data.length - 1]) {
			return null;
		}
		if (data.length == 1) {
			return new JSONObject();
		}
		try {
			// The checksum byte is left out of the text; text that does not parse as a JSON object
			// gives null, which parse reports as "trame".
			return new JSONObject(new String(data, 0, data.length - 1, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * keyValues: key, value, key, value... A null value leaves its key out.
	 */
	private static ArrayList<byte[]> request(byte code, Object... keyValues) {
		// An empty keyValues list gives an empty object, which frames() sends as a checksum-only
		// message.
		JSONObject payload = new JSONObject();
		try {
			// The bound i + 1 < length drops a trailing key that has no value; each key must be a
			// String, or the cast throws.
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				payload.put((String) keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			// A put that fails ends the loop; the keys put before it are still sent.
			e.printStackTrace();
		}
		return frames(code, payload);
	}

	private static String date() {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the + 1; Locale.US keeps the digits ASCII whatever
		// the phone's language.
		return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	private static String heure() {
		Calendar c = Calendar.getInstance();
		// HOUR_OF_DAY runs from 0 to 23. date() and heure() read the clock when the frames are
		// built, not when BleManager writes them.
		return String.format(Locale.US, "%02d:%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	//endregion

	//region Identification, time, install and production modes

	public ArrayList<byte[]> identification() {
		// The identification builders differ only in their "version" number;
		// identificationWithNetworkingInformation adds "network": true to version 6.
		return request(CtesBLEWFV4.YIDWF, "version", 4);
	}

	public ArrayList<byte[]> identificationV3() {
		return request(CtesBLEWFV4.YIDWF, "version", 3);
	}

	public ArrayList<byte[]> identificationV5() {
		return request(CtesBLEWFV4.YIDWF, "version", 5);
	}

	public ArrayList<byte[]> identificationV6() {
		return request(CtesBLEWFV4.YIDWF, "version", 6);
	}

	public ArrayList<byte[]> identificationWithNetworkingInformation() {
		return request(CtesBLEWFV4.YIDWF, "version", 6, "network", true);
	}

	public ArrayList<byte[]> readCarac() {
		return request(CtesBLEWFV4.YRDPARAMPROD);
	}

	public ArrayList<byte[]> setTime() {
		// The version 3, 5 and 6 forms below send the same date and time fields; only "version"
		// changes.
		return request(CtesBLEWFV4.YMAH, "version", 4, "date", date(), "heure", heure());
	}

	public ArrayList<byte[]> setTimeV3() {
		return request(CtesBLEWFV4.YMAH, "version", 3, "date", date(), "heure", heure());
	}

	public ArrayList<byte[]> setTimeV5() {
		return request(CtesBLEWFV4.YMAH, "version", 5, "date", date(), "heure", heure());
	}

	public ArrayList<byte[]> setTimeV6() {
		return request(CtesBLEWFV4.YMAH, "version", 6, "date", date(), "heure", heure());
	}

	public ArrayList<byte[]> modeInstall() {
		return request(CtesBLEWFV4.YDEMINST, "version", 4);
	}

	public ArrayList<byte[]> installModeV5() {
		return request(CtesBLEWFV4.YDEMINST, "version", 5);
	}

	public ArrayList<byte[]> installCode() {
		return request(CtesBLEWFV4.YRD_CODE, "version", 4);
	}

	public ArrayList<byte[]> installCodeV5() {
		return request(CtesBLEWFV4.YRD_CODE, "version", 5);
	}

	public ArrayList<byte[]> writeCodeV5(int code) {
		// Carries the key alone, with no "version" entry, unlike installEnd.
		return request(YWRCODE, "bluetoothkey", code);
	}

	public ArrayList<byte[]> installName(String name) {
		return request(CtesBLEWFV4.YINST_NOM, "version", 4, "nom", name);
	}

	public ArrayList<byte[]> installNameV3(String name) {
		return request(CtesBLEWFV4.YINST_NOM, "version", 3, "nom", name);
	}

	public ArrayList<byte[]> installNameV5(String name, int tempoMasterValve) {
		// Only the version 5 form of the install name carries "TMV".
		return request(CtesBLEWFV4.YINST_NOM, "version", 5, "nom", name, "TMV", tempoMasterValve);
	}

	public ArrayList<byte[]> installNameV6(String name) {
		return request(CtesBLEWFV4.YINST_NOM, "version", 6, "nom", name);
	}

	public ArrayList<byte[]> installEnd(int code) {
		// The same "bluetoothkey" field that a YNACK names when the key must be given.
		return request(CtesBLEWFV4.YFININST, "version", 4, "bluetoothkey", code);
	}

	public ArrayList<byte[]> installEndV5(int code) {
		return request(CtesBLEWFV4.YFININST, "version", 5, "bluetoothkey", code);
	}

	public ArrayList<byte[]> installEndV6(int code) {
		return request(CtesBLEWFV4.YFININST, "version", 6, "bluetoothkey", code);
	}

	public ArrayList<byte[]> productionModeV5() {
		return request(CtesBLEWFV4.YDEMPROD);
	}

	public ArrayList<byte[]> endProductionModeV5() {
		return request(CtesBLEWFV4.YFINPROD);
	}

	public ArrayList<byte[]> bootloaderV5() {
		return request(CtesBLEWFV4.YBOOTLOADER);
	}

	public ArrayList<byte[]> factoryResetV5() {
		return request(CtesBLEWFV4.YRAZ);
	}

	public ArrayList<byte[]> reboot() {
		return request(YREBOOT);
	}

	//endregion

	//region Names

	public ArrayList<byte[]> writeName(String name) {
		return request(CtesBLEWFV4.YWRNOM, "version", 4, "nom", name);
	}

	public ArrayList<byte[]> writeNameV5(String name) {
		return request(CtesBLEWFV4.YWRNOM, "version", 5, "nom", name);
	}

	public ArrayList<byte[]> writeNameV6(String name) {
		return request(CtesBLEWFV4.YWRNOM, "version", 6, "nom", name);
	}

	public ArrayList<byte[]> writeOutputNameV5(String name, int index) {
		return request(CtesBLEWFV4.YWRNOM, "version", 5, "nom", name, "output", index);
	}

	//endregion

	//region Status

	public ArrayList<byte[]> status(int nbOut) {
		// Version 4 asks for nbOut outputs; the later forms pick a part of the status through
		// "part" instead.
		return request(CtesBLEWFV4.YRDSTATUT, "version", 4, "nbOut", nbOut);
	}

	public ArrayList<byte[]> statusV5() {
		return request(CtesBLEWFV4.YRDSTATUT, "version", 5);
	}

	public ArrayList<byte[]> outputStatusV5() {
		return request(CtesBLEWFV4.YRDSTATUT, "version", 5, "part", "outputs");
	}

	public ArrayList<byte[]> readPoolStatus() {
		return request(CtesBLEWFV4.YRDSTATUT, "version", 6, "part", "pool");
	}

	public ArrayList<byte[]> readPoolOutputStatus() {
		return request(CtesBLEWFV4.YRDSTATUT, "version", 6, "part", "poolOutputs");
	}

	public ArrayList<byte[]> readValveStatus() {
		return request(CtesBLEWFV4.YRDSTATUT, "version", 4, "part", "valves");
	}

	public ArrayList<byte[]> readValveStatusV5() {
		return request(CtesBLEWFV4.YRDSTATUT, "version", 5, "part", "valves");
	}

	public ArrayList<byte[]> resetValveStatus() {
		return request(CtesBLEWFV4.YRESETVALVE, "version", 4);
	}

	public ArrayList<byte[]> resetValveStatusV5() {
		return request(CtesBLEWFV4.YRESETVALVE, "version", 5);
	}

	public ArrayList<byte[]> statusOL() {
		return request(CtesBLEWFV4.YRDSTATOL);
	}

	public ArrayList<byte[]> readCellularStatus() {
		return request(CtesBLEWFV4.YRDSTATUT, "version", 6, "part", "cellular");
	}

	public ArrayList<byte[]> readSecondaryPowerSourceStatus() {
		return request(CtesBLEWFV4.YRDSTATUT, "version", 6, "part", "secondaryPowerSource");
	}

	//endregion

	//region Configuration

	public ArrayList<byte[]> readConfigV5() {
		return request(CtesBLEWFV4.YRDIRRI, "version", 5);
	}

	public ArrayList<byte[]> readV3(int nbOut) {
		return request(CtesBLEWFV4.YRDIRRI, "version", 3, "nbOut", nbOut);
	}

	public ArrayList<byte[]> readConfig_IP_IS(int nbOut) {
		return request(CtesBLEWFV4.YRDIRRIIP, "nbOut", nbOut);
	}

	public ArrayList<byte[]> readOL() {
		return request(CtesBLEWFV4.YRDOL);
	}

	public ArrayList<byte[]> readMistingNR() {
		return request(CtesBLEWFV4.YRDCONFIGBRUM);
	}

	/**
	 * The configuration of the device (cache): outputs, then the programming of its family. With
	 * the product as the device holds it, only the parts that differ from it are sent.
	 */
	public ArrayList<byte[]> configurationV5(Product cache, Product product) {
		JSONObject payload = new JSONObject();
		try {
			// Every part goes through putIfChanged: with a null product all parts are sent,
			// otherwise a part is left out when its text equals the device's. Example: TMV 5 on
			// both sides gives "5" and "5", so no TMV key is sent.
			putIfChanged(payload, "outputs", outputs(cache), product == null ? null : outputs(product));
			// Only the families the cache belongs to add their keys; a product in none of them
			// sends its outputs at most.
			if (cache.isWateringProduct()) {
				putIfChanged(payload, "programmes", programs(cache), product == null ? null : programs(product));
				putIfChanged(payload, "TMV", cache.irrigationData.mTempoMasterValve, product == null ? null : product.irrigationData.mTempoMasterValve);
				putIfChanged(payload, "monthWB", new JSONArray(cache.irrigationData.mMonthWB), product == null ? null : new JSONArray(product.irrigationData.mMonthWB));
				putIfChanged(payload, "programmationType", cache.irrigationData.mProgrammationType, product == null ? null : product.irrigationData.mProgrammationType);
			}
			if (cache.isLightingProduct()) {
				putIfChanged(payload, "lignes", lines(cache), product == null ? null : lines(product));
			}
			if (cache.isAgriculturalProduct()) {
				putIfChanged(payload, "agriculturalPrograms", agriculturalPrograms(cache), product == null ? null : agriculturalPrograms(product));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// When nothing differs the payload is empty and the message goes out with no JSON at all.
		return frames(CtesBLEWFV4.YWRIRRI, payload);
	}

	public ArrayList<byte[]> configuration_IP_IS(Product cache) {
		JSONObject payload = new JSONObject();
		try {
			// Sent whole, with no comparison against the device.
			payload.put("outputs", outputs(cache));
			payload.put("programmes", programs(cache));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return frames(CtesBLEWFV4.YWRIRRIIP, payload);
	}

	public ArrayList<byte[]> configurationNR(MistingData mistingData) {
		return request(CtesBLEWFV4.YWRCONFIGBRUM, "brumisation", mistingData.jsonEncode(new JSONObject()));
	}

	public ArrayList<byte[]> mode(boolean misting) {
		return request(CtesBLEWFV4.YIRRIBRUMI, "misting", misting);
	}

	public ArrayList<byte[]> manualMisting(int command) {
		return request(CtesBLEWFV4.YMANBRUM, "command", command);
	}

	public ArrayList<byte[]> toBinLightingProduct(Product cache) {
		JSONObject payload = new JSONObject();
		try {
			payload.put("lignes", lines(cache));
			payload.put("nom", cache.generalData.getName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return frames(CtesBLEWFV4.YWROL, payload);
	}

	public ArrayList<byte[]> writePoolPrograms(Product cache, Product product) {
		JSONObject programming = poolProgramming(cache);
		JSONObject payload = new JSONObject();
		try {
			putIfChanged(payload, "poolProgramming", programming, product == null ? null : poolProgramming(product));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// "parametre" is added after the comparison, so the payload is never empty even when the
		// programming is unchanged.
		return frames(CtesBLEWFV4.YWRPARAM, payloadFor("poolPrograms", payload));
	}

	public ArrayList<byte[]> writePoolProgramsConfiguration(Product cache) {
		return request(CtesBLEWFV4.YWRPARAM, "parametre", "poolProgramsConfiguration", "poolProgramming", poolProgramming(cache));
	}

	public ArrayList<byte[]> writePoolProgramsState(Product cache) {
		return request(CtesBLEWFV4.YWRPARAM, "parametre", "poolProgramsState", "poolProgramming", poolProgramming(cache));
	}

	public ArrayList<byte[]> writeLogLevels(Product cache) {
		GeneralData.LogLevel logLevel = cache.generalData.getLogLevel();
		// With no log level set, the message carries only "parametre".
		return request(CtesBLEWFV4.YWRPARAM, "parametre", "logLevels", "journalLevel", logLevel == null ? null : logLevel.intValue);
	}

	public ArrayList<byte[]> writePowerSourceType(Product cache) {
		// getPowerSourceType() is used without a null check, so the cache must have a power source
		// type set.
		return request(CtesBLEWFV4.YWRPARAM, "parametre", "powerSourceType", "powerSourceType", cache.generalData.getPowerSourceType().getIntValue());
	}

	public ArrayList<byte[]> readPowerSourceType() {
		return request(YRDPARAM, "parametre", "powerSourceType");
	}

	public ArrayList<byte[]> writeSecondaryPowerSourceConfiguration(Product cache) {
		GeneralData.PowerMode mode = cache.generalData.getSecondaryPowerSourceMode();
		// The secondary source type must be set; only the mode may be null, which leaves
		// "secondaryPowerMode" out.
		return request(CtesBLEWFV4.YWRPARAM, "parametre", "secondaryPowerSource",
				"secondaryPowerSourceType", cache.generalData.getSecondaryPowerSourceType().getIntValue(),
				"secondaryPowerMode", mode == null ? null : mode.getIntValue());
	}

	public ArrayList<byte[]> readSecondaryPowerSourceConfiguration() {
		return request(YRDPARAM, "parametre", "secondaryPowerSource");
	}

	/**
	 * Reads output 0, so the cache must hold at least one output.
	 */
	public ArrayList<byte[]> writeSweelerRobotConfiguration(Product cache) {
		// The robot's settings, which its screen keeps on its output (SweelerRobotData).
		return request(CtesBLEWFV4.YWRPARAM, "parametre", "robot", "ipxData", cache.outputs.get(0).getIpxDataJSON());
	}

	public ArrayList<byte[]> readLifetimeRunTime() {
		return request(YRDPARAM, "parametre", "lifetimeRunTime");
	}

	//endregion

	//region Manual commands

	public ArrayList<byte[]> manualCommandV5(JSONObject command) {
		// Version 5 wraps the command under "command"; the version 6 pool form wraps it under
		// "pool".
		return request(CtesBLEWFV4.YCMDMAN, "version", 5, "command", command);
	}

	public ArrayList<byte[]> poolManualCommand(JSONObject command) {
		return request(CtesBLEWFV4.YCMDMAN, "version", 6, "pool", command);
	}

	public ArrayList<byte[]> lightingManualCommand(JSONObject command) {
		return request(CtesBLEWFV4.YMANOL, "command", command);
	}

	public ArrayList<byte[]> manualLightingStopV6(int line) {
		return request(CtesBLEWFV4.YMANOL, "stop", line);
	}

	public ArrayList<byte[]> testStationBl24(int output) {
		return request(CtesBLEWFV4.YVOIEIP, "output", output);
	}

	//endregion

	//region Inputs (sensors)

	public ArrayList<byte[]> readSensorValue(int index) {
		return request(CtesBLEWFV4.YRDTEMP, "input", index);
	}

	public ArrayList<byte[]> readRawData() {
		return request(CtesBLEWFV4.YRDTEMP, "raw", true);
	}

	public ArrayList<byte[]> resetSensorData(int index) {
		return request(CtesBLEWFV4.YCAPA, "input", index, "action", "reset");
	}

	public ArrayList<byte[]> sensorPreFeed(int index, boolean on) {
		return request(CtesBLEWFV4.YCAPA, "input", index, "action", "preFeed", "on", on);
	}

	public ArrayList<byte[]> calibrateSensor(JSONObject calibration) {
		return request(CtesBLEWFV4.YCAPA, "action", "calibrate", "calibration", calibration);
	}

	public ArrayList<byte[]> eraseSensorCalibration(JSONObject calibration) {
		return request(CtesBLEWFV4.YCAPA, "action", "eraseCalibration", "calibration", calibration);
	}

	public ArrayList<byte[]> writeExternalSensorCalibration(JSONObject calibration) {
		return request(CtesBLEWFV4.YCAPA, "action", "externalCalibration", "calibration", calibration);
	}

	public ArrayList<byte[]> readSensorCalibrationParameters(Product product) {
		// The count comes from the product passed in, not from the product this manager was built
		// with.
		return request(YRDPARAM, "parametre", "sensorCalibration", "nbInputs", product.inputsData.mInputs.length);
	}

	public ArrayList<byte[]> writeNumberOfInputs(int number) {
		return request(CtesBLEWFV4.YWRPARAM, "parametre", "numberOfInputs", "nbInputs", number);
	}

	public ArrayList<byte[]> readInputsConfiguration() {
		return request(YRDPARAM, "parametre", "inputsConfiguration");
	}

	public ArrayList<byte[]> readInputsThresholds() {
		return request(YRDPARAM, "parametre", "inputsThresholds");
	}

	public ArrayList<byte[]> readInputsActions() {
		return request(YRDPARAM, "parametre", "inputsActions");
	}

	public ArrayList<byte[]> readInputsAlerts() {
		return request(YRDPARAM, "parametre", "inputsAlerts");
	}

	public ArrayList<byte[]> ackInputsAlerts() {
		return request(CtesBLEWFV4.YWRPARAM, "parametre", "inputsAlerts", "acknowledge", true);
	}

	public ArrayList<byte[]> writeInputsConfiguration(Product cache, Product product) {
		return writeInputs("inputsConfiguration", cache, product);
	}

	public ArrayList<byte[]> writeInputsThresholds(Product cache, Product product) {
		return writeInputs("inputsThresholds", cache, product);
	}

	public ArrayList<byte[]> writeInputsActions(Product cache, Product product) {
		return writeInputs("inputsActions", cache, product);
	}

	/**
	 * Inputs of the cache; with the product as the device holds it, only the inputs that differ.
	 */
	private ArrayList<byte[]> writeInputs(String parametre, Product cache, Product product) {
		JSONArray inputs = new JSONArray();
		try {
			// Walks the cache's inputs by index and compares each with the device's input at the
			// same index through their JSON text.
			for (int i = 0; i < cache.inputsData.mInputs.length; i++) {
				JSONObject input = cache.inputsData.mInputs[i].jsonEncode();
				// Inputs the device has no entry for are always sent; with a null product every
				// input is.
				if (product == null || i >= product.inputsData.mInputs.length
						|| !input.toString().equals(product.inputsData.mInputs[i].jsonEncode().toString())) {
					// The index is added after the comparison, so it never affects it, and the
					// sent list keeps each input's position even with gaps. Example: if only input
					// 2 differs, the list holds one object with "index": 2.
					input.put("index", i);
					inputs.put(input);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// With no differences the list is empty, but it is still sent together with "parametre".
		return request(CtesBLEWFV4.YWRPARAM, "parametre", parametre, "inputs", inputs);
	}

	//endregion

	//region Network, Wi-Fi, cellular

	public ArrayList<byte[]> readNetworkConfiguration() {
		return request(YRESEAU, "action", "read");
	}

	public ArrayList<byte[]> writeNetworkConfiguration(CommunicationData communicationData) {
		// The keys of the read answer (BluetoothRequester, phase 32).
		JSONObject network = new JSONObject();
		try {
			// Each put returns the same object, so the calls chain; a null getter result leaves
			// its key out.
			network.put("isIPAutomatic", communicationData.isIpAutomatic()).put("ipAddress", communicationData.getIPAddress())
					.put("subnetMask", communicationData.getSubnetMask()).put("routerAddress", communicationData.getRouterIpAddress())
					.put("isDNSAutomatic", communicationData.isDNSAutomatic()).put("dnsServer1", communicationData.getDnsServer1())
					.put("dnsServer2", communicationData.getDnsServer2());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request(YRESEAU, "action", "write", "network", network);
	}

	public ArrayList<byte[]> writeInternetParams(GeneralData generalData) {
		return request(YRESEAU, "action", "internet", "webSrv", generalData.getWebSrv(), "webURL", generalData.getWebURL());
	}

	public ArrayList<byte[]> writeWiFiConfig(String name, Hotspot hotspot, String password) {
		// hotspot's fields are read directly, so it must not be null; a null password leaves "pwd"
		// out.
		return request(YRESEAU, "action", "wifi", "nom", name, "ssid", hotspot.mSSID, "securite", hotspot.mSecurite, "pwd", password);
	}

	public ArrayList<byte[]> getHotspots() {
		return request(YRESEAU, "action", "hotspots");
	}

	public ArrayList<byte[]> scanHotspots() {
		return request(YRESEAU, "action", "scan");
	}

	public ArrayList<byte[]> readGatewayWifiStatus() {
		return request(YRESEAU, "action", "wifiStatus");
	}

	//endregion

	//region LoRa

	public ArrayList<byte[]> getLoraStatus() {
		return request(YLORA, "action", "status");
	}

	public ArrayList<byte[]> testLora(String parentSerialNumber) {
		return request(YLORA, "action", "test", "parentSN", parentSerialNumber);
	}

	public ArrayList<byte[]> loraPairing(String serialNumber) {
		return request(YLORA, "action", "pairing", "numeroserie", serialNumber);
	}

	public ArrayList<byte[]> loraUnpairing(boolean forced) {
		return request(YLORA, "action", "unpairing", "forced", forced);
	}

	public ArrayList<byte[]> readLoRaWANConfiguration() {
		return request(YLORA, "action", "readLoRaWAN");
	}

	public ArrayList<byte[]> writeLoRaWANConfiguration(LoRaWANData loRaWANData) {
		JSONObject loRaWAN = new JSONObject();
		// The encoder's return value is not used; the object passed in is what gets nested under
		// "loRaWAN".
		loRaWANData.jsonEncode(loRaWAN);
		return request(YLORA, "action", "writeLoRaWAN", "loRaWAN", loRaWAN);
	}

	public ArrayList<byte[]> activateLoRaWAN() {
		return request(YLORA, "action", "activateLoRaWAN");
	}

	//endregion

	//region Relays: radio products, inventory, IPX

	/**
	 * Talks to a product through its relay (parent): the next frames are for this serial.
	 */
	public ArrayList<byte[]> selectDevice(Product product) {
		return request(YRADIO, "action", "select", "numeroserie", product.manufacturerData.getSN());
	}

	/**
	 * Asks the relay for the answer its selected product sent by radio.
	 */
	public ArrayList<byte[]> getRadio() {
		return request(YRADIO, "action", "radio");
	}

	public ArrayList<byte[]> getInventory() {
		return request(YRADIO, "action", "inventory");
	}

	public ArrayList<byte[]> postInventory(boolean association, ArrayList<String> serialNumbers) {
		// One builder for both directions: the action name is "associate" or "dissociate", and the
		// serials go as a JSON array of strings.
		return request(YRADIO, "action", association ? "associate" : "dissociate", "devices", new JSONArray(serialNumbers));
	}

	public ArrayList<byte[]> getIpxInventory() {
		return request(YRADIO, "action", "ipxInventory");
	}

	public ArrayList<byte[]> postIpxInventory(String name, int type) {
		return request(YRADIO, "action", "ipxAssociate", "nom", name, "ipxType", type);
	}

	public ArrayList<byte[]> dissociateIpx(int index) {
		return request(YRADIO, "action", "ipxDissociate", "index", index);
	}

	public ArrayList<byte[]> startBusScan(JSONObject info) {
		return request(YRADIO, "action", "busScan", "scan", info);
	}

	//endregion

	//region Encoding helpers

	private static void putIfChanged(JSONObject payload, String key, Object value, Object deviceValue) throws JSONException {
		// Compares text forms, so values of different JSON types with the same text (5 and "5")
		// count as unchanged; a null device value always sends.
		if (deviceValue == null || !String.valueOf(value).equals(String.valueOf(deviceValue))) {
			payload.put(key, value);
		}
	}

	private static JSONObject payloadFor(String parametre, JSONObject payload) {
		try {
			// Writes into the object it is given and returns that same object.
			payload.put("parametre", parametre);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return payload;
	}

	private static JSONArray outputs(Product product) {
		JSONArray outputs = new JSONArray();
		// Stops at the smaller of the list size and getNbOut(). Example: 8 outputs held with nbOut
		// 6 send outputs 0 to 5.
		for (int i = 0; i < product.outputs.size() && i < product.manufacturerData.getNbOut(); i++) {
			outputs.put(product.outputs.get(i).jsonEncode());
		}
		return outputs;
	}

	private static JSONArray programs(Product product) {
		JSONArray programs = new JSONArray();
		for (IrrigationProgram program : product.irrigationData.mPrograms) {
			programs.put(program.jsonEncode());
		}
		return programs;
	}

	private static JSONArray lines(Product product) {
		JSONArray lines = new JSONArray();
		for (RelayLine line : product.lightingData.mLines) {
			JSONObject json = new JSONObject();
			line.jsonEncode(json);
			lines.put(json);
		}
		return lines;
	}

	private static JSONArray agriculturalPrograms(Product product) {
		JSONArray programs = new JSONArray();
		for (BLAGMistingProgram program : product.agriculturalData.mPrograms) {
			// Uses the jsonIJCEncode form, which putAnswer reads back with jsonIJCDecode.
			programs.put(program.jsonIJCEncode());
		}
		return programs;
	}

	private static JSONObject poolProgramming(Product product) {
		JSONObject json = new JSONObject();
		product.poolProgramming.jsonEncode(json);
		return json;
	}

	//endregion

	//region Answers

	/**
	 * Reads the answers of a request list. Keys of several answers add up; "informations" are
	 * merged. A YNACK gives "erreurs", or EVENT with the reason's event code. "parsedData" holds
	 * every answer key as JSON text.
	 */
	public Bundle parse(ArrayList<byte[]> answers) {
		Bundle bundle = new Bundle();
		ArrayList<String> erreurs = new ArrayList<>();
		JSONObject parsedData = new JSONObject();
		Bundle informations = null;

		// Messages are handled in order, so when two answers carry the same key the later value
		// stays, in both the Bundle and parsedData.
		for (Message message : messages(answers)) {
			JSONObject payload = message.payload;
			if (payload == null) {
				// A broken or bad-checksum message only adds "trame"; the other messages are still
				// read.
				erreurs.add("trame");
				continue;
			}
			// Null when "informations" is absent or is not an object; in the second case the key
			// goes through putAnswer like any other key.
			JSONObject infos = payload.optJSONObject("informations");
			if (message.code == CtesBLEWFV4.YNACK) {
				// The bluetoothkey and software reasons do not continue: after EVENT is set, the
				// NACK's keys, "informations" included, are still merged, so the key number or
				// software version reaches the Bundle.
				if (infos != null && infos.has("bluetoothkey")) {
					bundle.putInt(EVENT, EVENT_BLUETOOTH_KEY);
				} else if (infos != null && infos.has("software")) {
					bundle.putInt(EVENT, EVENT_PROTOCOL_CHANGE);
				} else if (payload.optBoolean("loraBusy", false)) {
					// loraBusy only sets EVENT; none of its keys are copied.
					bundle.putInt(EVENT, EVENT_LORA_BUSY);
					continue;
				} else {
					// An error NACK sets no EVENT, so BleManager still reports BLE_MANAGER_SUCCESS
					// and callers see the failure only in "erreurs".
					erreurs.add(payload.optString("erreur", "nack"));
					continue;
				}
			}
			try {
				Iterator<String> keys = payload.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// parsedData keeps every key as raw JSON, informations and NACK reasons
					// included.
					parsedData.put(key, payload.get(key));
					if (key.equals("informations") && infos != null) {
						if (informations == null) {
							informations = new Bundle();
						}
						// putAll merges at the top level only: a later message's key replaces an
						// earlier one, and nested Bundles are replaced whole, not merged.
						informations.putAll(toInformations(infos));
					} else {
						putAnswer(bundle, key, payload.get(key));
					}
				}
			} catch (JSONException e) {
				// A failure midway keeps the keys already copied from this message and skips the
				// rest of it.
				erreurs.add("trame");
			}
		}

		if (informations != null) {
			bundle.putBundle("informations", informations);
			// Replaced only when this parse saw informations; otherwise getInfoBundle keeps
			// returning the earlier bundle.
			mInfoBundle = informations;
		}
		if (!erreurs.isEmpty()) {
			bundle.putStringArrayList("erreurs", erreurs);
		}
		// Always present, "{}" when no message gave keys.
		bundle.putString("parsedData", parsedData.toString());
		return bundle;
	}

	/**
	 * Lists of the product's models are decoded into those models; other values keep their JSON
	 * type (object: Bundle, array of objects: Bundle list, of numbers: int[], of texts: String
	 * list).
	 */
	private void putAnswer(Bundle bundle, String key, Object value) throws JSONException {
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			switch (key) {
				// Each known list is rebuilt into its model objects; an element that is not an
				// object throws JSONException, which parse turns into "trame".
				case "outputs": {
					ArrayList<Output> outputs = new ArrayList<>();
					for (int i = 0; i < array.length(); i++) {
						// Each Output takes its position in the array as its index.
						Output output = new Output(i);
						output.jsonDecode(array.getJSONObject(i));
						outputs.add(output);
					}
					bundle.putParcelableArrayList(key, outputs);
					return;
				}
				case "inputs": {
					ArrayList<Input> inputs = new ArrayList<>();
					for (int i = 0; i < array.length(); i++) {
						Input input = new Input();
						input.jsonDecode(array.getJSONObject(i));
						inputs.add(input);
					}
					bundle.putParcelableArrayList(key, inputs);
					return;
				}
				case "programmes": {
					ArrayList<IrrigationProgram> programs = new ArrayList<>();
					for (int i = 0; i < array.length(); i++) {
						IrrigationProgram program = new IrrigationProgram();
						program.jsonDecode(array.getJSONObject(i));
						programs.add(program);
					}
					bundle.putParcelableArrayList(key, programs);
					return;
				}
				case "lignes": {
					ArrayList<RelayLine> lines = new ArrayList<>();
					for (int i = 0; i < array.length(); i++) {
						RelayLine line = new RelayLine();
						line.jsonDecode(array.getJSONObject(i));
						lines.add(line);
					}
					bundle.putParcelableArrayList(key, lines);
					return;
				}
				case "agriculturalPrograms": {
					ArrayList<BLAGMistingProgram> programs = new ArrayList<>();
					for (int i = 0; i < array.length(); i++) {
						BLAGMistingProgram program = new BLAGMistingProgram();
						program.jsonIJCDecode(array.getJSONObject(i));
						programs.add(program);
					}
					bundle.putParcelableArrayList(key, programs);
					return;
				}
			}
			// Arrays under any other key fall through to the generic conversion.
			putArray(bundle, key, array);
		} else if (value instanceof JSONObject) {
			if (key.equals("brumisation")) {
				// "brumisation" is the only object decoded into a model; other objects become
				// nested Bundles.
				MistingData misting = new MistingData();
				misting.jsonDecode((JSONObject) value);
				bundle.putParcelable(key, misting);
			} else {
				bundle.putBundle(key, toInformations((JSONObject) value));
			}
		} else {
			putValue(bundle, key, value);
		}
	}

	/**
	 * Recursive: nested objects become nested Bundles, arrays go through putArray and scalars
	 * through putValue.
	 */
	private static Bundle toInformations(JSONObject json) throws JSONException {
		Bundle bundle = new Bundle();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.get(key);
			if (value instanceof JSONObject) {
				bundle.putBundle(key, toInformations((JSONObject) value));
			} else if (value instanceof JSONArray) {
				putArray(bundle, key, (JSONArray) value);
			} else {
				putValue(bundle, key, value);
			}
		}
		return bundle;
	}

	/**
	 * Numbers give an int[] for "monthWB", an ArrayList<Integer> (Serializable) otherwise, as
	 * their readers take them ("wakeUpTimes").
	 */
	private static void putArray(Bundle bundle, String key, JSONArray array) throws JSONException {
		// The first element decides the type of the whole list; an empty array becomes an empty
		// String list.
		if (array.length() > 0 && array.get(0) instanceof JSONObject) {
			ArrayList<Bundle> bundles = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				bundles.add(toInformations(array.getJSONObject(i)));
			}
			bundle.putParcelableArrayList(key, bundles);
		} else if (array.length() > 0 && array.get(0) instanceof Number) {
			ArrayList<Integer> numbers = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				// getInt truncates decimals, so [1.5, 2] gives 1 and 2; an element that is not a
				// number throws.
				numbers.add(array.getInt(i));
			}
			if (key.equals("monthWB")) {
				int[] values = new int[numbers.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = numbers.get(i);
				}
				bundle.putIntArray(key, values);
			} else {
				bundle.putSerializable(key, numbers);
			}
		} else {
			ArrayList<String> texts = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				texts.add(array.getString(i));
			}
			bundle.putStringArrayList(key, texts);
		}
	}

	private static void putValue(Bundle bundle, String key, Object value) {
		if (value instanceof Boolean) {
			bundle.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			bundle.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			bundle.putLong(key, (Long) value);
		} else if (value instanceof Number) {
			// Any other Number, decimals included, is stored as a double.
			bundle.putDouble(key, ((Number) value).doubleValue());
		} else if (value != JSONObject.NULL) {
			bundle.putString(key, String.valueOf(value));
		}
	}

	//endregion
}
