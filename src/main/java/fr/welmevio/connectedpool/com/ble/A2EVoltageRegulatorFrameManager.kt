/*
 * Converts between device byte frames and a JSON form, using records of a type byte, a 16-bit tag
 * whose top nibble carries an output or input index, a length byte and a payload. parse walks
 * every received frame record by record, merges the values into one JSON object, and returns it as
 * a string inside a Bundle. The writers build a frame by concatenating records, appending endFrame
 * and only then inserting a leading size byte. tagHeader builds the four-byte record head for
 * several writers. parseDataLength, in the companion object, decides how far parse advances past
 * each record's payload.
 */
package fr.welmevio.connectedpool.com.ble

import android.os.Bundle
import fr.welmevio.connectedpool.data_model.DeviceVersion
import fr.welmevio.connectedpool.data_model.Log
import fr.welmevio.connectedpool.data_model.Utilitaires
import fr.welmevio.connectedpool.data_model.models.A2EVoltageRegulatorData
import org.json.JSONArray
import org.json.JSONObject

/**
 * Methods keep no state between calls in this class; each builds its result in local variables and
 * adds the endFrame bytes inherited from IPXFrameManager.
 */
class A2EVoltageRegulatorFrameManager : IPXFrameManager() {
    /**
     * Records from all answers merge into one JSON object, so a later record for the same tag and
     * index overwrites the earlier field while the object's other fields stay.
     */
    fun parse(answers: ArrayList<ByteArray>): Bundle {
        var parsedFields = JSONObject()

        for (answer in answers) {
            Log.e("", "A2EVoltageRegulatorFrameManager : " + Utilitaires.toHexa(answer))

            // Byte 0 is skipped, matching the size byte the writers insert at index 0. Each record
            // then has a byte parse does not read, the tag at i+1..i+2 and the length byte at i+3.
            var i = 1
            while (i < answer.size) {
                // A record head needs four bytes; a truncated head ends this answer and parsing
                // moves on to the next one.
                if (answer.size < i + 4) {
                    break
                }
                var outputIndex : Int = 0
                // Two zero bytes before the tag bytes make getInt read them unsigned; e.g. bytes
                // 0x24 0x05 give 0x2405, so index 2 and header 0x405.
                val tag = java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.BIG_ENDIAN).put(ByteArray(2)).put(answer.copyOfRange(i + 1, i + 3)).getInt(0)
                // The upper nibble of the tag holds the output/input index
                outputIndex = (tag and 0xf000) shr 12
                // The error tag 0xF000 keeps its nibble; any other tag is read without the index
                val tagHeader = if (tag == 0xF000) tag else tag and 0x0FFF
                // Passed as a signed Int, so a byte such as 0x87 arrives as -121 and is handled by
                // the else branch of parseDataLength.
                val dataLength = parseDataLength(answer[i + 3].toInt())
                // This is the number of payload bytes the handler below reads. Unknown tags and
                // 0x107/0x108 need none here; the latter two check bounds inside their own loops.
                val requiredLength = when (tagHeader) {
                    0x100, 0x102, 0x401, 0x405 -> 1
                    0x101, 0x403, 0x404, in 0x103..0x106 -> 2
                    0x402, 0xF000 -> 3
                    0x400 -> 7
                    else -> 0
                }
                // If the payload this handler needs is cut off, the rest of the answer is dropped
                // rather than read out of range.
                if (answer.size < i + 4 + requiredLength) {
                    break
                }
                when (tagHeader) {
                    0x100 -> {
                        // Single bytes are read with toInt, so stored values like this one are
                        // signed, -128..127.
                        parsedFields.put("numberOfOutputs", answer[i + 4].toInt())
                    }
                    0x101 -> {
                        // Arrays are addressed by the tag's index nibble. Putting at an index past
                        // the end pads the gap, so index 3 arriving first leaves three null
                        // entries before it.
                        var outputs = parsedFields.optJSONArray("outputs") ?: JSONArray()
                        var output = outputs.optJSONObject(outputIndex) ?: JSONObject()
                        val intType =  java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.BIG_ENDIAN).put(ByteArray(2)).put(answer.copyOfRange(i + 4, i + 6)).getInt(0)
                        output.put("type", intType)
                        outputs.put(outputIndex, output)
                        parsedFields.put("outputs", outputs)
                    }
                    0x102 -> {
                        parsedFields.put("numberOfInputs", answer[i + 4].toInt())
                    }
                    0x103 -> {
                        var inputs = parsedFields.optJSONArray("inputs") ?: JSONArray()
                        var input = inputs.optJSONObject(outputIndex) ?: JSONObject()
                        val intType =  java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.BIG_ENDIAN).put(ByteArray(2)).put(answer.copyOfRange(i + 4, i + 6)).getInt(0)
                        input.put("type", intType)
                        inputs.put(outputIndex, input)
                        parsedFields.put("inputs", inputs)
                    }
                    0x104 -> {
                        var inputs = parsedFields.optJSONArray("inputs") ?: JSONArray()
                        var input = inputs.optJSONObject(outputIndex) ?: JSONObject()
                        val function =  java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.BIG_ENDIAN).put(ByteArray(2)).put(answer.copyOfRange(i + 4, i + 6)).getInt(0)
                        var functionString = ""
                        var reverseFunctionString = ""
                        when(function) {
                            0 -> {
                            }
                            1 -> {
                            }
                            2 -> {
                            }
                            3 -> {
                            }
                        }
                        input.put("function", functionString)
                        input.put("reversingFunction", reverseFunctionString)
                        inputs.put(outputIndex, input)
                        parsedFields.put("inputs", inputs)
                    }
                    0x105 -> {
                        var inputs = parsedFields.optJSONArray("inputs") ?: JSONArray()
                        var input = inputs.optJSONObject(outputIndex) ?: JSONObject()
                        val interval =  java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.BIG_ENDIAN).put(ByteArray(2)).put(answer.copyOfRange(i + 4, i + 6)).getInt(0)
                        input.put("interval", interval)
                        inputs.put(outputIndex, input)
                        parsedFields.put("inputs", inputs)
                    }
                    0x106 -> {
                        var inputs = parsedFields.optJSONArray("inputs") ?: JSONArray()
                        var input = inputs.optJSONObject(outputIndex) ?: JSONObject()
                        val unit =  java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.BIG_ENDIAN).put(ByteArray(2)).put(answer.copyOfRange(i + 4, i + 6)).getInt(0)
                        input.put("unit", unit)
                        inputs.put(outputIndex, input)
                        parsedFields.put("inputs", inputs)
                    }
                    0x107 -> {
                        // The length byte is read signed and shifted by 124. For example, 0x8C
                        // (-116) gives 8, so entries at offsets 0 and 4 are read, each a module
                        // type byte followed by three bytes for DeviceVersion.
                        val length = (answer[i + 3] + 124)
                        var firmwareVersions = parsedFields.optJSONArray("firmwareVersions") ?: JSONArray()
                        // idx restarts at 0, so a second 0x107 record rewrites firmwareVersions
                        // entries from the start instead of appending.
                        var idx = 0
                        var index = 0
                        // Stops early when the entry's last byte, at i + 7 + index, lies beyond
                        // the answer.
                        while (index < length && i + 3 + index + 4 < answer.size) {
                            val firstElemetIndex = i + 3 + index
                            var firmwareVersion = firmwareVersions.optJSONObject(idx) ?: JSONObject()
                            firmwareVersion.put("moduleType", answer[firstElemetIndex + 1].toInt())
                            firmwareVersion.put("version", DeviceVersion(answer[firstElemetIndex + 2],answer[firstElemetIndex + 3], answer[firstElemetIndex + 4]).toString())
                            firmwareVersions.put(idx, firmwareVersion)
                            idx++
                            index += 4
                        }
                        parsedFields.put("firmwareVersions", firmwareVersions)
                    }
                    0x108 -> {
                        // Same layout and length rule as 0x107, stored under hardwareVersions.
                        val length = (answer[i + 3] + 124)
                        var hardwareVersions = parsedFields.optJSONArray("hardwareVersions") ?: JSONArray()
                        var idx = 0
                        var index = 0
                        while (index < length && i + 3 + index + 4 < answer.size) {
                            val firstElemetIndex = i + 3 + index
                            var hardwareVersion = hardwareVersions.optJSONObject(idx) ?: JSONObject()
                            hardwareVersion.put("moduleType", answer[firstElemetIndex + 1].toInt())
                            hardwareVersion.put("version", DeviceVersion(answer[firstElemetIndex + 2],answer[firstElemetIndex + 3], answer[firstElemetIndex + 4]).toString())
                            hardwareVersions.put(idx, hardwareVersion)
                            idx++
                            index += 4
                        }
                        parsedFields.put("hardwareVersions", hardwareVersions)
                    }
                    // Seven payload bytes: 16-bit pump speed, start duration, 16-bit optimum
                    // speed, optimum duration and time between optimums. This is the layout write
                    // sends under 0x400.
                    0x400 -> {
                        var outputs = parsedFields.optJSONArray("outputs") ?: JSONArray()
                        var output = outputs.optJSONObject(outputIndex) ?: JSONObject()
                        var programming = output.optJSONObject("programming") ?:  JSONObject()
                        programming.put("pumpSpeed", java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.BIG_ENDIAN).put(ByteArray(2)).put(answer.copyOfRange(i + 4, i + 4 + 2)).getInt(0))
                        programming.put("startDuration", answer[i + 4 + 2].toInt())
                        programming.put("optimumPumpSpeed", java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.BIG_ENDIAN).put(ByteArray(2)).put(answer.copyOfRange(i + 4 + 3, i + 4 + 3 + 2)).getInt(0))
                        programming.put("optimumDuration", answer[i + 4 + 3 + 2].toInt())
                        programming.put("timeBetweenOptimums", answer[i + 4 + 3 + 3].toInt())
                        output.put("programming", programming)
                        outputs.put(outputIndex, output)
                        parsedFields.put("outputs", outputs)
                    }
                    0x401 -> {
                        var outputs = parsedFields.optJSONArray("outputs") ?: JSONArray()
                        var output = outputs.optJSONObject(outputIndex) ?: JSONObject()
                        // Only the value 2 is kept; any other byte is recorded as mode 1.
                        output.put("mode", if(answer[i + 4].toInt() == 2) 2 else 1)
                        outputs.put(outputIndex, output)
                        parsedFields.put("outputs", outputs)
                    }
                    0x402 -> {
                        var outputs = parsedFields.optJSONArray("outputs") ?: JSONArray()
                        var output = outputs.optJSONObject(outputIndex) ?: JSONObject()
                        // Three bytes: a type byte then a 16-bit duration, the layout write
                        // produces with tag type 0x83.
                        var temporaryMode = output.optJSONObject("temporaryMode") ?: JSONObject()
                        temporaryMode.put("type", answer[i + 4].toInt())
                        temporaryMode.put("duration", java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.BIG_ENDIAN).put(ByteArray(2)).put(answer.copyOfRange(i + 4 + 1, i + 4 + 3)).getInt(0))
                        output.put("temporaryMode", temporaryMode)
                        outputs.put(outputIndex, output)
                        parsedFields.put("outputs", outputs)
                    }
                    0x403 -> {
                        var outputs = parsedFields.optJSONArray("outputs") ?: JSONArray()
                        var output = outputs.optJSONObject(outputIndex) ?: JSONObject()
                        // Read unsigned as 0..65535; write sends 0xFFFF under this tag.
                        val defaults =  java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.BIG_ENDIAN).put(ByteArray(2)).put(answer.copyOfRange(i + 4, i + 6)).getInt(0)
                        output.put("defaults", defaults)
                        outputs.put(outputIndex, output)
                        parsedFields.put("outputs", outputs)
                    }
                    0x404 -> {
                        var inputs = parsedFields.optJSONArray("inputs") ?: JSONArray()
                        var input = inputs.optJSONObject(outputIndex) ?: JSONObject()
                        val currentValue =  java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.BIG_ENDIAN).put(ByteArray(2)).put(answer.copyOfRange(i + 4, i + 6)).getInt(0)
                        input.put("currentValue", currentValue)
                        inputs.put(outputIndex, input)
                        parsedFields.put("inputs", inputs)
                    }
                    0x405 -> {
                        var outputs = parsedFields.optJSONArray("outputs") ?: JSONArray()
                        var output = outputs.optJSONObject(outputIndex) ?: JSONObject()
                        val frequency =  answer[i + 4].toInt()
                        output.put("frequency", frequency)
                        outputs.put(outputIndex, output)
                        parsedFields.put("outputs", outputs)
                    }
                    0xF000 -> {
                        // Only the exact tag 0xF000 reaches here, since any other tag is masked to
                        // 12 bits. A single error object is kept, so a later error overwrites the
                        // fields of an earlier one.
                        var error = parsedFields.optJSONObject("error") ?: JSONObject()
                        error.put("identifierTag", java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.BIG_ENDIAN).put(ByteArray(2)).put(answer.copyOfRange(i + 4, i + 4 + 2)).getInt(0))
                        error.put("codeError", answer[i + 4 + 2].toInt())
                        parsedFields.put("error", error)
                    }
                }
                // Advances by the head plus the length decoded from byte i+3, not by
                // requiredLength, so records with unknown tags are skipped by their declared size.
                i += 4 + dataLength
            }

        }
        Log.d("parsedFields", parsedFields.toString(4))
        // The Bundle carries compact JSON under parsedData; the indented form goes only to the
        // log.
        val bundle = Bundle()
        bundle.putString("parsedData", parsedFields.toString())
        return bundle
    }

    /**
     * Packs every non-null part of the output into one frame, so the list holds exactly one
     * ByteArray. With all parts null, the frame is just the size byte and endFrame.
     */
    fun write(parameters: A2EVoltageRegulatorData.Output, outputIndex : Int): ArrayList<ByteArray> {
        var array: ArrayList<ByteArray> = ArrayList()

        // Shifts the index into the tag's top nibble. It must be 0..15, because toShort later
        // drops higher bits; for example, index 16 gives 0x10400, which is sent as 0x0400.
        val outputId: Int = outputIndex shl 12

        var data = mutableListOf<Byte>()

        parameters.programming?.let { programming ->
            var pumpSpeed = programming.pumpSpeed
            // Speeds are clamped to 1200..3000 before encoding; e.g. 3500 is sent as 3000 and 900
            // as 1200.
            if (pumpSpeed > 3000)
                pumpSpeed = 3000
            else if (pumpSpeed < 1200)
                pumpSpeed = 1200
            var optimumPumpSpeed = programming.optimumPumpSpeed
            if (optimumPumpSpeed > 3000)
                optimumPumpSpeed = 3000
            else if (optimumPumpSpeed < 1200)
                optimumPumpSpeed = 1200
            // Record head: type byte 3, tag 0x400 carrying the index, and length byte 0x87, which
            // parseDataLength decodes to 7, the payload size that follows.
            data.add(3)
            data.addAll(java.nio.ByteBuffer.allocate(2).order(java.nio.ByteOrder.BIG_ENDIAN).putShort((outputId or 0x400).toShort()).array().toList())
            data.add(0x87.toByte())
            data.addAll(java.nio.ByteBuffer.allocate(2).order(java.nio.ByteOrder.BIG_ENDIAN).putShort(pumpSpeed.toShort()).array().toList())
            // Durations are cut to one byte with toByte, keeping only their low 8 bits.
            data.add(programming.startDuration.toByte())
            data.addAll(java.nio.ByteBuffer.allocate(2).order(java.nio.ByteOrder.BIG_ENDIAN).putShort(optimumPumpSpeed.toShort()).array().toList())
            data.add(programming.optimumDuration.toByte())
            data.add(programming.timeBetweenOptimums.toByte())
        }

        parameters.mode?.let { mode ->
            data.add(3)
            data.addAll(java.nio.ByteBuffer.allocate(2).order(java.nio.ByteOrder.BIG_ENDIAN).putShort((outputId or 0x401).toShort()).array().toList())
            // Length byte 1 announces the single mode byte.
            data.add(1)
            data.add(mode.intValue.toByte())
        }

        parameters.temporaryMode?.let { temporaryMode ->
            data.addAll(tagHeader(type = 3, outputIndex = outputIndex, tagHeader = 0x402, tagType = 0x83.toByte()))
            data.add(temporaryMode.type.intValue.toByte())
            // toShort keeps only the low 16 bits of the duration.
            data.addAll(java.nio.ByteBuffer.allocate(2).order(java.nio.ByteOrder.BIG_ENDIAN).putShort(temporaryMode.duration.toShort()).array().toList())
        }

        parameters.defaults?.let { defaults ->
            data.addAll(tagHeader(type = 3, outputIndex = outputIndex, tagHeader = 0x403, tagType = 0x2))
            data.addAll(java.nio.ByteBuffer.allocate(2).order(java.nio.ByteOrder.BIG_ENDIAN).putShort(0xFFFF.toShort()).array().toList())
        }


        data.addAll(endFrame)
        // Inserted last so it counts every byte after it, endFrame included. The count is one
        // byte, so it is exact only up to 255.
        data.add(0, data.size.toByte())
        array.add(data.toByteArray())
        return array
    }

    /**
     * Wraps caller-supplied bytes, which must already carry their own record heads, with endFrame
     * and the leading size byte.
     */
    fun sendData(data: List<Byte>): ArrayList<ByteArray> {
        var array: ArrayList<ByteArray> = ArrayList()

        var fullData: MutableList<Byte> = mutableListOf()
        fullData.addAll(byteArrayOf().toList())
        fullData.addAll(data)
        fullData.addAll(endFrame)
        fullData.add(0, fullData.size.toByte())
        array.add(fullData.toByteArray())

        return array
    }

    /**
     * Builds the four-byte record head parse expects: type byte, big-endian tag with outputIndex
     * in the top nibble, and the length byte. For example, type 3, outputIndex 2, 0x405 and 1 give
     * bytes 3, 0x24, 0x05, 0x01.
     */
    fun tagHeader(type: Byte, outputIndex: Int, tagHeader: Int, tagType: Byte): ArrayList<Byte> {
        var data = ArrayList<Byte>()
        data.add(type)
        data.addAll(java.nio.ByteBuffer.allocate(2).order(java.nio.ByteOrder.BIG_ENDIAN).putShort(((outputIndex shl 12) or tagHeader).toShort()).array().toList())
        data.add(tagType)
        return data
    }

    /**
     * Frame carries no records: only the size byte and endFrame.
     */
    fun startStream(): ArrayList<ByteArray> {
        var array: ArrayList<ByteArray> = ArrayList()
        var data = mutableListOf<Byte>()
        data.addAll(byteArrayOf().toList())
        data.addAll(endFrame)
        data.add(0, data.size.toByte())
        array.add(data.toByteArray())
        return array
    }

    /**
     * Frame carries no records: only the size byte and endFrame.
     */
    fun endStream(): ArrayList<ByteArray> {
        var array: ArrayList<ByteArray> = ArrayList()
        var data = mutableListOf<Byte>()
        data.addAll(byteArrayOf().toList())
        data.addAll(endFrame)
        data.add(0, data.size.toByte())
        array.add(data.toByteArray())
        return array
    }

    companion object {
        /**
         * Maps the length byte to a payload size. Codes 0..7, 9 and 10 have fixed sizes; 8 and any
         * other value keep their low seven bits. This also clears the sign of bytes with the high
         * bit set, so 0x87, arriving as -121, gives 7.
         */
        fun parseDataLength(type: Int): Int {
            return when {
                type == 0 -> 0
                type in intArrayOf(1, 4) -> 1
                type in intArrayOf(2, 5) -> 2
                type in intArrayOf(3, 6, 7) -> 4
                type == 9 -> 3
                type == 10 -> 6
                else -> type and 0x7f
            }
        }
    }

    /**
     * Frame carries no records: only the size byte and endFrame.
     */
    fun factoryReset(): ArrayList<ByteArray> {
        var array: ArrayList<ByteArray> = ArrayList()
        var data = mutableListOf<Byte>()
        data.addAll(byteArrayOf().toList())
        data.addAll(endFrame)
        data.add(0, data.size.toByte())
        array.add(data.toByteArray())
        return array
    }

    /**
     * Frame carries no records: only the size byte and endFrame.
     */
    fun frequencyRead(): ArrayList<ByteArray> {
        var array: ArrayList<ByteArray> = ArrayList()
        var data = mutableListOf<Byte>()
        data.addAll(byteArrayOf().toList())
        data.addAll(endFrame)
        data.add(0, data.size.toByte())
        array.add(data.toByteArray())
        return array
    }


    /**
     * One frame with a single 0x405 record. Tag type 1 announces the one frequency byte, and
     * toByte keeps only its low 8 bits, so 300 is sent as 44.
     */
    fun frequencyWrite(frequency: Int, outputIndex: Int): ArrayList<ByteArray> {
        var array: ArrayList<ByteArray> = ArrayList()
        var data = tagHeader(type = 3, outputIndex = outputIndex, tagHeader = 0x405, tagType = 0x1).toMutableList()
        data.add(frequency.toByte())
        data.addAll(endFrame)
        data.add(0, data.size.toByte())
        array.add(data.toByteArray())
        return array
    }
}
