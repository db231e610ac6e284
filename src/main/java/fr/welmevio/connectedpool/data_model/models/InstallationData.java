package fr.welmevio.connectedpool.data_model.models;

import fr.welmevio.connectedpool.com.http.Hotspot;

import java.util.ArrayList;

/**
 * What a product found while being installed: the Wi-Fi hotspots it can see.
 */
public class InstallationData {

    public ArrayList<Hotspot> listeHotSpots = new ArrayList<>();
}
