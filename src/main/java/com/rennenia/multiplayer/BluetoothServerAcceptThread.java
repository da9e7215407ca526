package com.rennenia.multiplayer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.rennenia.utils.RenneniaLog;

import java.io.IOException;
import java.util.UUID;

/**
 * Táto trieda zabezpečuje objekt prijímajúci žiadosť o vytvorenie spojenia
 * cez Bluetooth (v roly servera spojenia).
 */
public class BluetoothServerAcceptThread extends Thread implements BluetoothConnectionStarter
{
	/** Inštancia pozorovateľa, ktorí sleduje okolnosti
	 * spojenia (vzniku samotného spojenia).
	 */
	private ConnectionThreadObserver _observer = null;
	
	/** Serverový Bluetooth socket čakajúci na klienta. */
	private BluetoothServerSocket _serverSocket = null;
	
	/** Socket na ktorý prídu dáta z iného zariadenia. */
	private BluetoothSocket _socket = null;
	
	/** Logická hodnota nastavená na 'true' ak sa spojenie oz-
	 * nací ako zrealizované.
	 */
	private boolean _connected = false;

	/**
	 * Konštruktor.
	 * @param btAdapter lokálny Bluetooth adaptér
	 * @param appName názov aplikácie
	 * @param appUuid UUID služby, na ktorej server čaká
	 * @param observer reprezentácia objektu, ktorý sleduje
	 * situáciu vznikajúceho spojenia
	 */
	public BluetoothServerAcceptThread(BluetoothAdapter btAdapter, String appName, String appUuid, ConnectionThreadObserver observer)
	{
		// Going through tmp leaves _serverSocket null when listening fails.
		BluetoothServerSocket tmp = null;
		_observer = observer;
		try
		{
			tmp = btAdapter.listenUsingRfcommWithServiceRecord(appName, UUID.fromString(appUuid));
		} catch (IOException e) {
			RenneniaLog.e("bluetooth", "IOException: " + e.getLocalizedMessage() + " in BluetoothServerAcceptThread.BluetoothServerAcceptThread(BluetoothAdapter, String, String, ConnectionThreadObserver)");
		}
		_serverSocket = tmp;
	}

	/**
	 * Overriding metódy run() triedy Thread. Vlákno sa ako server pokúsi
	 * o prijatie klienta a potom skončí.
	 */
	@Override
	public void run()
	{
		BluetoothSocket socket = null;

		try {
			RenneniaLog.d("bluetooth", "Accepting serverSocket in BluetoothServerAcceptThread.run()");
			// accept() blocks until one client connects or the server socket is closed, and only
			// one client is accepted. A null _serverSocket also ends up as a failure, through the
			// generic Exception catch.
			socket = this._serverSocket.accept();
		} catch (IOException e) {
			socket = null;
			RenneniaLog.e("bluetooth", "IOException: " + e.getLocalizedMessage() + " in BluetoothServerAcceptThread.run()");
		} catch (Exception e) {
			RenneniaLog.e("bluetooth", "Exception: " + e.getLocalizedMessage() + " in BluetoothServerAcceptThread.run()");
		}
		// Uskutočnenie spojenia
		if (socket == null)
		{
			// This path is also taken after StopConnecting has closed the server socket.
			_observer.ConnectionFailed(this);
			RenneniaLog.e("bluetooth", "Socket is null in BluetoothServerAcceptThread.run()");
			// A failed accept also releases the listening socket.
			CloseSocket();
		}
		else
		{
			this._socket = socket;
			// The socket and flag are set before the observer is notified, so its calls to
			// GetBtSocket and IsConnected see them.
			_connected = true;

			// Serverový socket už nie je potrebný, uzavri ho
			CloseSocket();
			// CloseSocket above closes only the listening socket. The accepted _socket stays open
			// for the session.
			_observer.ConnectionEstablished(this);
		}
	}

	/**
	 * Táto metóda uzavrie serverový socket.
	 */
	private synchronized void CloseSocket()
	{
		try
		{
			if (_serverSocket != null)
			{
				this._serverSocket.close();
			}
		}
		catch (IOException ex)
		{
			RenneniaLog.e("bluetooth", "IOException: " + ex.getLocalizedMessage() + " in BluetoothServerAcceptThread.CloseSocket()");
		}
		_serverSocket = null;
	}

	/**
	 * Informuje používateľa či sa spojenie podarilo úsupešne vytvoriť.
	 * (Thread-safe metóda)
	 */
	@Override
	public synchronized boolean IsConnected()
	{
		return this._connected;
	}

	/**
	 * Metóda vrací Bluetooth socket, ktorý sa použije
	 * pri Bluetooth komunikácií.
	 */
	@Override
	public synchronized BluetoothSocket GetBtSocket()
	{
		return this._socket;
	}

	/**
	 * Táto metóda zastaví čakanie na spojenie.
	 */
	@Override
	public void StopConnecting() {
		// Zatvor serverový socket, ak vlákno ešte beží
		if (isAlive())
		{
			// Closing the listening socket makes a blocked accept() throw, so run() reports
			// ConnectionFailed.
			CloseSocket();
		}
	}
}
