/*
 * Holds a board's descriptive flags plus an optional board kind, identifier and server address,
 * and moves them between instances and JSON objects. The encode methods always write every flag
 * and add the three optional values only when they are set. The decode methods read them back.
 * Most missing flags become false, but other missing keys leave the earlier value in place.
 * BoardKind maps each constant to the string stored under the board-kind key and says whether
 * lighting is pre-cabled on the first auxiliary. The plain and IJC variants of each encode and
 * decode run the same steps.
 */
package fr.welmevio.connectedpool.data_model.models;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaData {

    public static final String JSON_CTES_WEB_METADATA = "metadata";
    /**
     * Keys written by both encode methods and read by both decode methods, so renaming one stops
     * data written under the old name from being decoded.
     */
    public static final String JSON_CTES_WEB_IS_DISTRIBUTION_BOARD = "isDistributionBoard";
    public static final String JSON_CTES_WEB_IS_POOLEDGE = "isPoolEdge";
    public static final String JSON_CTES_WEB_IS_EMEC_BOARD = "isEmecBoard";
    public static final String JSON_CTES_WEB_BOARD_KIND = "boardKind";
    public static final String JSON_CTES_WEB_IS_POOL_POWER = "isPoolPower";
    public static final String JSON_CTES_WEB_IS_LR_POWER = "isLRPower";
    public static final String JSON_CTES_WEB_IS_VISTA_POOL= "isVistapool";
    public static final String JSON_CTES_WEB_POLYTROPIC_IDENTIFIER = "polytropicIdentifier";
    public static final String JSON_CTES_WEB_SERVER_IP_ADDRESS = "serverIPAddress";

    /**
     * Each constant carries the string used for it in JSON: encoding writes getStringValue and
     * decoding maps it back through fromStringValue, so the strings must stay distinct for the
     * round trip to return the same constant.
     */
    public enum BoardKind {
        eightUPT2FL("8UPT2FL"), eightUPC("8U"), eightUPT("8UPT"), twelveUPC("12U"),
        eighteenU("18U"), eighteenUPC("18UPC"), eighteenUPCPLUS("18UPCP"), eighteenUPCFL("18UPCFL"), eighteenUVS2P("18UVS2P"),
        twentyFourUVS2FL("24UVS2FL"), thirtySixUVS2("36U"), thirtySixUVS2BM("36U_BLUEMATIC"), fiftyFourUBM("54U_BLUEMATIC"),
        tFiftyFourUBM("T54U_BLUEMATIC");

        private String stringValue;

        BoardKind(String stringValue) {
            this.stringValue = stringValue;
        }

        public String getStringValue() {
            return stringValue;
        }

        /**
         * Linear, case-sensitive search over values(). It returns null for an unknown string and
         * for a null argument, since equals never matches null. For example "36U" gives
         * thirtySixUVS2, while "36u" gives null.
         */
        public static BoardKind fromStringValue(String stringValue) {
            for (BoardKind boardKind : BoardKind.values()) {
                if (boardKind.stringValue.equals(stringValue)) return boardKind;
            }
            return null;
        }

        /**
         * True for the eleven listed kinds. The three kinds whose strings end in _BLUEMATIC fall
         * through to default and return false, as would any constant added later without its own
         * case.
         */
        public boolean isLightingPreCabledOnFirstAuxiliary() {
            switch (this) {
                case eightUPC:
                case eightUPT:
                case twelveUPC:
                case eighteenU:
                case eighteenUPC:
                case eighteenUPCPLUS:
                case eighteenUPCFL:
                case eighteenUVS2P:
                case twentyFourUVS2FL:
                case thirtySixUVS2:
                case eightUPT2FL: {
                    return true;
                }
                case thirtySixUVS2BM:
                case fiftyFourUBM:
                case tFiftyFourUBM:
                default: {
                    return false;
                }
            }
        }


    }

    private boolean isDistributionBoard = false;
    private boolean isPoolEdge = false;
    private boolean isEmecBoard = false;
    private boolean isPoolPower = false;
    private boolean isLRPower = false;
    private boolean isVistapool = false;
    /**
     * Null means no kind is known, and the encode methods then leave the board-kind key out.
     */
    private BoardKind boardKind = null;
    /**
     * Defaults to the empty string, which the encode methods treat as unset and omit from the
     * JSON.
     */
    private String polytropicIdentifier = "";
    /**
     * Null until set or decoded; only a non-null address is written.
     */
    private String serverIPAddress = null;


    public void setDistributionBoard(boolean distributionBoard) {
        isDistributionBoard = distributionBoard;
    }

    public void setPoolEdge(boolean poolEdge) {
        isPoolEdge = poolEdge;
    }

    public void setEmecBoard(boolean isEmecBoard) {
        this.isEmecBoard = isEmecBoard;
    }

    public void setPoolPower(boolean isPoolPower) {
        this.isPoolPower = isPoolPower;
    }

    public void setLRPower(boolean LRPower) {
        isLRPower = LRPower;
    }

    public void setVistapool(boolean vistapool) {
        isVistapool = vistapool;
    }

    public void setPolytropicIdentifier(String polytropicIdentifier) {
        this.polytropicIdentifier = polytropicIdentifier;
    }

    public boolean isDistributionBoard() {
        return isDistributionBoard;

    }

    public boolean isPoolEdge() {
        return isPoolEdge;

    }

    public boolean isEmecBoard() {
        return isEmecBoard;

    }

    public boolean isPoolPower() {
        return isPoolPower;

    }

    public boolean isLRPower() {
        return isLRPower;
    }

    public boolean isVistapool() {
        return isVistapool;
    }

    public void setBoardKind(BoardKind boardKind) {
        this.boardKind = boardKind;
    }

    public BoardKind getBoardKind() {
        return boardKind;
    }

    public String getPolytropicIdentifier() {
        return polytropicIdentifier;
    }

    public void setServerIPAddress(String ipAddress) {
        this.serverIPAddress = ipAddress;
    }

    public String getServerIPAddress() {
        return serverIPAddress;
    }


    /**
     * Copies all nine fields through other's setters, so other ends up matching this instance. The
     * board kind and the two strings are passed as the same references.
     */
    public void copyFieldsTo(MetaData other) {
        other.setDistributionBoard(isDistributionBoard);
        other.setPoolEdge(isPoolEdge);
        other.setEmecBoard(isEmecBoard);
        other.setBoardKind(boardKind);
        other.setPoolPower(isPoolPower);
        other.setLRPower(isLRPower);
        other.setVistapool(isVistapool);
        other.setPolytropicIdentifier(polytropicIdentifier);
        other.setServerIPAddress(serverIPAddress);
    }

    /**
     * Fills the caller's object rather than building a new one, so these keys merge with whatever
     * the caller already put there. A JSONException ends the method quietly and leaves in place
     * the keys written before it.
     */
    public void jsonEncode(JSONObject jsonObject) {
        try {
            jsonObject.put(JSON_CTES_WEB_IS_DISTRIBUTION_BOARD, isDistributionBoard);
            jsonObject.put(JSON_CTES_WEB_IS_POOLEDGE, isPoolEdge);
            jsonObject.put(JSON_CTES_WEB_IS_EMEC_BOARD, isEmecBoard);
            jsonObject.put(JSON_CTES_WEB_IS_POOL_POWER, isPoolPower);
            jsonObject.put(JSON_CTES_WEB_IS_LR_POWER, isLRPower);
            jsonObject.put(JSON_CTES_WEB_IS_VISTA_POOL, isVistapool);

            if (boardKind != null) {
                jsonObject.put(JSON_CTES_WEB_BOARD_KIND, boardKind.getStringValue());
            }

            // With the literal first, the comparison cannot throw when the identifier is null.
            if (!"".equals(polytropicIdentifier)) {
                jsonObject.put(JSON_CTES_WEB_POLYTROPIC_IDENTIFIER, polytropicIdentifier);
            }
            if (serverIPAddress != null) {
                jsonObject.put(JSON_CTES_WEB_SERVER_IP_ADDRESS, serverIPAddress);
            }

        } catch (JSONException e) {
            return;
        }
    }


    /**
     * Writes the same keys under the same conditions as jsonEncode.
     */
    public void jsonIJCEncode(JSONObject jsonObject) {
        try {
            jsonObject.put(JSON_CTES_WEB_IS_DISTRIBUTION_BOARD, isDistributionBoard);
            jsonObject.put(JSON_CTES_WEB_IS_POOLEDGE, isPoolEdge);
            jsonObject.put(JSON_CTES_WEB_IS_EMEC_BOARD, isEmecBoard);
            jsonObject.put(JSON_CTES_WEB_IS_POOL_POWER, isPoolPower);
            jsonObject.put(JSON_CTES_WEB_IS_LR_POWER, isLRPower);
            jsonObject.put(JSON_CTES_WEB_IS_VISTA_POOL, isVistapool);

            if (boardKind != null) {
                jsonObject.put(JSON_CTES_WEB_BOARD_KIND, boardKind.getStringValue());
            }

            if (!"".equals(polytropicIdentifier)) {
                jsonObject.put(JSON_CTES_WEB_POLYTROPIC_IDENTIFIER, polytropicIdentifier);
            }
            if (serverIPAddress != null) {
                jsonObject.put(JSON_CTES_WEB_SERVER_IP_ADDRESS, serverIPAddress);
            }

        } catch (JSONException e) {
            return;
        }
    }

    /**
     * Decodes into this instance in place. The five flags read with optBoolean become false when
     * their key is missing or cannot be read as a boolean, overwriting any earlier value.
     */
    public void jsonDecode(JSONObject jsonObject) {
        isPoolEdge = jsonObject.optBoolean(JSON_CTES_WEB_IS_POOLEDGE, false);
        isEmecBoard = jsonObject.optBoolean(JSON_CTES_WEB_IS_EMEC_BOARD, false);
        isPoolPower = jsonObject.optBoolean(JSON_CTES_WEB_IS_POOL_POWER, false);
        isLRPower = jsonObject.optBoolean(JSON_CTES_WEB_IS_LR_POWER, false);
        isVistapool = jsonObject.optBoolean(JSON_CTES_WEB_IS_VISTA_POOL, false);

        // getString throws when the key is missing, so the previous board kind survives. A present
        // but unknown string instead sets the field to null through fromStringValue; for example
        // "99X" gives null.
        try {
            boardKind = BoardKind.fromStringValue(jsonObject.getString(JSON_CTES_WEB_BOARD_KIND));
        } catch (JSONException e) {
        }

        // Unlike the five flags above, a missing or non-boolean distribution-board value keeps the
        // previous field value instead of resetting it to false.
        try {
            isDistributionBoard = jsonObject.getBoolean(JSON_CTES_WEB_IS_DISTRIBUTION_BOARD);
        } catch (JSONException e) {
        }

        // When the identifier or address key is absent, the value already held is kept, so
        // decoding into a used instance does not restore the defaults for those fields.
        try {
            polytropicIdentifier = jsonObject.getString(JSON_CTES_WEB_POLYTROPIC_IDENTIFIER);
        } catch (JSONException e) {
        }

        try {
            serverIPAddress = jsonObject.getString(JSON_CTES_WEB_SERVER_IP_ADDRESS);
        } catch (JSONException e) {
        }


    }

    /**
     * Runs the same steps as jsonDecode, reading the same keys with the same defaults.
     */
    public void jsonIJCDecode(JSONObject jsonObject) {
        isPoolEdge = jsonObject.optBoolean(JSON_CTES_WEB_IS_POOLEDGE, false);
        isEmecBoard = jsonObject.optBoolean(JSON_CTES_WEB_IS_EMEC_BOARD, false);
        isPoolPower = jsonObject.optBoolean(JSON_CTES_WEB_IS_POOL_POWER, false);
        isLRPower = jsonObject.optBoolean(JSON_CTES_WEB_IS_LR_POWER, false);
        isVistapool = jsonObject.optBoolean(JSON_CTES_WEB_IS_VISTA_POOL, false);

        try {
            boardKind = BoardKind.fromStringValue(jsonObject.getString(JSON_CTES_WEB_BOARD_KIND));
        } catch (JSONException e) {
        }

        try {
            isDistributionBoard = jsonObject.getBoolean(JSON_CTES_WEB_IS_DISTRIBUTION_BOARD);
        } catch (JSONException e) {
        }

        try {
            polytropicIdentifier = jsonObject.getString(JSON_CTES_WEB_POLYTROPIC_IDENTIFIER);
        } catch (JSONException e) {
        }

        try {
            serverIPAddress = jsonObject.getString(JSON_CTES_WEB_SERVER_IP_ADDRESS);
        } catch (JSONException e) {
        }


    }
}
