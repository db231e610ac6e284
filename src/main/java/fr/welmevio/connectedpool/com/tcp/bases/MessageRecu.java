package fr.welmevio.connectedpool.com.tcp.bases;

/**
 * Accumulates received chunks as UTF-8 text. A message is complete once the text ends with
 * "/wfbe>", compared case-insensitively.
 */
public class MessageRecu
{
	public String			TAG = "MessageRecu";
	
	private String			mMessage;
	
	public MessageRecu()
	{
		initialisation();
	}
	
	public void initialisation()
	{
		mMessage = "";
	}
	
	public void charge(int nbRecu,byte[] recu)
	{
		try
		{
			mMessage = mMessage + new String(recu,0,nbRecu,"UTF-8");
		}
		catch(Exception e)
		{}
	}
	
	public boolean aLire()
	{
		boolean reponse = false;
		
		try
		{
			// With fewer than 6 characters, substring throws and the answer is false.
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
