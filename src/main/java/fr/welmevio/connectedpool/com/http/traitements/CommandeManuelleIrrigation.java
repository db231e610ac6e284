package fr.welmevio.connectedpool.com.http.traitements;

/**
 * classe de donnees pour commander la modification de l'etat d'une voie du programme d'irrigation
 */
public class CommandeManuelleIrrigation {
    public boolean isHTTPv2;
	public int mAction = 0; // classe ou format des codes d'action differents en fonction de produit et version de HTTP
	public int mStation = 0; // de 1 a N
	public int mDuree = 0;   // en minutes
    public int mProgramme = 0; // de 1 a N
	

    /**
     * Action code 1 in both protocol versions; only the duration is set, station and program keep
     * their values.
     */
    public void testDemande( int duree ) {
        if( isHTTPv2) {
            mAction = 1;
        }
        else {
            mAction = 1;
        }
        mDuree  = duree;
    }
    /**
     * The protocol version fixes the action codes below; a null Boolean throws on unboxing.
     */
    public CommandeManuelleIrrigation(Boolean isHttpV2) {
        isHTTPv2 = isHttpV2;
    }
    
    /**
     * Station is taken 0-based and sent 1-based: station 0 becomes 1.
     */
    public void manuelStationDemande(  int station , int duree ) {
        if( isHTTPv2) {
            mAction = 2;
        }
        else {
            mAction = 2;
        }
        mStation = station + 1 ; // encodage a partir de 1 
        mDuree  = duree;
    }
    
    /**
     * Version 2 uses code 4, version 1 code 3; the program number is stored as given, not shifted.
     */
    public void manuelProgrammeDemande(  int num_prog ) {
        if( isHTTPv2) {
            mAction = 4;
        }
        else {
            mAction = 3;
        }
        mProgramme = num_prog;
    }
    
    /**
     * Version 2 uses code 5, version 1 code 4.
     */
    public void acquitDefautVoie( int station ) {
        if( isHTTPv2) {
            mAction = 5;
        }
        else {
            mAction = 4;
        }
        mStation = station + 1 ; // encodage a partir de 1
    }

    /**
     * Code 0 in both versions; other fields keep their previous values.
     */
    public void arretDemande() {
        if( isHTTPv2) {
            mAction = 0;
        }
        else {
            mAction = 0;
        }
    }

}
