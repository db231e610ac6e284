package fr.welmevio.connectedpool.com.http;

import com.github.druk.rx2dnssd.BonjourService;

import org.json.JSONObject;

public class Utils
{
	/**
	 * For example "a_prov_b__c" becomes "a_b__c", then "a_b_c"; every "__" is replaced, not only
	 * the first.
	 */
	public static String extractNodeNameFromServiceName(String serviceName) {
		if (serviceName.contains("_prov_")) {
			serviceName = serviceName.replace("_prov_", "_");
		}
		// service name: <node_type>_<node_name>__<suffix>
		if(serviceName.contains("__")){
			serviceName = serviceName.replace("__","_");
		}
		return serviceName;
	}

	public static String extractIpAddressFromServiceName(String serviceName) {
		if(serviceName.contains("http")){
			String[] ipParts = serviceName.split("http://");
			if(ipParts.length > 1){
				serviceName = ipParts[1];
			}
		}
		return serviceName;
	}

	/**
	 * Constructs the URL prefix using the host and port.
	 *
	 * @param host The host name including http protocol  like : http://192.168.4.1
	 * @param port The port, can be null or empty.
	 * @return The URL prefix of the form host:port
	 */
	public static String constructUrlPrefix(String host, String port) {
		StringBuilder urlPrefixBuilder = new StringBuilder();
		if (!host.startsWith("http://")) {
			urlPrefixBuilder.append("http://");
		}
		urlPrefixBuilder.append(host);
		if (port != null && !"".equals(port.trim())) {
			urlPrefixBuilder.append(":").append(port);
		}
		return new String(urlPrefixBuilder);
	}

	public static String service_DonneAdresse(BonjourService service)
	{
	  // Si pas d'adresse IP, renvoie une chaine vide
	  if ( service.getInetAddresses().isEmpty() )
	  { return "";
	  }
	  // Only the first address is used when the service has several.
	  return service.getInetAddresses().get(0).getHostAddress().trim();
	}

	public static int service_DonnePort(BonjourService service)
	{  // Port of service or 80 by default
	   int nPort = service.getPort();
	   // A port of 0 or below falls back to 80.
	   nPort = nPort > 0 ? nPort : 80;
	   return nPort;
    }

	private static String service_DonneTxtRecord(BonjourService service, String strKey)
	{ String strReturn = "";
	  if (service.getTxtRecords().isEmpty())
	  { return strReturn;
	  }
	  // A missing key also gives "", so callers can't tell an absent entry from an empty one.
	  String strValue = service.getTxtRecords().get(strKey);
	  strReturn = strValue != null ? strValue : "";
	  return strReturn;
	}

	public static String service_DonneDescription(BonjourService service)
	{ return service_DonneTxtRecord(service, "IS");
	}

	public static String service_DonneNumeroSerie(BonjourService service)
	{ return service_DonneTxtRecord(service, "MSN");
	}

	public static String service_DonneMIDSerie(BonjourService service)
	{ return service_DonneTxtRecord(service, "MID");
	}

	public static String service_DonneAdresseMAC(BonjourService service)
	{ return service_DonneTxtRecord(service, "MAC");
	}

	public static String service_DonneNiveau(BonjourService service)
	{ return service_DonneTxtRecord(service, "LEVEL");
	}

	public static String service_DonneFonction(BonjourService service)
	{ return service_DonneTxtRecord(service, "DO");
	}

	/**
	 * Out parameter: result must have at least one slot; result[0] gets the value, or "" when
	 * getString throws, as for a missing key, and the return value says whether the value was
	 * found.
	 */
	public static boolean getJSONValue(JSONObject jsonObj, String key, String[] result)
	{ boolean bValueFound = false;
	  try
	  { result[0] = jsonObj.getString(key);
	    bValueFound = true;
	  }
	  catch (Exception e)
	  { result[0] = "";
	  }
	  return bValueFound;
	}
}
