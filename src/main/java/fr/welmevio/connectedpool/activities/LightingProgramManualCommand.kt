/*
 * Groups two enums of manual lighting commands, one named CCEI and one named Seamaid, with each
 * constant carrying an Int code in its value property.
 */
package fr.welmevio.connectedpool.activities

class LightingProgramManualCommand {

    /////////////////////////////////////////// Enumeration //////////////////////////////////////
    enum class CCEI constructor(val value: Int) {
        /**
         * NONE maps to 0 in both enums, and every other code is distinct within its own enum.
         */
        NONE(0),
        HOT_WHITE_COLOR(0xE3),
        WHITE_COLOR(0xC3),
        BLUE_COLOR(0x23),
        LAGON_COLOR(0xF3),
        CYAN_COLOR(0x73),
        PURPLE_COLOR(0x33),
        MAGENTA_COLOR(0xFB),
        PINK_COLOR(0x7B),
        RED_COLOR(0x3B),
        ORANGE_COLOR(0xE1),
        GREEN_COLOR(0x61),
        FAVORITE_COLOR(0x21),
        LIGHT25(0xF1),
        LIGHT50(0x71),
        LIGHT75(0x31),
        GRADIENT(0x79),
        RAINBOW(0x39),
        PARADE(0xE0),
        TECHNO(0x60),
        HORIZON(0x20),
        RANDOM(0xF0),
        MAGIC(0x70),
        SPEED200(0x30),
        SPEED100(0xF8),
        SPEED50(0x78),
        SAVE_COLOR(0x38)
    }

    /**
     * Only four constants here: NONE plus change color, save color and reset.
     */
    enum class Seamaid constructor(val value: Int) {
        NONE(0),
        CHANGE_COLOR(0x10),
        SAVE_COLOR(0x30),
        RESET(0x20)
    }
}
