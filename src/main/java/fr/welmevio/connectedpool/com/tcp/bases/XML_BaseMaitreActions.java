package fr.welmevio.connectedpool.com.tcp.bases;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import fr.welmevio.connectedpool.com.tcp.CtesXMLWF;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;
import fr.welmevio.connectedpool.data_model.models.IrrigationStatusData;
import fr.welmevio.connectedpool.data_model.models.ManufacturerData;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Action engine thread. Each Step event runs the next treatment of mTrtSsAction, and a Stop event
 * ends the loop. The data objects stay null until they are assigned, and demarreAction needs
 * mMDToUse, mGDToUse and mCDToUse to be set.
 */
public class XML_BaseMaitreActions extends Thread
{
	public String							TAG = "XML_BaseMaitreActions";
	// contexte d'appel
	protected Context						mUsrContext;
	// handler de l'appelant
	protected Handler						mUsrHandler;
	// gestion des traitements
	private boolean							mbFirstFinTrt;
	// code de l'action en cours
	protected int							mCodeSsAction;
	// résultat de l'action (ou sous action)
	protected int							mResultatAction;

	// gestion liaison TCP/IP
	public Liaison							mLANXMLLink;
	
	// gestion compteur des traitements
	private boolean							mbInArretSsAction;

	private boolean							mbControleBoucle;

	private int								mITrtSsAction;
	protected ListeTraitements				mTrtSsAction;
	
	public MessageRecu						mRecu;
	
	public ManufacturerData					mMDToUse;
	public GeneralData						mGDToUse;
	public CommunicationData				mCDToUse;
	public IrrigationData					mIDToUse;
	public IrrigationStatusData				mISDToUse;
	
    // evenements asynchrones
    enum Event {
        Step,
        Stop
    }

    // block waiting for event
    private BlockingQueue<Event> 	mWaitHandle;


	// réception des message LAN-Série
	private Handler mXmlHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			if (msg.what == 5524737) {
				
				new Bundle(2);
				
				msg.getData().getString("answer");
				
				mTrtSsAction.DatasRecues(mITrtSsAction);
			}
		
