/*
 * Runs one TCP exchange per run call. It connects to the stored host and port and sends the
 * request set by setCommand as UTF-8. It then reads reply chunks into the parent's mRecu until
 * that buffer reports a complete frame. Finally it posts exactly one Message, whose what is ACK,
 * NACK, TIMEOUT or EXCEPTION, to the client handler. setCommand must be called before run, because
 * run clears the request when it finishes.
 */
package fr.welmevio.connectedpool.com.tcp.bases;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class Liaison implements Runnable
{
	private XML_BaseMaitreActions 	mParent;
	private String					TAG = "Liaison";
	private Handler 				mClientHandler;
	private String 					mIpAddress;
	private int 					mPortNumber;
	private String 					mTcpRequest;
	private Socket 					mTcpSocket;
	private int 					mTimeoutms;
	/**
	 * When true, run opens no socket and reports TCP_MANAGER_TIMEOUT straight away.
	 */
	private boolean 				mIsMySelf = false;
	
	// pour notifier la fin d'un échange
	public static final int			TCP_MANAGER_ACK		 = 210;
	public static final int			TCP_MANAGER_NACK 	 = 211;
	public static final int			TCP_MANAGER_TIMEOUT	 = 220;
	public static final int			TCP_MANAGER_EXCEPTION= 221;

	/**
	 * Liaison constructor.
	 *  
	 * @param parent - XML_BaseMaitreActions: parent receiving the data.
	 * @param clientHandler - Handler: handler notified at the end of the exchange.
	 * @param ipAddress - String: IPv4 Address of the host.
	 * @param portNumber - int: port of the communication on remote host.
	 */
	public Liaison(XML_BaseMaitreActions parent, Handler clientHandler, String ipAddress,
				   int portNumber)
	{
		mParent = parent;
		mClientHandler = clientHandler;
		mIpAddress = ipAddress;
		mPortNumber = portNumber;
	}
	
	public void setCommand(String message,int timeoutms)
	{
		mTcpRequest = new String(message);
		mTimeoutms = timeoutms;
		mIsMySelf = false;
	}
	
	public void setCommand(String message,int timeoutms,boolean isOur)
	{
		mTcpRequest = new String(message);
		mTimeoutms = timeoutms;
		mIsMySelf = isOur;
	}
	

	public void run()
	{
		// With a null address or port 0, no message is posted at all, so the handler is never
		// told.
		if(mIpAddress!=null && mPortNumber!=0)
		{
			Bundle bundle = null;
			Message msg = Message.obtain(mClientHandler);

			if ( mIsMySelf )
				msg.what = TCP_MANAGER_TIMEOUT;
			else
			{			
				try
				{
					InetSocketAddress sockaddr = new InetSocketAddress(mIpAddress, mPortNumber);
										
					mTcpSocket = new Socket();
					
					// The connect timeout is fixed at 400 ms; mTimeoutms only bounds each later
					// read.
					mTcpSocket.connect(sockaddr, 400);

					// An empty request means connect only: the reply is an ACK whose bundle holds
					// just "ip".
					if(mTcpRequest.length()>0)
					{
						mTcpSocket.setSoTimeout(mTimeoutms);
						
						byte buffer[] = new byte[4096];
						
						OutputStream os = mTcpSocket.getOutputStream();
						InputStream is = mTcpSocket.getInputStream();
						
						os.write(mTcpRequest.getBytes("UTF-8"));
						os.flush();
						
						Log.i("TCP", "SENT " + mIpAddress + ":" + mTcpRequest);
						
						boolean bOK = false;
						
						do
						{
							int bytesRead = is.read(buffer);      
							
							// A zero terminator is written after the data only when there is room,
							// so a full 4096-byte read gets none.
							if ( bytesRead >= 0 && bytesRead < buffer.length )
								buffer[bytesRead] = 0;
							
							// read returns -1 at end of stream, and that ends the loop with a
							// NACK.
							if ( bytesRead > 0 )
							{
								mParent.mRecu.charge(bytesRead,buffer);
								
								// Reading repeats until the accumulated text ends with the closing
								// tag; the reply stays in mParent.mRecu, and "answer" is put as
								// null.
								if ( mParent.mRecu.aLire() )
								{
									// lecture trame existante
									bOK = true;
									String line = null;
									
									bundle = new Bundle(1);
									bundle.putString("answer", line);
									bundle.putString("ip", mIpAddress);
									
									msg.what = TCP_MANAGER_ACK;
									msg.setData(bundle);
									
									Log.i("TCP", "RECEIVED " + mIpAddress + ":" + line);
								}
							}
							else
							{
								// envoi du NACK
								bOK = true;
								msg.what = TCP_MANAGER_NACK;
							}

						}
						while (!bOK);
					}
					else
					{
						bundle = new Bundle(1);
						bundle.putString("ip", mIpAddress);
						msg.what = TCP_MANAGER_ACK;
						msg.setData(bundle);
					}
					
					mTcpSocket.close();
				}
				catch (SocketTimeoutException ste)
				{
					msg.what = TCP_MANAGER_TIMEOUT;
				}
				catch(Exception e)
				{
					bundle = new Bundle(1);
					bundle.putString("exception", e.toString());
					msg.what = TCP_MANAGER_EXCEPTION;
					msg.setData(bundle);
					
					Log.i("TCP", "EXCEPTION " + mIpAddress + ":" + e.toString());
					
				}
				finally
				{
					try
					{
						if (mTcpSocket != null)
							mTcpSocket.close();
					}
					catch (Exception e)
					{
					}
				}
			}
			
			msg.sendToTarget();
		}
		mTcpRequest = null;

	}
}
