package com.velrovex.chameleon;

/**
 *     The transport that carries a program's messages. A program that hosts an engine hands it to
 * the engine's hooks (Engine.parseMessage, Engine.onPoll); this library calls no member of it.
 */
public class Transport
{
}
