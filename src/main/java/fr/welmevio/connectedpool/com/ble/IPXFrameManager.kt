/*
 * Builds the byte frames sent to a BLE device. Each builder returns a list of frames. Every frame
 * is assembled in a mutable byte list, closed with endFrame, and then given a leading length byte
 * at index 0. Most commands produce one frame, while writeFirmware splits an image into many
 * frames. The last three methods give fixed answers used when handling responses.
 */
package fr.welmevio.connectedpool.com.ble

import java.nio.ByteBuffer
import java.nio.ByteOrder

open class IPXFrameManager {
    /**
     * Appended to the end of every frame before the length byte is computed, so its bytes are
     * counted in that length.
     */
    val endFrame = byteArrayOf().toList()

    open fun identification(): ArrayList<ByteArray> = arrayListOf<ByteArray>().apply {
        add(arrayListOf<Byte>().apply {
            add(0x03)
            addAll(byteArrayOf().toList())

            add(0x02)
            addAll(byteArrayOf().toList())

            addAll(endFrame)

            // The length byte counts every byte added so far but not itself, and is inserted at
            // index 0. toByte keeps only the low 8 bits, so counts above 127 read as negative
            // bytes and counts above 255 wrap.
            val size = size.toByte()
            add(0, size)
        }.toByteArray())
    }

    open fun read(): ArrayList<ByteArray> = arrayListOf<ByteArray>().apply {
        add(arrayListOf<Byte>().apply {
            add(0x03)
            // Each value is written as two big-endian bytes, so putShort(1) adds 0x00 0x01. For
            // read() the body is 0x03, 0x00 0x01, 0x02, 0x00 0x03, which is 6 bytes plus endFrame,
            // and the prefix holds that total.
            addAll(ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(1).array().toList())

            add(0x02)
            addAll(ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(3).array().toList())

            addAll(endFrame)

            val size = size.toByte()
            add(0, size)
        }.toByteArray())
    }

    open fun bootloader(): ArrayList<ByteArray> = arrayListOf<ByteArray>().apply {
        add(arrayListOf<Byte>().apply {
            addAll(byteArrayOf().toList())

            addAll(endFrame)

            val size = size.toByte()
            add(0, size)
        }.toByteArray())
    }

    /**
     * Returns one frame per chunk, in file order. An empty dataFile yields an empty list.
     */
    open fun writeFirmware(dataFile: ArrayList<Byte>): ArrayList<ByteArray> = arrayListOf<ByteArray>().apply {
        // Split the firmware into chunks of at most 120 bytes
        for (i in dataFile.indices step 120) {
            val tmpList = arrayListOf<Byte>().apply {
                // The last chunk is cut at dataFile.size. For a 250-byte file, i takes the values
                // 0, 120 and 240, giving chunks of 120, 120 and 10 bytes.
                for (j in i until minOf(i + 120, dataFile.size)) {
                    add(dataFile[j])
                }
            }
            add(arrayListOf<Byte>().apply {
                addAll(byteArrayOf().toList())

                // Stores the chunk length with the high bit set. 120 (0x78) becomes 0xF8, and 10
                // becomes 0x8A. Keeping chunks at 120 bytes or fewer keeps the length within the
                // low 7 bits.
                add(tmpList.size.or(0x80).toByte())
                addAll(tmpList.toList())

                addAll(endFrame)

                val size = size.toByte()
                add(0, size)
            }.toByteArray())
        }
    }

    open fun endFirmwareUpload(crc32: ByteArray): ArrayList<ByteArray> = arrayListOf<ByteArray>().apply {
        add(arrayListOf<Byte>().apply {
            addAll(byteArrayOf().toList())

            // The CRC bytes are copied in the order of the given array, without reordering.
            addAll(crc32.asList())

            addAll(endFrame)

            val size = size.toByte()
            add(0, size)
        }.toByteArray())
    }

    fun readFirmwareVersion(indexFirmware: Int): ArrayList<ByteArray> = arrayListOf<ByteArray>().apply {
        add(arrayListOf<Byte>().apply {
            addAll(byteArrayOf().toList())

            addAll(endFrame)

            val size = size.toByte()
            add(0, size)
        }.toByteArray())
    }

    fun readHardwareVersion(indexFirmware: Int): ArrayList<ByteArray> = arrayListOf<ByteArray>().apply {
        add(arrayListOf<Byte>().apply {
            addAll(byteArrayOf().toList())

            addAll(endFrame)

            val size = size.toByte()
            add(0, size)
        }.toByteArray())
    }

    fun reboot(): ArrayList<ByteArray> = arrayListOf<ByteArray>().apply {
        add(arrayListOf<Byte>().apply {
            addAll(byteArrayOf().toList())

            addAll(endFrame)

            val size = size.toByte()
            add(0, size)
        }.toByteArray())
    }

    fun reset(): ArrayList<ByteArray> = arrayListOf<ByteArray>().apply {
        add(arrayListOf<Byte>().apply {
            addAll(byteArrayOf().toList())

            addAll(endFrame)

            val size = size.toByte()
            add(0, size)
        }.toByteArray())
    }

    /**
     * The answers are not inspected, and the same constant is returned for every input.
     */
    fun checkAlert(answers: ArrayList<ByteArray>): Int {
        return 5001
    }

    /**
     * Every frame is reported as expecting a response, whatever its content.
     */
    fun isResponseExpected(frame: ByteArray): Boolean {
        return true
    }

    /**
     * Every frame is reported as the final answer for its command.
     */
    fun isLastAnswerForCommand(frame: ByteArray): Boolean {
        return true
    }
}
