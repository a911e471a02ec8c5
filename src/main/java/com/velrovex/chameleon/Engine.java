/*
 * Wraps a native translation engine reached through JNI. The constructor gets an engine handle and
 * a listener handle from the library loaded in the static block. Every other method passes
 * m_EngineHandle and its own arguments to a matching private native method and returns the result
 * unchanged. Message tables are passed by their own handle from Table.handle(), and Config objects
 * are built around a handle the engine returns. Text output goes to an optional Log: without one,
 * println drops the text while errorEvent writes to standard output. release, called directly or
 * from finalize, gives up the native reference once.
 */
package com.velrovex.chameleon;

/** 
 *     The primary class for chameleon use - with it you can
 * translate messages to and from Xml.  
 */
public abstract class Engine
{
    /**
     * Native engine handle, nonzero from construction until release sets it to 0. It has package
     * access, so other classes in the package can read it. Only release tests it for 0; every
     * other method passes it to native code as it stands.
     */
    long m_EngineHandle;
	/**
	 * Listener handle registered in the constructor. It is read only when it is handed back to
	 * CHMengineRelease, and release does not clear it.
	 */
	private long m_EventHandle;
	/**
	 * Optional log target. It is null until addLog is called and is set back to null by release,
	 * and println and errorEvent both test it before use.
	 */
	private Log m_Log;

	/**
	 *     Creates the engine and registers its event listener.
	 */
	public Engine() throws ChameleonException
	{
		// Make the handles - one for the actual engine, and one for the
		// engine's events
		m_EngineHandle = CHMengineCreate();
		// The listener is registered on the handle just created, so the create call must come
		// first.
		m_EventHandle = CHMengineAddListener(m_EngineHandle);
		// Increment the reference count
		CHMengineAddRef(m_EngineHandle);
	}


	/**
	 *     Used on a derived class to release the engine's resources.
	 * If you do not call this - the garbage collector will call it
	 * when it runs.
	 */
	public void release() throws ChameleonException
	{
		// The 0 test makes a second release do nothing. finalize calls release again after an
		// explicit release, and without this test the native engine would be released twice.
		if (0 != m_EngineHandle)
		{
			// Decrement the reference count
			CHMengineRelease(m_EngineHandle, m_EventHandle);
			// Once the log is dropped, println output is discarded, while errorEvent falls back to
			// standard output.
			m_Log = null;
			// Just to make sure I don't accidentally release it twice.
			m_EngineHandle = 0;
		}
	}

	/**
	 *     Make sure we release our engine handle.
	 */
	protected void finalize() throws ChameleonException
	{
		// This is only a fallback. The collector decides when, or whether, finalize runs, so the
		// native engine stays held until then unless release is called.
		release();
	}

	/**
	 *     Loads a given configuration file.  Pass in the filename, 
	 * and the engine will load it up.
	 */
	public synchronized void load(String configFileName) throws ChameleonException
	{
        // Synchronized on the engine, so two load calls on one object cannot overlap. No other
        // method is synchronized, so none of them waits for a load in progress.
        CHMengineLoad(m_EngineHandle, configFileName);
	}

	/**
	 * Writes a line to the log.
	 */
	private void log(String theString)
	{
		println(theString);
	}

	public void parseMessage(String textMessage, Transport transport) throws ChameleonException
	{
	}

	/**
	 *     Will translate a generic document into Chameleon Xml for
	 * that document.
	 *     Pass in the document - and get back Xml.  If it is not
	 * understandable - it will throw a ChameleonException.
	 */
	public String translateMessageToXml(String hl7Message) throws ChameleonException
	{
		// The XML comes back directly, and a failure arrives as a ChameleonException rather than
		// as error text. The EDI methods below return error text in the buffer instead.
		return CHMengineTranslateMessageToXml(m_EngineHandle, hl7Message);
	}

	/**
	 *     Will translate from Xml to a generic document.  Requires
	 * the Xml to its true chameleon Xml format.
	 */
	public String translateXmlToMessage(String xml) throws ChameleonException
	{
		return CHMengineTranslateXmlToMessage(m_EngineHandle, xml);
	}

	/**
	 *     Translates from Railtrack HL7 to Xml HL7.
	 */
	public String translateRailtrackHl7ToXmlHl7(String message) throws ChameleonException
	{
		return CHMengineTranslateRailtrackHl7ToXmlHl7(m_EngineHandle, message);
	}

	/**
	 *     Translates from Xml HL7 to Railtrack HL7.
	 */
	public String translateXmlHl7ToRailtrackHl7(String xml) throws ChameleonException
	{
		return CHMengineTranslateXmlHl7ToRailtrackHl7(m_EngineHandle, xml);
	}

