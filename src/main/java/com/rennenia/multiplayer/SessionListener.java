package com.rennenia.multiplayer;

/**
 * Rozhranie pozorovateľa správ.
 */
public interface SessionListener
{
	/**
	 * Informácie o novom paketu.
	 * @param sender odosielateľ
	 * @param msg správa
	 */
	public void MessageReceived(Session sender, byte[] msg);
	/**
	 * Informácie o rozpojení komunikácií.
	 * @param sender relácia, ktorej spojenie skončilo
	 */
	public void Disconnected(Session sender);
}
