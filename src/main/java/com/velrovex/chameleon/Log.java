package com.velrovex.chameleon;

/**
 *     Receives the text lines of an Engine (see Engine.addLog). This one writes each line to
 * standard output; subclass it and override println to send the lines elsewhere.
 */
public class Log
{
	public void println(String line)
	{
		System.out.println(line);
	}
}