    /**
     * Fills the caller's Table in place through its native handle. The int result is whatever the
     * native parse returns, passed back unchanged.
     */
    protected int parse(String message, Table tableMessage) throws ChameleonException
	{
		return CHMengineParseMessage(m_EngineHandle, message, tableMessage.handle());
	}

	/**
	 *     Tells the engine to reject or accept bad segment grammars.
	 */
	public void setRejectBadSegmentGrammar(boolean reject) throws ChameleonException
	{
        CHMengineSetRejectBadSegmentGrammarFlag(m_EngineHandle, reject);
	}

	/**
	 *     Can be used to take a message and translate all of the control characters into something
	 * that is viewable.
	 */
	public String makeMessagePrintable(String message) throws ChameleonException
	{
		return CHMengineMakeMessagePrintable(m_EngineHandle, message);
	}

	/**
	 *     A user-defined hook to allow the engine to poll and grab a message - derived
	 * classes can over-ride this.
	 */
	public void onPoll(Transport transportMessage)
	{
		// The default only writes to the log, so the text is lost when no log is set; the
		// transport argument is not used.
		println("On Poll Event Called");
	}

	/**
	 *     An initial virtual function for use to set parameters through the admin.
	 */
	public void setParameter(String parameter, String name)
	{
		// The default only logs the parameter, and name is not used, so a subclass must override
		// this to act on either value.
		println("Parameter " +parameter+ " was passed.");
	}

	/**
	 *     Accesses the engine, and returns the count of messages as an integer.
	 */
	public int countOfMessage() throws ChameleonException
	{
		return CHMengineCountOfMessage(m_EngineHandle);
	}

	/**
	 *     The number of message identifiers a message has.
	 */
	public int countOfMessageIdentifier(int messageIndex) throws ChameleonException
	{
		return CHMengineCountOfMessageIdentifier(m_EngineHandle, messageIndex);
	}


	/**
	 *     Gets the message identity.
	 */
	public String messageIdentity(int messageIndex, int identityIndex) throws ChameleonException
	{
		return CHMengineMessageIdentifier(m_EngineHandle, messageIndex, identityIndex);
	}

	/**
	 *     Accesses the engine, and returns the name of the message
	 */
	public String messageName(int messageIndex) throws ChameleonException
	{
		return CHMengineMessageName(m_EngineHandle, messageIndex);
	}

	/**
	 *     This function returns the config file object.
	 */
	public Config config() throws ChameleonException
	{
        // Each call wraps the engine's config handle in a new Config object, so two calls give two
        // distinct Java objects.
        return new Config(CHMengineConfigHandle(m_EngineHandle));
	}

	/**
	 *     Generates a message from a message table.
	 */
    public String generate(Table tableMessage, int messageIndex) throws ChameleonException
	{
		// The native call takes the message index before the table handle, the reverse of this
		// method's parameter order.
		return CHMengineGenerateMessage(m_EngineHandle,messageIndex, tableMessage.handle());
	}

    public void createEmptyMessageTable(Table tableMessage, int messageIndex) throws ChameleonException
	{
		// Prepares the caller's table for the given message index through its handle; the table is
		// changed in place and nothing is returned.
		CHMengineCreateEmptyMessageTable(m_EngineHandle, messageIndex, tableMessage.handle());
	}

	/**
	 *     Grab the current log.
	 */
	public Log log()
	{
		return m_Log;
	}

	/**
	 *     Adds a Log class
	 */
	public void addLog(Log log)
	{
		m_Log = log;
	}

	/**
	 *     A wrapper for the log print - so that if you have no log assigned via addLog()
	 * it won't crash.
	 */
	public void println(String s)
	{
		// The null check lets callers log without testing first; with no log set, the text is
		// silently dropped.
		if (m_Log != null)
		{
			m_Log.println(s);
		}
	}
                               
    public String transformMessage(String message, int beforeOrAfterTransform, int messageIndex) throws ChameleonException
	{
		// beforeOrAfterTransform goes into the native parameter named filterIndex, and the
		// transformed text is returned as is.
		return CHMengineTransformMessage(m_EngineHandle, message, beforeOrAfterTransform, messageIndex);
	}


	public int countOfConfig()throws ChameleonException
	{
		return CHMengineGetCountOfConfig(m_EngineHandle);
	}

    /**
     * The current, in and out config indexes are three separate settings, each with its own native
     * getter and setter.
     */
    public int currentConfigIndex() throws ChameleonException
    {
        return CHMengineConfigIndex(m_EngineHandle);
    }

