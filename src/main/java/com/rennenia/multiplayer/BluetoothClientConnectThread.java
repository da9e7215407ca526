package com.rennenia.multiplayer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.rennenia.utils.RenneniaLog;

import java.io.IOException;
import java.util.UUID;

/**
 * Trieda zabezpečujúca vytvorenie spojenia pomocou
 * protokolu Bluetooth (v roly klienta spojenia).
 */
public class BluetoothClientConnectThread extends Thread implements BluetoothConnectionStarter
{
	/** Konštanta pre počet opakovaní začatia spojenia. */
	private static final int CLIENT_RETRY_COUNT = 50;
	
	/** Referencia na inštanciu objektu, ktorý sleduje okolnosti
	 * tvorby spojenia, a či dané spojenie sa podarilo vytvoriť.
	 */
	private ConnectionThreadObserver _observer = null;
	
	/** Referencia na objekt, ktorý zapuzdruje metódy pre
	 * uskutočňovanie spojenia.
	 */
	private volatile BluetoothSocket _socket = null;
	
	/** Ukazateľ či používateľ odstúpil od spojenia. */
	private volatile boolean _userCancelled = false;
	
	/** Premenná udržiavajúca počet neúspešných pokusov
	 * o spojenie.
	 */
	private int _connectionCount = 0;
	
	/** Premenná udržiavajúca logickú hodnotu, či sa spojenie podarilo
	 * uskutočniť, či nie. V implicitnom stave je nastavená na 'false'
	 * kedže spájanie ešte nemuselo byť zahájené.
	 */
	private boolean _connected = false;

	/**
	 * Konštruktor.
	 * @param device reprezentácia zariadenia komunikácie
	 * @param appUuid UUID služby, ku ktorej sa klient pripája
	 * @param observer reprezentácia objektu, ktorý sleduje
	 * stav spojenia a či bolo spojenie úspesné
	 */
	public BluetoothClientConnectThread(BluetoothDevice device, String appUuid, ConnectionThreadObserver observer)
	{
		_observer = observer;
		try
		{			
			// Získanie socketu
			this._socket = device.createRfcommSocketToServiceRecord(UUID.fromString(appUuid));

		} catch (IOException e) {
			// If the socket cannot be created, _socket stays null and run() reports ConnectionFailed.
			_socket = null;
			RenneniaLog.e("bluetooth", "IOException: " + e.getLocalizedMessage() + " in BluetoothClientConnectThread.BluetoothClientConnectThread(BluetoothDevice, String, ConnectionThreadObserver)");
		}

	}

	/**
	 * Overriding metódy run() triedy Thread. Vlákno skončí hneď po tom
	 * ako sa pripojí alebo definitívne zlyhá.
	 */
	@Override
	public void run()
	{
		// Opakovane pokus o spojenie
		while (_connectionCount < CLIENT_RETRY_COUNT && !_userCancelled)
		{
			// There are at most CLIENT_RETRY_COUNT (50) attempts, and the cancel flag is checked
			// before each one. StopConnecting closes the socket, which makes a blocked connect()
			// throw and ends that attempt.
			try
			{
				// A socket that was never created, or that StopConnecting has just dropped, ends
				// the attempts.
				BluetoothSocket socket = _socket;
				if (socket == null)
				{
					break;
				}
				// Pokus o spojenie
				socket.connect();
				// Ak nebola výnimka, bolo spojenie úspešné
				_connected = true;
				// _connected is set first, so IsConnected already returns true when the observer
				// reacts. The observer runs on this thread.
				_observer.ConnectionEstablished(this);
				return;
			}
			catch (IOException e)
			{
				_connectionCount++;
				RenneniaLog.e("bluetooth", "IOException: " + e.getLocalizedMessage() + " in BluetoothClientConnectThread.run()");
			}
		}
		// Ak nebolo spojenie úspešné da to o tom vedieť pozorovateľovi.
		if (!_userCancelled)
		{
			// After a cancel, StopConnecting has already closed the socket. ConnectionFailed is
			// reported after the retries run out, after a cancel and when there is no socket.
			CloseSocket();
		}
		_observer.ConnectionFailed(this);
	}

	/**
	 * Táto metóda uzavrie Bluetooth socket.
	 */
	private void CloseSocket()
	{
		try
		{
			if (_socket != null)
			{
				this._socket.close();
			}
		}
		catch (IOException ex)
		{
			RenneniaLog.e("bluetooth", "IOException: " + ex.getLocalizedMessage() + " in BluetoothClientConnectThread.CloseSocket()");
		}
		// _socket is cleared even if close() throws, so GetBtSocket returns null afterwards.
		_socket = null;
	}

	/**
	 * Informuje o stave spojenia.
	 * @return
	 * 'true' ak sa podarilo uskutočniť spojenie, 'false' ak sa
	 * nepodarilo uskutočniť spojenie.
	 */
	@Override
	public synchronized boolean IsConnected()
	{
		return _connected;
	}

	/**
	 * Getter pozadovaného Bluetooth socketu.
	 */
	@Override
	public synchronized BluetoothSocket GetBtSocket()
	{
		return _socket;
	}

	/**
	 * Metóda zastaví pokusy o spojenie.
	 */
	@Override
	public void StopConnecting()
	{
		// Ak ešte vlákno beží, zruš spájanie a uzavri socket
		if (this.isAlive())
		{
			// The flag is set before closing so the loop stops after the interrupted attempt
			// instead of retrying. Nothing happens if the thread has not started or has already
			// finished.
			_userCancelled = true;
			CloseSocket();
		}
	}
}
