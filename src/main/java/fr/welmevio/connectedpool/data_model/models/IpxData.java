/*
 * Stores what is known about an IPX module linked to a device: its type, the relay it goes
 * through, its module identifiers, an inventory list, the last communication text, connectivity
 * type, gateway Bluetooth name and a raw JSON object. Two JSON formats are supported; each field
 * is read or written in its own try block, so a missing or bad key only skips that field and keeps
 * its previous value. copyFieldsTo shares the raw JSON object and copies the two lists.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IpxData {	
	public static final String JSON_CTES_IPXDATA 	   = "ipxData";
    public static final String JSON_CTES_IPXMODULES 	   = "ipxModules";
	public static final String JSON_CTES_TYPEIPX 	   = "typeIpx";
	public static final String JSON_CTES_IPXTYPE 	   = "ipxType";
	public static final String JSON_CTES_IPXRELAY 	   = "ipxRelay";
    public static final String JSON_CTES_LAST_IPX_COMMUNICATION 	   = "lastIpxCommunication";
	public static final String JSON_CTES_CONNECTIVITY_TYPE 	   = "connectivityType";
	public static final String JSON_CTES_GATEWAY_BLUETOOTH_NAME 	   = "gatewayBluetoothName";
	
	private JSONObject ipxDataJson;
	private int mIpxType = 0;
	private ArrayList<Bundle> ipxInventory = new ArrayList<Bundle>();
	private ArrayList<String> ipxModules = new ArrayList<String>();
	private String lastIPXCommunication;
	private String parentIpxIdentifier;
	private int connectivityType;
	private String gatewayBluetoothName;

	public String getParentIpxIdentifier() {
		return parentIpxIdentifier;
	}

	public void setParentIpxIdentifier(String parentIpxIdentifier) {
		this.parentIpxIdentifier = parentIpxIdentifier;
	}

	public int getmIpxType() {
		return mIpxType;
	}

	public void setmIpxType(int mIpxType) {
		this.mIpxType = mIpxType;
	}
	
	public int getConnectivityType() {
		return connectivityType;
	}

	public void setConnectivityType(int _connectivityType) {
		this.connectivityType = _connectivityType;
	}

	public String getGatewayBluetoothName() {
		return gatewayBluetoothName;
	}

	public void setGatewayBluetoothName(String gatewayBluetoothName) {
		this.gatewayBluetoothName = gatewayBluetoothName;
	}

	public ArrayList<Bundle> getIpxInventory() {
		return ipxInventory;
	}

	public void setIpxInventory(ArrayList<Bundle> ipxInventory) {
		this.ipxInventory = ipxInventory;
	}

    public ArrayList<String> getIpxModules() {
		return ipxModules;
	}

	public void addIpxModule(String module) {
		// Skips duplicates, so the list keeps each identifier once in first-added order;
		// jsonDecode relies on this when merging.
		if(!ipxModules.contains(module))ipxModules.add(module);
	}

    public void removeIpxModule(String module) {
        ipxModules.remove(module);
    }

    public void setIpxModules(ArrayList<String> ipxModules) {
        this.ipxModules = ipxModules;
    }

    public void setLastIPXCommunication(String _lastIPXCommunication) {
        lastIPXCommunication = _lastIPXCommunication;
    }

    public String getLastIPXCommunication() {
        return lastIPXCommunication;
    }

    public JSONObject getIpxDataJson() {
		return ipxDataJson;
	}

	public void setIpxDataJson(JSONObject ipxDataJson) {
		this.ipxDataJson = ipxDataJson;
	}

	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////
	
	public void copyFieldsTo(IpxData dest){
		dest.setmIpxType(mIpxType);
		dest.setIpxInventory((ArrayList<Bundle>)ipxInventory.clone());
        dest.setIpxModules((ArrayList<String>)ipxModules.clone());
		dest.setIpxDataJson(ipxDataJson);
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////
	
	public void jsonIJCEncode(JSONObject json) {	
		try {
			json.put(JSON_CTES_IPXTYPE, mIpxType);
		} catch (JSONException e) {
		}
		try {
			json.put(JSON_CTES_TYPEIPX, mIpxType);
		} catch (JSONException e) {
		}
		try {
			json.put(JSON_CTES_IPXRELAY, parentIpxIdentifier);
		} catch (JSONException e) {
		}
		try {
			json.put(JSON_CTES_IPXDATA, ipxDataJson);
		} catch (JSONException e) {
		}
		
	}

	/**
	 * org.json removes a key when put is given null, so an unset relay, last communication, raw
	 * JSON or gateway name leaves that key absent instead of holding null.
	 */
	public void jsonEncode(JSONObject json) {	
		try {
			json.put(JSON_CTES_IPXRELAY, parentIpxIdentifier);
		} catch (JSONException e) {
		}

		try {
			json.put(JSON_CTES_IPXTYPE, mIpxType);
		} catch (JSONException e) {
		}

        try {
            JSONArray jsonMacs = new JSONArray();
            for(int i=0;i<ipxModules.size();i++)
                jsonMacs.put(ipxModules.get(i));
            json.put(JSON_CTES_IPXMODULES,jsonMacs);
        } catch (JSONException e) {
        }

        try {
            json.put(JSON_CTES_LAST_IPX_COMMUNICATION, lastIPXCommunication);
        } catch (JSONException e) {
        }
		
		try {
			json.put(JSON_CTES_IPXDATA, ipxDataJson);
		} catch (JSONException e) {
		}

		try {
			json.put(JSON_CTES_GATEWAY_BLUETOOTH_NAME, gatewayBluetoothName);
		} catch (JSONException e) {
		}
		
		try {
			json.put(JSON_CTES_CONNECTIVITY_TYPE, connectivityType);
		} catch (JSONException e) {
		}
	}

	public void jsonDecode(JSONObject json) {
		try {
			// Prefers ipxType and falls back to typeIpx only when ipxType is absent or not an int,
			// matching the two keys jsonIJCEncode writes.
			mIpxType = json.getInt(JSON_CTES_IPXTYPE);
		} catch (JSONException e) {
			try {
				mIpxType = json.getInt(JSON_CTES_TYPEIPX);
			} catch (JSONException e1) {
			}
		}
		try {
			parentIpxIdentifier = json.getString(JSON_CTES_IPXRELAY);
		} catch (JSONException e) {
		}

        try {
            JSONArray jsonModules = json.getJSONArray(JSON_CTES_IPXMODULES);
            for(int i=0;i<jsonModules.length();i++) {
                // Goes through addIpxModule, so decoded modules are appended to the current list
                // and duplicates are dropped rather than replacing the list.
                addIpxModule(jsonModules.getString(i));
            }
        } catch (JSONException e) {
        }

        try {
            lastIPXCommunication = json.getString(JSON_CTES_LAST_IPX_COMMUNICATION);
        } catch (JSONException e) {
        }

		try {
			ipxDataJson = json.getJSONObject(JSON_CTES_IPXDATA);
		} catch (JSONException e) {
		}
		
		try {
			gatewayBluetoothName = json.getString(JSON_CTES_GATEWAY_BLUETOOTH_NAME);
		} catch (JSONException e) {
		}
		
		try {
			connectivityType = json.getInt(JSON_CTES_CONNECTIVITY_TYPE);
		} catch (JSONException e) {
		}
	}

    /**
     * Reads the same keys as jsonDecode except the module list, which this format leaves
     * untouched.
     */
    public void jsonIJCDecode(JSONObject json) {
        try {
            mIpxType = json.getInt(JSON_CTES_IPXTYPE);
        } catch (JSONException e) {
            try {
                mIpxType = json.getInt(JSON_CTES_TYPEIPX);
            } catch (JSONException e1) {
            }
        }
        try {
            lastIPXCommunication = json.getString(JSON_CTES_LAST_IPX_COMMUNICATION);
        } catch (JSONException e) {
        }
        try {
            parentIpxIdentifier = json.getString(JSON_CTES_IPXRELAY);
        } catch (JSONException e) {
        }
        try {
            ipxDataJson = json.getJSONObject(JSON_CTES_IPXDATA);
        } catch (JSONException e) {
        }

		try {
			gatewayBluetoothName = json.getString(JSON_CTES_GATEWAY_BLUETOOTH_NAME);
		} catch (JSONException e) {
		}

		try {
			connectivityType = json.getInt(JSON_CTES_CONNECTIVITY_TYPE);
		} catch (JSONException e) {
		}
    }

}
