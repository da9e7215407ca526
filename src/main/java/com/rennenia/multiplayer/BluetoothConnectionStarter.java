package com.rennenia.multiplayer;

import android.bluetooth.BluetoothSocket;

/**
 * Rozhranie pre vytváranie spojenia.
 */
public interface BluetoothConnectionStarter
{
	/**
	 * Testuje vytvorenie spojenia.
	 * @return
	 * 'true' ak je spojenie vytvorené, inak 'false'
	 */
	boolean IsConnected();

	/**
	 * @return
	 * Bluetooth socket.
	 */
	BluetoothSocket GetBtSocket();

	/**
	 * Zastavenie vytvárania spojenia.
	 */
	void StopConnecting();
}
