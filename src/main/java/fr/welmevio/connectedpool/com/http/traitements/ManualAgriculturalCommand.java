package fr.welmevio.connectedpool.com.http.traitements;

/**
 * classe de donnees pour commander la modification de l'etat d'une voie du programme d'irrigation
 */
class ManualAgriculturalCommand {
    public ManualAgriculturalCommand() {

    }
    public int mAction = 0; // classe ou format des codes d'action differents en fonction de produit et version de HTTP
    public int mNumValve = 0; // de 0 a N-1
    public int mDuration = 0;   // en minutes
    public int mMisting = 0;   // en secondes
    public int mInterval = 0;   // en minutes
    public int mRainDelay;
    public int mState;

    /**
     * Valve is taken 1-based and stored 0-based: valve 1 becomes 0. Action code 2 marks a manual
     * run.
     */
    public void sendManualCommand(int valve, int duration, int misting, int interval )  {
        mAction = 2;
        mNumValve   = valve - 1;
        mDuration   = duration;
        mMisting    = misting;
        mInterval   = interval;
    }

    /**
     * Only rain delay, state and valve change here, and the valve is converted the same way.
     */
    public void sendStatusCommand(int raindelay, int status, int valve )  {
        mRainDelay  = raindelay;
        mState      = status;
        mNumValve   = valve -1;
    }

    /**
     * Only the valve index changes, shifted from 1-based to 0-based.
     */
    public void stopCommand(int valve)  {
        mNumValve = valve - 1;
    }
}
