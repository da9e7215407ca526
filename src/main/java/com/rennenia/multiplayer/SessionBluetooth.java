package com.rennenia.multiplayer;

import android.bluetooth.BluetoothSocket;

import com.rennenia.utils.RenneniaLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Táto trieda sa stará o Bluetooth komunikáciu
 * Bluetooth protokolom pri multiplayer hrách.
 */
public class SessionBluetooth extends Session
{
	///////////////////////////
	/* Premenné triedy        */
	///////////////////////////

	private final int MESSAGE_SIZE = 9;
	/**
	 * Reads of up to BUFFER_SIZE bytes land in _readBuffer. Every message on the wire is exactly
	 * MESSAGE_SIZE (9) bytes.
	 */
	private final int BUFFER_SIZE = 1024;
	private BluetoothSocket _btSocket;
	private InputStream _inStream;
	private OutputStream _outStream;
	private byte[] _readBuffer;
	private byte[] _messageBuffer;
	private int _bufferIndex;

	/* KONSTRUKTOR
	 *
	 * Argument: socket (Bluetooth komunikačný kanál)
	 */
	public SessionBluetooth(BluetoothSocket socket)
	{
		super();
		_btSocket = socket;
		try
		{
			_inStream = socket.getInputStream();
			_outStream = socket.getOutputStream();

		}catch(IOException e){
			RenneniaLog.e("bluetooth", "IOException: " + e.getLocalizedMessage() + " in SessionBluetooth.SessionBluetooth(BluetoothSocket)");
			_inStream = null;
			_outStream = null;
		}
		// Nastav buffer na BUFFER_SIZE a ostatné premenné
		// na správne hodnoty.
		_readBuffer = new byte[BUFFER_SIZE];
		// This leaves room for one full read plus leftovers: at most 8 unconsumed bytes plus 1024
		// new ones is 1032, which fits in 1033.
		_messageBuffer = new byte[_readBuffer.length + MESSAGE_SIZE];
		_bufferIndex = 0;
	}

	/**
	 * Returns an empty string when there is no socket or the remote name is unknown.
	 */
	public synchronized String GetConnectedDeviceName()
	{
		if (_btSocket != null)
		{
			String name = _btSocket.getRemoteDevice().getName();
			if (name != null)
			{
				return name;
			}
		}
		return "";
	}

	/* METÓDA PRE POSIELANIE SPRÁV
	 * 
	 * Účel: Odošle správu protokolom Bluetooth.
	 * Argument: message (správa s dĺžkou MESSAGE_SIZE bajtov)
	 * Návratová hodnota:
	 * - TRUE ak odoslanie bolo korektné
	 * - inak FALSE
	 */
	public synchronized boolean SendMessage( byte[] message )
	{
		boolean wasSent = false;
		try{
			// Only messages of exactly 9 bytes are written, because the reader splits the stream
			// into fixed 9-byte chunks. Any other length would shift every later message.
			if( _btSocket != null && message.length == MESSAGE_SIZE ){
				_outStream.write( message );
				wasSent = true;
			}
			else if( _btSocket == null ){
				RenneniaLog.e("bluetooth", "socket is null in SessionBluetooth.SendMessage(byte[] message)");
			}
			else if( message.length != MESSAGE_SIZE ){
				RenneniaLog.e("bluetooth", "message length ("+ message.length +") not equal to MESSAGE_SIZE ("+ MESSAGE_SIZE +") in SessionBluetooth.SendMessage(byte[] message)");
			}
			else{
				RenneniaLog.e("bluetooth", "other error in SessionBluetooth.SendMessage(byte[] message)");
			}
		}
		catch( IOException e ){
			RenneniaLog.e("bluetooth", "IOException: " + e.getLocalizedMessage() + " in SessionBluetooth.SendMessage(byte[] message)");
			RenneniaLog.e("bluetooth", "message["+ message.length +"] contents: "+ DEBUG_ByteArrayToString(message));
		}
		return wasSent;
	}

	/* METÓDA PRE UZATVORENIE BLUETOOTH SOKETU
	 */
	public synchronized void CloseSocket()
	{
		try
		{
			if (_btSocket != null)
			{
				this._btSocket.close();
				// _btSocket is cleared only when close() succeeds.
				_btSocket = null;
			}
		}
		catch (IOException ex)
		{
			RenneniaLog.e("bluetooth", "IOException: " + ex.getLocalizedMessage() + " in SessionBluetooth.CloseSocket()");
		}
	}