    public void setCurrentConfigIndex(int configIndex) throws ChameleonException
    {
        CHMengineSetConfigIndex(m_EngineHandle, configIndex);
    }

    public int inConfigIndex() throws ChameleonException
    {
        return CHMengineInConfigIndex(m_EngineHandle);
    }

    public void setInConfigIndex(int configIndex) throws ChameleonException
    {
        CHMengineSetInConfigIndex(m_EngineHandle, configIndex);
    }

    public int outConfigIndex() throws ChameleonException
    {
        return CHMengineOutConfigIndex(m_EngineHandle);
    }

    public void setOutConfigIndex(int configIndex) throws ChameleonException
    {
        CHMengineSetOutConfigIndex(m_EngineHandle, configIndex);
    }


	/**
	 *     Puts the translation (or the error text) into the buffer and returns
	 * whether the translation succeeds.
	 */
    public boolean translateEdiToXmlWithReturnCode(String edi, StringBuffer xml)
    {
        try
        {
            // The buffer is cleared first so that it holds only this call's output, whether that
            // is translation text or error text.
            xml.delete(0,xml.length());
            xml.append(CHMengineTranslateEdiToXmlWithErrorIfItFails(m_EngineHandle, edi));
            // The input is translated, then the engine is asked again whether the same input will
            // translate. That second answer sets the return value, so on false the buffer may hold
            // the engine's error text.
            return CHMengineWillEdiTranslateToXml(m_EngineHandle, edi);
        }
        catch (ChameleonException e)
        {
            // The buffer is cleared again because text from the first native call may already be
            // in it, for example when only the second native call throws.
            xml.delete(0, xml.length());
            xml.append("Major error - please report to velroVex: ");
            xml.append(e.toString());
            // A ChameleonException from either native call becomes a false return plus message
            // text, so this method does not pass that exception on.
            return false;
        }
    }

	/**
	 *     Puts the translation (or the error text) into the buffer and returns
	 * whether the translation succeeds.
	 */
    public boolean translateXmlToEdiWithReturnCode(String xml, StringBuffer edi)
    {
        try
        {
            // Same steps as translateEdiToXmlWithReturnCode in the other direction, including the
            // clear-twice handling and the second native call that decides the result.
            edi.delete(0,edi.length());
            edi.append(CHMengineTranslateXmlToEdiWithErrorIfItFails(m_EngineHandle, xml));
            return CHMengineWillXmlTranslateToEdi(m_EngineHandle, xml);
        }
        catch (ChameleonException e)
        {
            edi.delete(0, edi.length());
            edi.append("Major error - please report to velroVex: ");
            edi.append(e.toString());
            return false;
        }
    }

    public String configName(int index) throws ChameleonException
    {
        return CHMengineGetNameOfConfig(m_EngineHandle, index);
    }

	/**
	 *     Writes the error to the log, or to standard output if there is no log.
	 */
    protected void errorEvent(Exception e, String msg)
    {
        if (m_Log != null)
        {
            // The line is the exception's toString, then " : ", then msg. For example, msg "load"
            // gives "<exception text> : load".
            m_Log.println(e.toString() + " : " + msg);
        }
        else
        {
            System.out.println(e.toString() + " : " + msg);
        }
    }

    public int majorVersion() throws ChameleonException
    {
        // The major, minor and build numbers come from the native library through the engine
        // handle, not from Java.
        return CHMengineGetMajorVersion(m_EngineHandle);
    }

	
    public int minorVersion() throws ChameleonException
    {
        return CHMengineGetMinorVersion(m_EngineHandle);
    }

    public int buildNumber() throws ChameleonException
    {
        return CHMengineGetBuildNumber(m_EngineHandle);
    }


	/**
	 *     Returns the index of the 'ack' message.
	 */
	public int ackMessageIndex() throws ChameleonException
	{
        return CHMengineAckMessageIndex(m_EngineHandle);
	}

	/**
	 *     Returns the index of the message to be ignored.
	 */
	public int ignoreMessageIndex() throws ChameleonException
	{
        return CHMengineIgnoreMessageIndex(m_EngineHandle);
	}

	/**
	 *     Generates the xsd schema.   
	 */
	public void generateSchema(String directory) throws ChameleonException
	{
		CHMengineGenerateSchema(m_EngineHandle, directory);
	}


	/**
	 *     Generate an ack from a message.
	 */
	public String generateAckFromMessage(String message) throws ChameleonException
	{
		return CHMengineGenerateAckFromMessage(m_EngineHandle, message);
	}

	/**
	 *     Passes a key/value pair to the engine's python settings.
	 */
	public void setPythonKeyValuePair(String key, String value) throws ChameleonException
	{
		CHMengineSetPythonKeyValuePair(m_EngineHandle, key, value);
	}

