/*
 * Runs one TCP exchange with a device, meant to be run on a worker thread. run connects to
 * mIpAddress on the fixed port, sends the command string stored by setCommand if there is one,
 * reads the reply until it ends with "/wfbe>", and reports a result code with a Bundle holding ip,
 * thread id, sn and either "answer" or "exception". An empty command is treated as discovery,
 * where a successful connection alone counts as success. The result goes to the Handler if one was
 * given, otherwise to the product's TcpRequester as a TCPEvent. setCommand must be called before
 * run, and an optional shared Semaphore is held for the whole of run.
 */
package fr.welmevio.connectedpool.com.tcp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import fr.welmevio.connectedpool.com.events.TCPEvent;
import fr.welmevio.connectedpool.com.requesters.TcpRequester;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Semaphore;

/*
 * This class is used for both discovery and other purposes.
 * For discovery, just call TcpManager(Handler pHandler, String pIp)
 * For other purposes, product must be linked to this class
 */
public class TcpManager implements Runnable{
	
	/**
	 * Result codes written into Message.what: ACK when a full reply arrived or a discovery
	 * connection succeeded, NACK when the stream ended before the end marker, TIMEOUT on a read
	 * timeout, a failed connection or mIsMySelf, and EXCEPTION on any other error.
	 */
	public static final int TCP_MANAGER_ACK 	= 0x00544D01;
	public static final int TCP_MANAGER_NACK 	= 0x00544D02;
	public static final int TCP_MANAGER_TIMEOUT	= 0x00544D11;
	public static final int TCP_MANAGER_EXCEPTION = 0x00544D12;
	private Product mProduct;
 	private Socket mTcpSocket;
	private String mIpAddress;
	private Handler mClientHandler = null;
	private int mPortNumber;
	private String mTcpRequest; 
	/**
	 * Read timeouts in milliseconds, one send attempt per entry, tried in order.
	 */
	private int[] mTimeouts;
	/**
	 * When true, run skips the network entirely and reports TCP_MANAGER_TIMEOUT.
	 */
	private boolean mIsMySelf = false;
	private long mTcpThreadId;
	private Semaphore mSemaphore = null;
	private String mSN = "";
	/**
	 * Passed back untouched in Message.obj or the TCPEvent; it stays true unless a constructor
	 * sets it.
	 */
	private boolean mScanXMLToStop=true;
	
	public TcpManager(Handler pHandler, String pIp)
	{
		mClientHandler = pHandler;
		mIpAddress = pIp;
		mPortNumber = CtesXMLWF.SOCKET_PORT_WF;
	}
	public TcpManager(Handler pHandler, String pIp, Boolean pScanXmlToStop)
	{
		mClientHandler = pHandler;
		mIpAddress = pIp;
		mPortNumber = CtesXMLWF.SOCKET_PORT_WF;
		mScanXMLToStop = pScanXmlToStop;

	}
	public TcpManager(String pIp)
	{
		mClientHandler = null;
		mIpAddress = pIp;
		mPortNumber = CtesXMLWF.SOCKET_PORT_WF;
	}
	public TcpManager(Product thisProduct, String pIp)
	{
		mClientHandler = null;
		mIpAddress = pIp;
		mPortNumber = CtesXMLWF.SOCKET_PORT_WF;
		
		mProduct = thisProduct;
	}
	public TcpManager(Product thisProduct, Handler pHandler, String pIp)
	{
		mClientHandler = pHandler;
		mIpAddress = pIp;
		mPortNumber = CtesXMLWF.SOCKET_PORT_WF;
		
		mProduct = thisProduct;
	}
	public TcpManager(Product thisProduct, Handler pHandler, String pIp, Boolean pScanXmlToStop)
	{
		mClientHandler = pHandler;
		mIpAddress = pIp;
		mPortNumber = CtesXMLWF.SOCKET_PORT_WF;
		mScanXMLToStop = pScanXmlToStop;
		mProduct = thisProduct;
	}
	
	public void setTcpThreadId (long pThreadId)
	{
		mTcpThreadId = pThreadId;
	}
	
	public void setSemaphore (Semaphore pSemaphore)
	{
		mSemaphore = pSemaphore;
	}
	