	/* METÓDA RUN VLÁKNA
	 *
	 * Účel: Číta prichádzajúce dáta, kým spojenie trvá;
	 * 		 po jeho skončení upovedomí pozorovateľov.
	 */
	@Override
	public void run()
	{
		while (true)
		{
			// Pri chybe čítania uzavri socket a ukonči čítanie
			if (!this.ReadBytes())
			{
				CloseSocket();
				_btSocket = null;
				_inStream = null;
				_outStream = null;
				break;
			}
			// The loop also stops when another thread has closed the socket through CloseSocket.
			if (_btSocket == null || _inStream == null || _outStream == null)
			{
				break;
			}
			this.yield();
		}
		// Listeners get Disconnected once, whichever way the loop ended.
		for (SessionListener sl : _listeners)
		{
			sl.Disconnected(this);
		}
	}

	/* Metóda na čítanie zo vstupu
	 *
	 * Účel: Načítaj koľko sa dá, a formuj správy (streaming);
	 * 		 spracuj prijaté správy.
	 * Návratová hodnota: Či nastala chyba 
	 * - TRUE ak všetko prebehlo korektne
	 * - inak FALSE
	 */
	private boolean ReadBytes()
	{
		try
		{
			// Prečítaj koľko sa dá do bufferu.
			int readBytes = _inStream.read(_readBuffer);
			// Na konci prúdu vráti read() hodnotu -1: the other side closed the connection
			if (readBytes == -1)
			{
				return false;
			}
			else
			{
				// Presuň prečítané bajty do _messageBuffer
				for (int i = 0; i < readBytes; ++i)
				{
					// New bytes are appended after the leftover partial message kept at the start
					// of the buffer.
					_messageBuffer[_bufferIndex+i] = _readBuffer[i];
				}
				// Several messages may complete in one read, and a remainder under 9 bytes waits
				// for the next read. Example: 5 left over plus 20 read is 25, giving two messages
				// with 7 bytes kept.
				_bufferIndex += readBytes;
			}

			// Kým je v bufferi aspoň MESSAGE_SIZE bajtov,
			// vyformuj z nich kompletné správy
			while( _bufferIndex >= MESSAGE_SIZE )
			{
				// Vytvor novú správu
				ConstructNewMessage();
				// Prepíš niektoré hodnoty _messageBuffer
				// aby sa tam uchovávali bajty novej správy.
				ShiftMessageBuffer();
				// Koľko bytov sa nachádza v bufferi.
				_bufferIndex -= MESSAGE_SIZE;
			}

			// Vráť
			return true;
		}
		catch(IOException i)
		{
			RenneniaLog.e("bluetooth", "IOException: " + i.getLocalizedMessage() + " in SessionBluetooth.ReadBytes()");
			return false;
		}
	}

	/* Metóda na spracovanie bytového pola
	 * - during ReadBytes()
	 * 
	 * Účel: Zo začiatku buffra skopíruje správu
	 * s veľkosťou MESSAGE_SIZE a odovzdá ju pozorovateľom.
	 * 
	 * „Vznikajúca“ správa sa nachádza
	 * v indexoch < 0, ..., MESSAGE_SIZE >
	 */
	private synchronized void ConstructNewMessage()
	{
		byte[] newMsg = new byte[MESSAGE_SIZE];
		// Z _messageBuffer na newMsg
		for( int i = 0; i < MESSAGE_SIZE; ++i ){
			// Each message is copied so listeners keep bytes that the following shift will not
			// overwrite.
			newMsg[i] = _messageBuffer[i];
		}
		// Upovedom pozorovateľov o prijatej správe.
		for (SessionListener sl : _listeners)
		{
			sl.MessageReceived(this, newMsg);
		}
	}

	/* Metóda, ktorá posunie obsah bufferu o jednu správu
	 * dopredu, aby spracovaná správa bola prepísaná.
	 */
	private synchronized void ShiftMessageBuffer()
	{
		// Moves the whole buffer down by 9 bytes, not only the filled part, so the cost per
		// message is fixed.
		for( int i = 0; i < (_messageBuffer.length - MESSAGE_SIZE); ++i ){
			_messageBuffer[i] = _messageBuffer[i + MESSAGE_SIZE];
		}
	}

	/* TEMP METÓDA:
	 * Výpis bajtov poľa v binárnom tvare
	 */
	private String DEBUG_ByteArrayToString(byte[] ba)
	{
		String tmp = ""; // Pomocná premenná
		for (int x = 0; x < ba.length; x++) {
			if (x > 0)
			{
				tmp += " ";
			}
			for(int j=0; j<8; j++) {
				// Prints each byte as 8 bits, most significant first. The & 1 keeps a single bit
				// even for negative bytes, e.g. 5 becomes 00000101.
				tmp += (ba[x]>>(7-j)) & 1;
			}
		}
		return tmp;
	}
}
