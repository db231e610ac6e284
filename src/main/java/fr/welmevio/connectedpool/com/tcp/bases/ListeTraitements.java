package fr.welmevio.connectedpool.com.tcp.bases;

import fr.welmevio.connectedpool.com.tcp.traitements.Trt_Identification;

import java.util.ArrayList;

public class ListeTraitements
{
	public String							TAG = "ListeTraitements";

	// définition des éléments pour la gestion de la liste des traitements à réaliser
	
	// référence sur le parent
	private XML_BaseMaitreActions			mParent;
	// définition de la liste des traitements à réaliser
	private ArrayList<BaseTraitements>		mTraitements;
	
	// constructeur
	public ListeTraitements(XML_BaseMaitreActions pMActions)
	{
		mParent = pMActions;
		mTraitements = new ArrayList<BaseTraitements>();
	}
	
	// raz des traitements
	public void razTraitements()
	{
		mTraitements.clear();
	}
	
	// indique si la liste des traitements à réaliser est renseignée
	private boolean traitementDefini()
	{
		return ( mTraitements.size() > 0 );
	}

	/**
	 * Only code 1 creates a treatment. Other codes are ignored without any signal.
	 */
	public void ajoutTraitement(int code)
	{
		try
		{
			BaseTraitements Trt = null;
			
			switch(code)
			{
				case 1:
				{
					Trt = new Trt_Identification(mParent);
					break;
				}
			}
			
			if ( Trt != null)
				mTraitements.add(Trt);
		}
		catch(Exception e)
		{}
	}
	
	// retourne le résultat d'un traitement
	public int resultatsDernierTraitement(int indice)
	{
		// An index past the end returns 10, and a negative index throws and also returns 10. The
		// engine treats 10 and above as stopping the sub-action.
		int resultat = 10;
		
		try
		{
			if ( indice < mTraitements.size() )
				resultat = mTraitements.get(indice).getCodeResultat();
		}
		catch(Exception e)
		{}
		
		return resultat;
	}
	
	// indique qu'un traitement doit être exécuté
	public boolean traitementAExecuter(int indice)
	{
		return ( indice < mTraitements.size() );
	}
	
	public BaseTraitements getLastCharged()
	{
		BaseTraitements res = null;
		
		if ( mTraitements.size() > 0 )
			res = mTraitements.get(mTraitements.size()-1);
		
		return res;
	}

	// retourne la référence à un traitement
	public BaseTraitements getParCodeTraitement(short code)
	{
		BaseTraitements resultat = null;
		
		try
		{
			if ( mTraitements.size() > 0 )
			{
				// Searches from the end, so the most recently added treatment with that code is
				// returned.
				for (int i = mTraitements.size()-1;i >= 0;i--)
				{
					if ( mTraitements.get(i).getCodeTraitement() == code )
					{
						resultat = mTraitements.get(i);
						break;
					}
				}
			}
		}
		catch(Exception e)
		{}
		
		return resultat;
	}

	/**
	 * A result of 1 launches the treatment at indice. Any other result ends the list with the
	 * forced code 13. An empty list ends with 1. An out-of-range indice throws, and the incoming
	 * result is returned unchanged.
	 */
	public int commandeUnTraitement(int indice,SuiviExecutionTraitement SExec,int resultat)
	{
		try
		{
			if ( traitementDefini() )
			{
				// il existe une liste des traitements à réaliser
	
				if ( resultat == 1 )	// vérifie si arrêt demandé
				{
					// pas d'arrêt, commande réalisation du traitement
					mTraitements.get(indice).lanceTraitement();
				}
				else
				{
					// fin des traitements
					SExec.mbFinTraitements = true;
					// force le code de fin des traitements
					resultat = 13;
				}
			}
			else
			{
				// pas de traitements, termine les traitements permanents
				SExec.mbFinTraitements = true;
				resultat = 1;
			}
		}
		catch(Exception e)
		{}
		
		return resultat;
	}
	
	public void DatasRecues(int indice)
	{
		try
		{
			// An out-of-range index is absorbed by the catch.
			mTraitements.get(indice).DonneesRecues();
		}
		catch(Exception e)
		{}
	}

	public void FinTraitement(int indice)
	{
		try
		{
			mTraitements.get(indice).FinTraitement();
		}
		catch(Exception e)
		{}
	}

	private boolean interrompTraitementEnCours()
	{
		return false;
	}
	
	public void stopAction()
	{
	}
	
	
}