	/**
	 * Despite the parameter name, the int becomes the only read timeout, so setCommand(req, 3000)
	 * gives mTimeouts = {3000} and a single send attempt.
	 */
	public void setCommand(String pTcpRequest, int pRetryCount)
	{
		mTcpRequest = new String (pTcpRequest);
		int retTimeouts[] = new int[1];		
		mTimeouts = retTimeouts;
		mTimeouts[0] = pRetryCount;
		mIsMySelf = false;
	}
	/**
	 * The timeouts are copied, so later changes to the caller's array have no effect; an empty
	 * array means no send attempt is made.
	 */
	public void setCommand(String pTcpRequest, int[] pRetryTimeouts)
	{
		mTcpRequest = new String (pTcpRequest);
		mTimeouts = new int[pRetryTimeouts.length];
		for (int i = 0; i < pRetryTimeouts.length; i++) {
			 mTimeouts[i] = pRetryTimeouts[i];
		 }
		mIsMySelf = false;
	}
	/**
	 * The flag is set after delegating because the base overloads reset mIsMySelf to false.
	 */
	public void setCommand(String pTcpRequest, int pRetryCount, boolean pIsForMySelf)
	{
		setCommand (pTcpRequest, pRetryCount);
		mIsMySelf = pIsForMySelf;
	}
	public void setCommand(String pTcpRequest, int[] pRetryTimeouts, boolean pIsForMySelf)
	{
		setCommand (pTcpRequest, pRetryTimeouts);
		mIsMySelf = pIsForMySelf;
	}
    
    /**
     * Any connect failure returns false instead of throwing, so run can simply build a fresh
     * Socket and retry.
     */
    private boolean tryConnect( InetSocketAddress pIpAndSocket, int pConnectionTimeout)
    {
    	boolean isOK = true;    	
    	
        try {
        	mTcpSocket.connect(pIpAndSocket, pConnectionTimeout); 
        }        
        catch (Exception e) {
        	isOK = false;
		}
        
        return isOK;
    }
    
    /**
     * Returns true only when the end marker was seen, in which case the text is stored under
     * "answer". A read timeout, an exception or an early end of stream leaves a failure code in
     * pMessage, so run goes on to the next timeout.
     */
    private boolean trySend( Message pMessage, Bundle pMessageData, int pTimeout)
    {
    	boolean receivedOK = false;
    	
    	try {
	    	boolean isITERR = true;
	    	// The timeout limits each individual read, not the whole reply.
	    	mTcpSocket.setSoTimeout(pTimeout); // for failure on recv. 
	    	byte[] RcvBuffer = new byte[4096];
			OutputStream output;
			InputStream  inputStream;
			
			String iRequete = null;
			
			output = mTcpSocket.getOutputStream();
			inputStream = mTcpSocket.getInputStream();
			output.write(mTcpRequest.getBytes("UTF-8"));
			output.flush();
			ByteArrayOutputStream recus = new ByteArrayOutputStream();
			
			do {
				int nbbytes = inputStream.read(RcvBuffer);
				if (nbbytes >= 0 && nbbytes < RcvBuffer.length) {
					RcvBuffer[nbbytes] = 0;
				}
				if (nbbytes > 0) {
					// Bytes are gathered and decoded as a whole, so a character split across reads stays whole.
					recus.write(RcvBuffer, 0, nbbytes);
					iRequete = recus.toString("UTF-8");
					// Only the last six characters are compared. Shorter text gives "", which
					// never matches, so reading continues.
					String fc = iRequete.length() >= 6 ? iRequete.substring(iRequete.length()-6) : "";
					if (fc.equalsIgnoreCase("/wfbe>")) { // fin de l'xml
						isITERR = false;
						receivedOK = true; 
						pMessageData.putString("answer", iRequete);
						pMessage.what =  TCP_MANAGER_ACK;
					}			
				}
				else { // nothing more received
					// The end of the stream stops the loop with NACK, and any partial text
					// gathered so far is not put in the bundle.
					isITERR = false;
					pMessage.what = TCP_MANAGER_NACK;
				}
			} while (isITERR == true);
			
			mTcpSocket.close();
    	}
    	catch (SocketTimeoutException eTimeout) {
    		pMessage.what = TCP_MANAGER_TIMEOUT;
    	}
        catch (Exception e) {
        	pMessage.what = TCP_MANAGER_EXCEPTION;
        	pMessageData.putString("exception", e.toString());
        }
    	
    	return receivedOK;
    }


