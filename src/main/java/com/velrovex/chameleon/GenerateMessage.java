package com.velrovex.chameleon;

/**
 *    The interface for creating custom messages for use in transports.
 * Provide a GenerateMessage that outputs your custom message.
 */
public interface GenerateMessage
{

    /**
     * Your generate code goes in here. 
     * <p>
     * Return the generated message from this
     * method.
     */
    String generateMessage(Engine engine) throws ChameleonException;


    /**
     * Returns the description of this message.
     */
    String description();

}
