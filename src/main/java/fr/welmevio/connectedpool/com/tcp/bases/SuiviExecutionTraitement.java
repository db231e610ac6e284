package fr.welmevio.connectedpool.com.tcp.bases;

/**
 * Filled in by ListeTraitements.commandeUnTraitement. When it is true, the engine queues Stop and
 * its loop ends.
 */
public class SuiviExecutionTraitement
{
	// message de fin des traitements
	public boolean						mbFinTraitements;
	
	public SuiviExecutionTraitement()
	{
		// initialisations
		mbFinTraitements = false;
	}
}
