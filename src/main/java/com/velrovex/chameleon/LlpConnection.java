/*
 * Holds one reference to a native LLP connection and forwards sending, remote-address queries and
 * disconnects to it through ConnectionHandle. A connection is either created fresh or attached to
 * an existing native handle. Both constructors add a reference, which release gives back once
 * before it zeroes the handle so that finalize cannot release it again.
 */
package com.velrovex.chameleon;

/** 
 *   An LLP connection.  It will let you fire messages - and it
 * will receive them.
 */
public class LlpConnection
{

    /**
     * Native handle, 0 after release; no method other than release tests it.
     */
    private long ConnectionHandle;  
    
    /**
     * Creates a new connection.
     */
    public LlpConnection() throws ChameleonException
    {
        ConnectionHandle = CHMconnectionCreate();
        // Increment the reference count
        CHMconnectionAddRef(ConnectionHandle);
    }

    /**
     * This is an internal function - given a handle from JNI, it 
     * attaches it to a connection so you can do something in Java with 
     * it.
     */
    public LlpConnection(long connectionHandle) throws ChameleonException
    {
        ConnectionHandle = connectionHandle;
        // Attaching adds this object's own reference, which its release later balances.
        CHMconnectionAddRef(ConnectionHandle);
    }

    /**
     * Release the connection.
     */
    public void release() throws ChameleonException
    {
        if ( 0 != ConnectionHandle )
        {
            // This class always passes 0 as the second argument, since it holds no reply handle.
            CHMconnectionRelease(ConnectionHandle, 0);
            ConnectionHandle = 0;
            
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
        return ConnectionHandle;
    }

   /**
    *    Returns the ip address of the remote connection
    */
    public int getRemoteIpAddress() throws ChameleonException
    {
        // The address comes back from native code as a single int; getRemoteIpAddressAsString
        // gives it as text.
        return CHMconnectionGetRemoteIpAddress(ConnectionHandle);
    }

   /**
    *    Returns the ip address of the remote connection
    */
    public String getRemoteIpAddressAsString() throws ChameleonException
    {
        return CHMconnectionGetRemoteIpAddressAsString(ConnectionHandle);
    }

   /**
    *  Sends a message down the wire.
    */
    public void transmitMessage(String message) throws ChameleonException
    {
        CHMconnectionSendMessage(ConnectionHandle,message);
    }

    /**
     *   Soft disconnect.
     */
    public void disconnect() throws ChameleonException
    {
        CHMconnectionClose(ConnectionHandle);
    }

    /**
     *   Hard disconnect.
     */
    public void hardDisconnect() throws ChameleonException
    {
        CHMconnectionHardClose(ConnectionHandle);
    }


	private native long CHMconnectionCreate() throws ChameleonException;

	private native void CHMconnectionAddRef(long connectionHandle) throws ChameleonException;

	private native void CHMconnectionRelease(long connectionHandle, long clientReplyHandle) throws ChameleonException;

	private native int CHMconnectionGetRemoteIpAddress(long connectionHandle) throws ChameleonException;

	private native String CHMconnectionGetRemoteIpAddressAsString(long connectionHandle) throws ChameleonException;

	private native void CHMconnectionSendMessage(long connectionHandle, String hl7) throws ChameleonException;

	private native void CHMconnectionClose(long connectionHandle) throws ChameleonException;

	private native void CHMconnectionHardClose(long connectionHandle) throws ChameleonException;


   static
    {
        // Loads the shared library so that native calls work when this class is the first one
        // used.
        System.loadLibrary("chm_java");
    }
}