	public void run() {
		
		if (mSemaphore != null) {
			try {
				mSemaphore.acquire();
			} catch (InterruptedException e) {
			}
		}
		
		if (mIpAddress == null || mPortNumber == 0) {
			mTcpRequest = null;
			if (mSemaphore != null) {
				mSemaphore.release();
			}
			return;			
		}
		
		Message errorMessage = Message.obtain(mClientHandler);
		// The same Bundle is attached to the message and passed to trySend, so the keys added
		// there reach the receiver.
		Bundle messageData = new Bundle(3);
		messageData.putString("ip", mIpAddress); // tell ip we're talking to
		messageData.putLong("TcpThreadId", mTcpThreadId); // threadid
		messageData.putString("sn", mSN);
		errorMessage.setData(messageData);
		if (mIsMySelf) { // not for us : stop NOW this request
			errorMessage.what = TCP_MANAGER_TIMEOUT;
		}
		else
		{
			final InetSocketAddress INET = new InetSocketAddress(mIpAddress, mPortNumber);

			// For a command there are 2 tries of 2000 ms each. For discovery there are 14 tries of
			// 50 ms each plus a final 300 ms try, so at most 1000 ms is spent waiting on connects.
			int connectionRetries = 2;
			int connectionTimeout = 2000;
			int iretry;

			if (mTcpRequest.length() == 0) {
				// 14 50mS connections retry
				connectionRetries = 14;
				connectionTimeout = 50;
			}
			for (iretry = 0; iretry < connectionRetries; iretry++) {
				mTcpSocket = new Socket();
				if (tryConnect(INET, connectionTimeout) == true)
					break;
			}
			// iretry only reaches connectionRetries when every attempt failed and the loop never
			// broke out.
			if (mTcpRequest.length() == 0 && iretry >= connectionRetries) {
				/*
				 * failed to connect on previous, so keep trying one more time,
				 * for longer
				 */
				mTcpSocket = new Socket();
				tryConnect(INET, 300);
			}

			// This checks the last Socket created by the loops above.
			if (mTcpSocket.isConnected()) {
				String msg = "CONNECTED " + mIpAddress;
				Log.i("TCP", msg);

				if (mTcpRequest.length() > 0)
					for (int itry = 0; itry < mTimeouts.length; itry++) {
						// The loop stops at the first complete reply. For example, {1000, 3000}
						// means a second attempt is made only if the first one fails.
						if (trySend(errorMessage, messageData, mTimeouts[itry]) == true) {
							break;
						}
					}
				else {// discovery : it's OK
					errorMessage.what = TCP_MANAGER_ACK;
				}
			} else { // not connected !
				errorMessage.what = TCP_MANAGER_TIMEOUT;
			}
			try {
				// Closing again covers the paths where trySend threw before its own close, and any
				// error is ignored.
				mTcpSocket.close();
			} catch (Exception e) {
			}
		}
		//send back the "scanXMLToStop" against "please talk to me !"
		errorMessage.obj = mScanXMLToStop;
		// The Handler takes precedence. The product branches differ only in whether the product
		// itself, or null when it has no manufacturerData, goes into the event. With neither a
		// Handler nor a product, the result is dropped.
		if(mClientHandler != null) {
			errorMessage.sendToTarget();
		} else {
			if(mProduct != null && mProduct.manufacturerData!=null)
			{
				((TcpRequester) mProduct.getRequester()).onTCPEvent(new TCPEvent(
						this.mProduct, 
						errorMessage.what,
						errorMessage.getData(), errorMessage.obj));
			}else if(mProduct != null){
				((TcpRequester) mProduct.getRequester()).onTCPEvent(new TCPEvent(
						null, 
						errorMessage.what,
						errorMessage.getData(), errorMessage.obj));
			}
		}
		
		// The command is cleared, so setCommand is needed again before another run.
		mTcpRequest = null;
		if (mSemaphore != null) {
			mSemaphore.release();
		}
	}

}
