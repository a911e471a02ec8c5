/*
 * Wraps a native LLP client. Connecting, sending, header and trailer blocks, and disconnects are
 * direct native calls on ClientHandle. Incoming events arrive through the private methods
 * connected, closed, messageReceived, dataIgnored and errorReceived, and each one passes the event
 * to every LlpClientListener in ListenerVector. runMessageLoop is static and takes no handle,
 * while stopMessageLoop targets one client. release gives back this object's native reference once
 * and clears the listener list.
 */
package com.velrovex.chameleon;

import java.util.Vector;

/**
 * A simple end-user LLP client.  You can either send messages or 
 * receive them.  
 * <p>
 * To receive messages, you have to a. run the message loop and b. install a
 *    message listener.  
 */
public class LlpClient
{
	/**
	 * Native client handle, 0 after release; no method other than release tests it.
	 */
	private long ClientHandle;
    /**
     * Listener handle from CHMclientAddListener. For clients made with the handle constructor it
     * stays 0, and release passes that 0 back.
     */
    private long EventHandle;
    /**
     * Raw Vector whose elements the event methods cast to LlpClientListener. addListener's
     * parameter type keeps any other type out.
     */
    private Vector ListenerVector;

    /**
     * Constructor.
     */
    public LlpClient() throws ChameleonException
    {
        ClientHandle = CHMclientCreate();
		// Only this constructor registers an event listener on the native client.
		EventHandle = CHMclientAddListener(ClientHandle);
        ListenerVector = new Vector();
        CHMclientAddRef(ClientHandle);
    }

    /**
     * This is an internal function - given a handle from JNI, it 
     * attaches it to a client so you can do something in Java with 
     * it.
     */
	public LlpClient(long clientHandle) throws ChameleonException
	{
		ClientHandle = clientHandle;
		ListenerVector = new Vector();
		// Adds a reference so that this wrapper's release balances its own reference, not the one
		// held by the code that supplied the handle.
		CHMclientAddRef(ClientHandle);
	}

    /**
     * Release the client.
     */
    public void release() throws ChameleonException
    {
        // The zero test and the resets make a second call, for example from finalize, do nothing.
        if ( 0 != ClientHandle )
        {
            CHMclientRelease(ClientHandle, EventHandle);
            ClientHandle = 0;
            EventHandle = 0;
            // Clearing the list means listeners receive no events after release, and they are no
            // longer held by this object.
            ListenerVector.clear();
         }
    }

    /**
     * Internal function to make sure we get cleaned up.
     */
    protected void finalize() throws ChameleonException
    {
        release();
    }

    /**
     * This is an internal function used to translate from an object into some
     * internal handle that is in c++ world.
     */
    private long getHandle()
    {
        return ClientHandle;
    }


    /**
     *     Returns the block that is added before every message that is sent.
     */
	public String getHeaderBlock() throws ChameleonException
	{
		return CHMclientGetHeaderBlock(ClientHandle);
	}

    /**
     *    Set the header block - will be added before every message sent from this
     * object.
     */
	public void setHeaderBlock(String header) throws ChameleonException
	{
		CHMclientSetHeaderBlock(ClientHandle, header);
	}

    /**
     *     Returns the block that is added after every message that is sent.
     */
	public String getTrailerBlock() throws ChameleonException
	{
		return CHMclientGetTrailerBlock(ClientHandle);
	}

    /**
     *    Set the trailer block - will be added after every message sent from this
     * object.
     */
	public void setTrailerBlock(String trailer) throws ChameleonException
	{
		CHMclientSetTrailerBlock(ClientHandle, trailer);
	}
	
	/**
	    Are we still connected
	*/
	public boolean getIsConnected() throws ChameleonException
	{
		return CHMclientGetIsConnected(ClientHandle);
	}

    /**
     *    Stops the message loop.
     */
    public void stopMessageLoop() throws ChameleonException
    {
		CHMclientStopMessageLoop(ClientHandle);
    }

    /**
     *    Start the message loop to run.
     */
    public static void runMessageLoop() throws ChameleonException
    {
        // Static and given no client handle, so this call is not tied to one client object, unlike
        // stopMessageLoop.
        CHMclientRunMessageLoop();
    }


    /**
     * Use (with caution) to translate a message to one that is printable on a screen -
     * contols become <DOT>, <FS>, etc.  The formatting can be controlled through the
     * variables.
     */
	public String makeMessagePrintable(String message, String narrow, int format) throws ChameleonException
	{
        // narrow and format are passed unchanged to the native formatter, which works through this
        // client's handle.
        return CHMclientMakePrintable(ClientHandle, message, narrow, format);
	}

