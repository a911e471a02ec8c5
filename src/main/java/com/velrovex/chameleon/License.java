/*
 * Holds one reference to a native license object and forwards licensing queries, proxy settings
 * and machine registration to it. A License is either created fresh or attached to a handle
 * obtained elsewhere. Both constructors add a reference, which release gives back once before it
 * zeroes the handle.
 */
package com.velrovex.chameleon;

/**
 *      Handles registration and the setting of proxy parameters.
 */
public class License
{
    /**
     * Native handle, 0 after release; no method other than release tests it.
     */
    private long LicenseHandle;

    /**
     *    Creates a new license object.
     */
    public License() throws ChameleonException
    {
        LicenseHandle = CHMlicenseCreate();
        // Increment the reference count
        CHMlicenseAddRef(LicenseHandle);
    }

    /**
     *     Attaches to an existing native license handle.
     */
    public License(long licenseHandle) throws ChameleonException
    {
        LicenseHandle = licenseHandle;
        // Attaching adds a reference of its own, so this object's release balances its own
        // reference and not the one held by whoever supplied the handle.
        CHMlicenseAddRef(LicenseHandle);
    }

    /**
     *    Releases the native license handle.
     */
    public void release() throws ChameleonException
    {
        // The zero test and the reset below keep a second call, such as the one from finalize,
        // from releasing the handle twice.
        if ( 0 != LicenseHandle )
        {
         // Decrement the reference count
			CHMlicenseRelease(LicenseHandle, 0);
			LicenseHandle = 0;
        }
    }

    /**
     *    Makes sure the handle gets released.
     */
    protected void finalize() throws ChameleonException
    {
        release();
    }

    /**
     *    Yet another internal function
     */
    private long getHandle()
    {
        return LicenseHandle;
    }

    /**
     *    Is the copy licensed
     */
    public boolean getIsLicensed() throws ChameleonException
    {
        return CHMlicenseGetIsLicensed(LicenseHandle);
    }

    /**
     *    returns the proxy
     */
    public String getProxy() throws ChameleonException
    {
        return CHMlicenseGetProxy(LicenseHandle);
    }

    /**
     *    sets a proxy
     */
    public void setProxy(String proxy) throws ChameleonException
    {
        CHMlicenseSetProxy(LicenseHandle, proxy);
    }

    /**
     *    Perform the registration.
     */
    public String registerMachine(String registrationCode, String clientName) throws ChameleonException
    {
        // The registration code and client name go to native code unchanged, and its string result
        // is returned as is.
        return CHMlicenseRegister(LicenseHandle, registrationCode, clientName);
    }

    private native long CHMlicenseCreate() throws ChameleonException;

	private native void CHMlicenseAddRef(long licence) throws ChameleonException;

	/**
	 * This class always passes 0 as the second argument, because it registers no event listener.
	 */
	private native void CHMlicenseRelease(long licence, long t_event) throws ChameleonException;

	private native boolean CHMlicenseGetIsLicensed(long licence) throws ChameleonException;

	private native String CHMlicenseGetProxy(long licence) throws ChameleonException;

	private native void CHMlicenseSetProxy(long licence, String proxy) throws ChameleonException;

	private native String CHMlicenseRegister(long licence, String registrationCode, String clientName) throws ChameleonException;

    static
    {
        // The same library the other wrappers load; it is loaded here too because License may be
        // the first of them used.
        System.loadLibrary("chm_java");
    }
}