    /**
     * Every native method takes the raw engine handle first, except CHMengineCreate, which makes
     * it. All are private, so callers reach them only through the wrappers above.
     */
    private native String CHMengineGenerateAckFromMessage(long engine, String message) throws ChameleonException;

	private native long CHMengineCreate() throws ChameleonException;

    private native long CHMengineAddListener(long engine) throws ChameleonException;

	private native void CHMengineAddRef(long engine) throws ChameleonException;

	/**
	 * Takes both handles, so the engine reference and its listener are released in one call.
	 */
	private native void CHMengineRelease(long engineHandle, long eventHandle) throws ChameleonException;

	private native void CHMengineLoad(long engineHandle, String configFileName) throws ChameleonException;

	private native int CHMengineParseMessage(long engineHandle, String textMessage, long tableHandle) throws ChameleonException;

	private native String CHMengineGenerateMessage(long engineHandle, int messageIndex, long tableHandle) throws ChameleonException;

	private native void CHMengineCreateEmptyMessageTable(long engineHandle, int messageIndex, long tableHandle) throws ChameleonException;

	private native int CHMengineGetMinorVersion(long engineHandle) throws ChameleonException;
	private native int CHMengineGetMajorVersion(long engineHandle) throws ChameleonException;
	private native int CHMengineGetBuildNumber(long engineHandle) throws ChameleonException;

	private native void CHMengineSetRejectBadSegmentGrammarFlag(long engineHandle, boolean reject) throws ChameleonException;

	private native int CHMengineCountOfMessage(long engineHandle) throws ChameleonException;

	private native String CHMengineMessageName(long engineHandle, int messageIndex) throws ChameleonException;

	private native String CHMengineTransformMessage(long engineHandle, String message, int filterIndex, int messageIndex) throws ChameleonException;

	private native int CHMengineGetCountOfConfig(long engineHandle) throws ChameleonException;

	private native String CHMengineGetNameOfConfig(long engineHandle, int index) throws ChameleonException;

	private native String CHMengineTranslateMessageToXml(long engineHandle, String docu) throws ChameleonException;

	private native String CHMengineTranslateXmlToMessage(long engineHandle, String docu) throws ChameleonException;

	private native String CHMengineTranslateRailtrackHl7ToXmlHl7(long engineHandle, String docu) throws ChameleonException;

	private native String CHMengineTranslateXmlHl7ToRailtrackHl7(long engineHandle, String docu) throws ChameleonException;

	private native boolean CHMengineWillEdiTranslateToXml(long engineHandle, String docu)  throws ChameleonException;

	private native boolean CHMengineWillXmlTranslateToEdi(long engineHandle, String docu) throws ChameleonException;

    private native String CHMengineTranslateXmlToEdiWithErrorIfItFails(long engineHandle, String docu) throws ChameleonException;

    private native String CHMengineTranslateEdiToXmlWithErrorIfItFails(long engineHandle, String docu) throws ChameleonException;

	private native String CHMengineMakeMessagePrintable(long engineHandle, String hl7) throws ChameleonException;

	private native int CHMengineConfigIndex(long engineHandle) throws ChameleonException;

	private native void CHMengineSetConfigIndex(long engineHandle, int index) throws ChameleonException;

	private native void CHMengineSetOutConfigIndex(long engineHandle, int index) throws ChameleonException;

	private native void CHMengineSetInConfigIndex(long engineHandle, int index) throws ChameleonException;

	private native int CHMengineOutConfigIndex(long engineHandle) throws ChameleonException;

	private native int CHMengineInConfigIndex(long engineHandle) throws ChameleonException;

	private native int CHMengineAckMessageIndex(long engineHandle) throws ChameleonException;

	private native int CHMengineIgnoreMessageIndex(long engineHandle) throws ChameleonException;

	private native long CHMengineConfigHandle(long engineHandle) throws ChameleonException;

	private native String CHMengineMessageIdentifier(long engineHandle, int messageIndex, int identityIndex) throws ChameleonException;

	private native int CHMengineCountOfMessageIdentifier(long engineHandle, int messageIndex) throws ChameleonException;

    private native void CHMengineGenerateSchema(long engineHandle, String path) throws ChameleonException;

	private native void CHMengineSetPythonKeyValuePair(long engineHandle, String key, String value) throws ChameleonException;

	/**
	 *	Load the shared library
	 */
	static
	{
		// Runs once when the class is initialized, before any native method can be called. If
		// chm_java is not on java.library.path, it throws UnsatisfiedLinkError.
		System.loadLibrary("chm_java");
	} // static

} // class
