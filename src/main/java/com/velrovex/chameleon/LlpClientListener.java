package com.velrovex.chameleon;

/**
 *	A listener interface for LlpClient to allow you to handle events.
 */
public interface LlpClientListener
{

	/**
	 *	Called when connected.
	 */
	void connected();

	/**
	 *	Called when connection is severed.
	 */
	void closed();

	/**
	 *	Called when message is received.
	 */
	void messageReceived(String message);

	/**
	 *	Called when ignored data is received.
	 */
	void dataIgnored(String message);

	/**
	 *	Called when error is received.
	 */
    void errorReceived(String errorText, int recommendation);
}