    /**
     *    Connect to a llp message receiver - normal way to use this class.
     */
	public void connect(String hostName, int port) throws ChameleonException
	{
		CHMclientConnect(ClientHandle, hostName, port);
	}

    /**
     *    Soft disconnect.
     */
	public void disconnect() throws ChameleonException
	{
		CHMclientClose(ClientHandle);
	}

    /**
     *    Hard disconnect.
     */
	public void hardDisconnect() throws ChameleonException
	{
		CHMclientHardClose(ClientHandle);
	}

    /**
     *   Transmits a message across the open connection.
     */
	public void transmitMessage(String hl7) throws ChameleonException
	{
		CHMclientSendMessage(ClientHandle, hl7);
	}

    /**
     *     Connected callback.
     */
	private void connected()
	{
		int ii;
        // Listeners are called in the order they were added. An exception thrown by one of them
        // stops delivery of this event to the ones after it.
        for (ii=0; ii < ListenerVector.size(); ii++)
        {
            ((LlpClientListener)ListenerVector.elementAt(ii)).connected();
        }
	}

    /**
     *    dropped connection callback.
     */
	private void closed()
	{
		int ii;
        for (ii=0; ii < ListenerVector.size(); ii++)
        {
            ((LlpClientListener)ListenerVector.elementAt(ii)).closed();
        }
	}

    /**
     *    Message received callback - passes the message on to every listener.
     */
	private void messageReceived(String hl7)
	{
		int ii;
        for (ii=0; ii < ListenerVector.size(); ii++)
        {
            ((LlpClientListener)ListenerVector.elementAt(ii)).messageReceived(hl7);
        }
	}

    /**
     *    Data ignored function.  Something that was dropped - outside
     * the LLP wrapper.
     */
	private void dataIgnored(String hl7)
	{
        int ii;
        for (ii=0; ii < ListenerVector.size(); ii++)
        {
            ((LlpClientListener)ListenerVector.elementAt(ii)).dataIgnored(hl7);
        }
	}

    /**
     *     Error callback - passes the error on to every listener.
     */
	private void errorReceived(String errorText, int recommendation)
	{
        // The recommendation code is passed to each listener unchanged.
        int ii;
        for (ii=0; ii < ListenerVector.size(); ii++)
        {
            ((LlpClientListener)ListenerVector.elementAt(ii)).errorReceived(errorText, recommendation);
        }
	}

    /**
     * Add a listener interface to allot receiving of events.
     */
    public void addListener(LlpClientListener serverListener) throws ChameleonException
    {
        // Duplicates are allowed: a listener added twice gets each event twice, and removeListener
        // then takes out only its first occurrence.
        ListenerVector.add(serverListener);
    }

    /**
     * Remove a listener interface to allot receiving of events.
     */
    public void removeListener(LlpClientListener serverListener) throws ChameleonException
    {
        ListenerVector.remove(serverListener);
    }

	private native long CHMclientCreate() throws ChameleonException;

	private native long CHMclientAddListener(long client) throws ChameleonException;

	private native void CHMclientAddRef(long client) throws ChameleonException;

	/**
	 * Takes both handles, so the client and its listener registration are released in one call.
	 */
	private native void CHMclientRelease(long client, long EventHandle) throws ChameleonException;

	private native String CHMclientGetHeaderBlock(long client) throws ChameleonException;

	private native void CHMclientSetHeaderBlock(long client, String hl7) throws ChameleonException;

	private native String CHMclientGetTrailerBlock(long client) throws ChameleonException;

	private native void CHMclientSetTrailerBlock(long client, String hl7) throws ChameleonException;

	private native boolean CHMclientGetIsConnected(long client) throws ChameleonException;

    private native void CHMclientStopMessageLoop(long client) throws ChameleonException;

	private static native void CHMclientRunMessageLoop() throws ChameleonException;

    private native String CHMclientMakePrintable(long client, String formattedMessage, String narrow, int format) throws ChameleonException;

	private native void CHMclientConnect(long client, String hostName, int port) throws ChameleonException;

	private native void CHMclientClose(long client) throws ChameleonException;

    private native void CHMclientHardClose(long client) throws ChameleonException;

	private native void CHMclientSendMessage(long client, String hl7) throws ChameleonException;


	static
	{
		// Loads the same library as Engine and License, so this class can call native code even
		// when it is the first one used.
		System.loadLibrary("chm_java");
	}
}
