/*
 * Builds the text of one reply as chunks arrive: the bytes are appended and the whole buffer is
 * decoded again as UTF-8. Because of this, a character split across two reads comes out right once
 * both parts are in. aLire tests the end of that text for the closing tag.
 */
package fr.welmevio.connectedpool.com.tcp.bases;

import java.io.ByteArrayOutputStream;

public class MessageRecu
{
	public String			TAG = "MessageRecu";
	
	private String			mMessage;
	
	private ByteArrayOutputStream	mOctets;
	
	public MessageRecu()
	{
		initialisation();
	}
	
	public void initialisation()
	{
		mMessage = "";
		mOctets = new ByteArrayOutputStream();
	}
	
	public void charge(int nbRecu,byte[] recu)
	{
		try
		{
			mOctets.write(recu,0,nbRecu);
			mMessage = mOctets.toString("UTF-8");
		}
		catch(Exception e)
		{}
	}
	
	public boolean aLire()
	{
		boolean reponse = false;
		
		try
		{
			// Case-insensitive, so "/WFBE>" also matches. Text shorter than 6 characters makes
			// substring throw, and aLire then returns false.
			reponse = mMessage.substring(mMessage.length()-6).equalsIgnoreCase("/wfbe>");
		}
		catch(Exception e)
		{}
		
		return reponse;
	}
	
	public String donneDatas()
	{
		return mMessage;
	}
}
