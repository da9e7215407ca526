package com.rennenia.multiplayer;

/**
 * Rozhranie pre sledovanie stavu vytvorenia spojenia.
 * @see BluetoothClientConnectThread
 * @see BluetoothServerAcceptThread
 */
public interface ConnectionThreadObserver
{
	/**
	 * Informácie o vytvorenom spojení.
	 * Referencia na objekt, ktorý zabezpečuje spojenie.
	 * @param thread objekt zabezpečujúci spojenie.
	 */
	void ConnectionEstablished(BluetoothConnectionStarter thread);

	/**
	 * Informácie o spojení ktoré sa nepodarilo vybudovať.
	 * @param thread objekt zabezpečujúci spojenie.
	 */
	void ConnectionFailed(BluetoothConnectionStarter thread);
}