			mTrtSsAction.FinTraitement(mITrtSsAction);
		}
	};
	
	public XML_BaseMaitreActions(Context context)
	{
		// initialisations

		// mémorise le contexte d'appel
		mUsrContext = context;
		// handler de l'appelant
		mUsrHandler = null;
		// controle de la fin du traitement	
		mbFirstFinTrt = true;	
		// raz du code de l'action en cours
		mCodeSsAction = 0;	
		// liaison TCP
		mLANXMLLink = null;
		// gestion compteurs traitements
		mbInArretSsAction = false;	
		// Starts at -1 so that the first increment in run selects index 0.
		mITrtSsAction = -1;
		mTrtSsAction = new ListeTraitements(this);
		
		mRecu = new MessageRecu();
		
		mMDToUse = null;	
		mGDToUse = null;
		mCDToUse = null;
		mIDToUse = null;
		mISDToUse = null;
		
		logi("BaseMaitreActions");

	}

	public void run()
	{
		try
		{
			logi("run - start");

			mbControleBoucle = true;

			while (mbControleBoucle)
			{
				// The first pass does not wait: it creates the queue if needed and starts the first
				// treatment at once. An event posted before the queue exists is lost, because its
				// put fails inside a catch.
				if (mbFirstFinTrt)
				{
					// création de la file d'attente des événements
					if ( mWaitHandle == null )
						mWaitHandle = new LinkedBlockingQueue<Event>();
	
					notifieDebutSsAction();
				}
				else
				{
					Event caught = mWaitHandle.take();
					
					switch(caught)
					{
						case Step:
						{
							logi("run - 2");
							mbControleBoucle = true;
							break;
						}
						case Stop:
						{
							logi("run - 3");
							mbControleBoucle = false;
							break;
						}
					}
				}
				
				if ( mbControleBoucle )
				{
					logi("run - 4");
					
					// The index is advanced before the previous result is read, which is why
					// resultatsDernierTraitement reads mITrtSsAction-1.
					mITrtSsAction++;
					
					traiteUneFinDeTraitement();
					
					mbFirstFinTrt = false;
				}
			}

			logi("run - end");
		}
		catch (Exception e)
		{
		}
	}

	// méthodes utilitaires pour l'action en cours
	
	// etablit une connexion réseau vers un produit
	private boolean demandeConnexionInitiale(String pIP)
	{
		boolean	bRet = false;
		
		try
		{
			logi("demandeConnexionInitiale - 1");
			
			if ( mMDToUse != null && mGDToUse != null && mCDToUse != null )
			{
				// présence des données du produit
				logi("demandeConnexionInitiale - 2");
				
				// renseigne l'adresse ip de la connexion
				mCDToUse.setIPAddress(pIP);
				
				// lance une connexion, si non existante sur le réseau LAN
				if ( mLANXMLLink == null )
				{
					// A Thread can be started only once. A second start throws
					// IllegalThreadStateException, which is absorbed here.
					// lance la communication sur un thread
					start();
					bRet = true;
				}
			}
		}
		catch(Exception e)
		{}
		
		return bRet;
	}
	
	public boolean emissionReseau(String datas,int timeout)
	{
		boolean bRet = false;
		
		try
		{
			if ( mLANXMLLink == null )
			{
				// While mLANXMLLink is set, further emissions are refused and return false. The
				// port is fixed at 8255 and the read timeout at 500 ms.
				mLANXMLLink = new Liaison(this,mXmlHandler, mCDToUse.getIPAddress(),CtesXMLWF.SOCKET_PORT_WF);
				mLANXMLLink.setCommand(datas,500);
				new Thread(mLANXMLLink).start();
				bRet = true;
			}
		}
		catch(Exception e)
		{}
		
		return bRet;
	}
	
	public boolean demarreAction(String ip)
	{
		boolean bRet = false;
		
		try
		{
			logi("demandeConnexionProduit - 1");
			
			// établit la connexion sur le réseau LAN
			bRet = demandeConnexionInitiale(ip);
		}
		catch(Exception e)
		{}
		
		return bRet;
	}
	
	// fonction de lancement d'une sous action
	protected void demandeDemarrageSsAction(String lValeur)
	{
		try
		{
			logi("demandeDemarrageSsAction - 1");
			
			// initialise le traitement de la sous action en cours
			mITrtSsAction = -1;
			
			// lance la première sous action de l'action
			notifieDebutSsAction();
			
			// simule la fin du traitement précédent afin de lancer le premier traitement d'une sous action
			signaleUneFinTraitement();
		}
		catch(Exception e)
		{}
	}
	
	// fonction de notification au moteur de l'action de la fin d'un traitement demandé par une sous action
	public synchronized void signaleUneFinTraitement() 
	{
		try
		{
			logi("signaleUneFinTraitement - 1");
			
			// notification dans la boucle du processus d'une fin d'un traitement    
			mWaitHandle.put(Event.Step);
		}
		catch(Exception e)
		{}
	}

	// fonction dédiée au moteur de l'action permettant de traiter une notification de fin de traitement
	private void traiteUneFinDeTraitement()
	{
		try
		{
			// le traitement peut être fini ou non
			SuiviExecutionTraitement  SExec = new SuiviExecutionTraitement();
			
			// résultat de l'exécution du traitement précédent
			int resultat = resultatsDernierTraitement();
			
			// positionne les flags d'exécution de traitements dans la liste des traitements à réaliser
			if ( traitementAExecuter() )
				resultat = commandeUnTraitement(SExec, resultat);
			else
			{
				// plus de traitement pour la sous action en cours
				if ( resultat < 10 )
				{
					// résultat terminant l'action en cours, fin de l'action
					notifieFinSsAction(1,0);
				}
				else
				{
					logi("traiteUneFinDeTraitement appel arretSsAction");
					// résultat terminant la sous action en cours, fin de la sous action
					
					// finit l'action de toutes les sous actions
					arretSsAction();
					
					notifieFinSsAction(resultat,0);
				}
			}
	
			// teste les indicateurs de fin des traitements
			if ( SExec.mbFinTraitements )
			{
				logi("traiteUneFinDeTraitement SExec.mbFinTraitements");

				// stocke le dernier code d'exécution
				mResultatAction = resultat;
				
				// termine le processus de l'action
				// ajoute l'arret à la boucle de l'action
				mWaitHandle.put(Event.Stop);
			}
		}
		catch(Exception e)
		{}
	}
	
	// demande l'arrêt de la sous action en cours
	private void arretSsAction()
	{
		if ( !mbInArretSsAction )
		{
			// Guards against re-entry. Setting mbFirstFinTrt also makes resultatsDernierTraitement
			// return 1. Both this and traiteUneFinDeTraitement may each queue a Stop.
			mbInArretSsAction = true;
			
			try
			{
				logi("arretSsAction - 1");

				mbFirstFinTrt = true;
				
				// ajoute l'arret à la boucle de l'action
				mWaitHandle.put(Event.Stop);
				logi("arretSsAction - 2");
			}
			catch(Exception e)
			{}

			mbInArretSsAction = false;
		}
	}
	
	// consulte le résultat du dernier traitement réalisé, retourne le code résultat de ce traitement
	private int resultatsDernierTraitement()
	{
		int resultat = 1;
		
		try
		{
			// premier traitement exécuté de la sous action ?
			if ( mITrtSsAction > 0 && !mbFirstFinTrt )
			{
				// récupère le résultat du traitement précédent
				resultat = mTrtSsAction.resultatsDernierTraitement(mITrtSsAction-1);
			}
		}
		catch(Exception e)
		{}
		
		return resultat;
	}
	
	// retourne si le traitement à la position courante doit être traité
	private boolean traitementAExecuter()
	{
		// Stays false when the list lookup throws.
		Boolean bTrt = false;
		
		try
		{
			bTrt = mTrtSsAction.traitementAExecuter(mITrtSsAction);
		}
		catch(Exception e)
		{}
		
		return bTrt;
	}

	private int commandeUnTraitement(SuiviExecutionTraitement SExec,int resultat)
	{
		try
		{
			resultat = mTrtSsAction.commandeUnTraitement(mITrtSsAction,SExec, resultat);
		}
		catch(Exception e)
		{}
		
		return resultat;
	}
	
	// notifications pour les actions élémentaires
	
	protected void notifieDebutSsAction()
	{
	}

	protected void notifieFinSsAction(int resultat,int subAct)
	{
		if ( mMDToUse != null )
			mMDToUse.getWifiAddress();
	}

	public void notifieDebutTraitement(int Trt)
	{
	}

	public void notifieFinTraitement(int Trt,int resultat,int Param)
	{
	}

	public void notifieEvenement(int pType,int pSubAct,String szmac)
	{
		try
		{				
			// mUsrHandler is null unless a subclass assigns it. In that case sendToTarget throws
			// and the catch drops the event.
			Message msg = Message.obtain(mUsrHandler);
				
			Bundle bundle = WFBLUtils.BundleNotification(mCodeSsAction, true, pSubAct, 0, szmac);
			
			msg.what = pType;
			msg.setData(bundle);
				
			msg.sendToTarget();
		}
		catch(Exception e)
		{}
	}
	
	public void stopAction()
	{
		try
		{
			logi("stopAction - 1");

			// commande l'arrêt de l'exécution en cours
			mTrtSsAction.stopAction();
			// arrêt du processus du moteur de l'action
			arretSsAction();
		}
		catch(Exception e)
		{}
	}
	
	// fonctions Utilitaires	
	public void loge(String message)
	{
		Log.e(TAG,message);
	}

	public void logi(String message)
	{
		Log.i(TAG,message);
	}
}
