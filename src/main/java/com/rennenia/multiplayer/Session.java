package com.rennenia.multiplayer;

import java.util.ArrayList;

/*
 * Základná trieda relácie, ktorá spravuje pozorovateľov správ.
 */
public class Session extends Thread
{
	/**
	 * Array list pozorovateľov, ktorý sledujú translácie paketov.
	 * @see SessionListener
	 * @see #Attach(SessionListener)
	 * @see #Detach(SessionListener)
	 */
	protected ArrayList <SessionListener> _listeners = new ArrayList <SessionListener>();
	
	/**
	 * Konštruktor triedy Session. 
	 */
	protected Session()
	{
		// EMPTY; Potomkovia tejto triedy implementujú v prípade
		// potreby vlastnú inicializačnú logiku.
	}
	
	/**
	 * Pridá pozorovateľa a typom SessionListener do poľa spracovateľov správ.
	 * @param handler pozorovateľ správ.
	 */
	public void Attach(SessionListener handler)
	{
		// There is no duplicate check. A listener attached twice receives every event twice, and
		// Detach removes only one occurrence.
		_listeners.add(handler);
	}
	
	/**
	 * Odpojenie pozorovateľa.
	 * @param handler pozorovateľ správ
	 */
	public void Detach(SessionListener handler)
	{
		_listeners.remove(handler);
	}
}
