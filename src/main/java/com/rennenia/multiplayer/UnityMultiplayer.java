/*
 * Connects two Android devices over Bluetooth for a two-player session and carries their input as
 * small bit-packed messages. Discovery broadcasts fill a device list. A client connect thread and
 * a server accept thread then race, and the first to connect hands its socket to a session thread,
 * which reports back through MessageReceived. Key and touch input becomes 9-byte messages stamped
 * with an estimated shared server time. Each is sent to the peer and also queued locally, next to
 * received messages, until GetMessages drains the queue. The expected order is construction,
 * EnableBluetooth, StartDeviceDiscovery(appName, uuid), then ConnectToDevice or waiting for an
 * incoming peer, with IsTimeSyncFinished polled on the client and Reset or dispose to tear down.
 */
package com.rennenia.multiplayer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.rennenia.app.ActivityHook;
import com.rennenia.app.AndroidPluginActivity;
import com.rennenia.math.Polygon;
import com.rennenia.utils.RenneniaLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Connector results arrive through ConnectionEstablished and ConnectionFailed, and session traffic
 * through MessageReceived and Disconnected. The first three are synchronized because the connector
 * and session threads call them apart from the thread that polls this object.
 */
public class UnityMultiplayer implements ActivityHook, ConnectionThreadObserver, SessionListener
{
	// Controller code
    private static final int KEY_PUNCH = 0;
    private static final int KEY_KICK = 1;
    private static final int KEY_GRAB = 2;
    private static final int KEY_BLOCK = 3;
    private static final int KEY_LEFT = 4;
    private static final int KEY_RIGHT = 5;
    private static final int KEY_UP = 6;
    private static final int KEY_DOWN = 7;
    private static final int KEY_SELECT = 8;
    private static final int KEY_START = 9;
    private static final int KEY_MENU = 10;
    
    /**
     * Area ids accepted by SetTouchRect and stored in _activeTouches. DOWN2 and LEFT2 select
     * polygons, the others rectangles; a press inside a polygon is still recorded as DOWN1 or
     * LEFT1, which the release and move code treat alike.
     */
    private static final int TOUCHAREA_ACTION4 = 0;
    private static final int TOUCHAREA_ACTION2 = 1;
    private static final int TOUCHAREA_ACTION1 = 2;
    private static final int TOUCHAREA_ACTION3 = 3;
    private static final int TOUCHAREA_UP = 4;
    private static final int TOUCHAREA_RIGHT = 5;
    private static final int TOUCHAREA_DOWN1 = 6;
    private static final int TOUCHAREA_LEFT1 = 7;
    private static final int TOUCHAREA_START = 8;
    private static final int TOUCHAREA_DOWN2 = 9;
    private static final int TOUCHAREA_LEFT2 = 10;
    
    /**
     * Set only by EnableTouchControlls; while true, key events are ignored and only touch events
     * produce input.
     */
    private boolean _useTouchControlls = false;
    /**
     * All areas are null until EnableTouchControlls or SetTouchRect assigns them; onTouchEvent
     * reads every one of them, and it only runs after EnableTouchControlls has filled them all.
     */
    private Rect _action1Rect;
    private Rect _action2Rect;
    private Rect _action3Rect;
    private Rect _action4Rect;
    private Rect _upRect;
    private Rect _rightRect;
    private Rect _down1Rect;
    /**
     * Taken from Polygon.polygons by id in SetTouchRect; when no id matches it keeps a freshly
     * constructed Polygon.
     */
    private Polygon _down2Poly;
    private Rect _left1Rect;
    private Polygon _left2Poly;
    private Rect _startRect;
    /**
     * Maps a pointer id to the area its finger pressed. An entry means that finger holds a key
     * down, and it is removed on lift, when a direction finger slides out of its area, or on
     * cancel.
     */
    private HashMap<Integer, Integer> _activeTouches = new HashMap<>();
	
    // General connector code
    private boolean _enableRequestDone = false;
    private boolean _discoveryRequestDone = false;
    private boolean _discoveryAllowed = false;
    /**
     * True only when the accept thread won the connection race; it sets the sender bit in input
     * messages and makes ConnectionEstablished zero the clock offset.
     */
    private boolean _isServer = false;
    private String _appName;
    private String _uuid;

    /**
     * Reset runs first so connectors, session and receiver are stopped while the activity is still
     * reachable, then the object is removed from the activity's hook list.
     */
    public void dispose()
    {
        Reset();
        AndroidPluginActivity.curActivity.hooks.remove(this);
    }

    /**
     * Each state carries a fixed integer returned by index().
     */
    public enum ConnectionStateEnum
    {
        DISCONNECTED(0),
        CONNECTED(1),
        FAILED(2);

        private final int index;

        ConnectionStateEnum(int index) { this.index = index; }

        public int index(){ return index; }
    }

    /**
     * Null until ConnectToDevice starts a client thread; a failed client sets FAILED, and
     * IsConnected sets CONNECTED whenever it sees a live session.
     */
    private ConnectionStateEnum _connectionState;
	/**
	 * Set when a connection is made so a later discovery-finished broadcast schedules no further
	 * scan; every discovery start and Reset clears it.
	 */
	private boolean _stopDiscovering = false;
	
	// -- Discovery code --
    private static final int REQUEST_ENABLE_BT = 1;          // Intent request codes
    private static final int REQUEST_ENABLE_DISCOVERY = 2;

    /**
     * Assigned by a runnable posted to the activity handler in the constructor, so it can still be
     * null right after construction; IsBluetoothSupported reports this.
     */
    private BluetoothAdapter _bluetoothAdapter;     // TODO: How do we release that thing?
    /**
     * Devices found in the current discovery run, kept unique by name and address. Null before the
     * first discovery and replaced by an empty list whenever discovery starts or an invite is
     * declined.
     */
    private ArrayList<BluetoothDevice> _devices;

    // --- Discoverability ---
    private static final int DISCOVERABILITY_DURATION = 60*2; // seconds
    
    private static final int DISCOVERABILITY_DURATION_REENABLE_MARGIN = 0; //seconds
    /**
     * Wall-clock milliseconds of the last accepted discoverability grant. It is static, so it
     * carries over to later instances; its initial 0 lets the first request through.
     */
    private static long _prevDiscTime;
    
    private static final int REQUEST_DISCOVERABILITY_DISABLED = 3;

    // Start new discovery cycles in case we missed other devices that were also looking in a previous cycle
    private Handler _discoveryDelayHandler;
	
    /**
     * The handler is created on the first delayed restart and bound to the looper of the thread
     * making that call. The runnable is reused so removeCallbacks can cancel a pending run.
     */
    private Runnable _discoveryDelayRunnable;
    /**
     * Bounds in seconds for the random pause between scans chosen in StartDiscoveryAfterDelay.
     */
    private static final int DELAY_BETWEEN_DISCOVERY_SESSIONS_MIN = 2;
    private static final int DELAY_BETWEEN_DISCOVERY_SESSIONS_MAX = 4;

    /**
     * Built once by StartDiscoverability and run directly on later calls; UnregisterReceivers
     * removes and clears it.
     */
    private Runnable _btRequestDiscoveryRunnable;
    private BroadcastReceiver _broadCastReceiver;

    /**
     * Registers a single receiver for found devices, scan end and scan-mode changes, then starts
     * the first scan. When a receiver is already registered it returns at once, so the list is not
     * cleared and nothing is registered twice; UnregisterReceivers or ConnectToDevice removes the
     * receiver.
     */
    private void StartDeviceDiscovery() 
	{
		RenneniaLog.i("AndroidPlugin", "StartDeviceDiscovery _stopDiscovering: " + _stopDiscovering + " _broadCastReceiver: " + _broadCastReceiver);
		if(_devices != null)
		{
			RenneniaLog.i("AndroidPlugin", "StartDeviceDiscovery _devices count: " + _devices.size());
		}
		
        if (_broadCastReceiver != null)
		{
			RenneniaLog.i("AndroidPlugin", "_broadCastReceiver is not null");
            return;
        }
		
		_stopDiscovering = false;
		
        _devices = new ArrayList<>(); // Clear devices

        _broadCastReceiver = new BroadcastReceiver()
		{
            // Runs for each matching broadcast. A null context, intent or action is logged and the
            // broadcast dropped.
            public void onReceive(Context context, Intent intent) 
			{
				if(context == null)
				{
					RenneniaLog.e("AndroidPlugin", "context is null");
				}
				else if(intent == null)
				{
					RenneniaLog.e("AndroidPlugin", "intent is null");
				}
				else
				{
					String action = intent.getAction();
					
					if(action == null)
					{
						RenneniaLog.e("AndroidPlugin", "action is null");
					}
					else
					{
						// When discovery finds a device
						if (BluetoothDevice.ACTION_FOUND.equals(action)) 
						{
							// Get the BluetoothDevice object from the Intent
							BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
							
							if(device == null)
							{
								RenneniaLog.w("AndroidPlugin", "device is null");
							}
							else
							{
								if(_devices == null)
								{
									RenneniaLog.w("AndroidPlugin", "_devices is null");
								}
								
								if(_devices.size() == 0)
								{
									RenneniaLog.w("AndroidPlugin", "_devices.size() is 0");
								}
								
								// Unnamed devices are never listed, so ConnectToDevice cannot
								// reach them by address.
								String deviceName = device.getName();

								if(deviceName == null)
								{
									RenneniaLog.w("AndroidPlugin", "device.getName() returns null");
								}
								else
								{
									String deviceAddress = device.getAddress(); // MAC address


									// A device counts as known when both name and address equal
									// those of an entry; entries whose name or address is null are
									// skipped.
									boolean deviceIsKnown = false;
									

									for (BluetoothDevice dev : _devices) 
									{
										if(dev == null)
										{
											RenneniaLog.w("AndroidPlugin", "dev is null");
											continue;
										}

										String knownName = dev.getName();
										if(knownName == null)
										{
											RenneniaLog.w("AndroidPlugin", "dev.getname() returns null");
											continue;
										}

										String knownAddress = dev.getAddress();
										if(knownAddress == null)
										{
											RenneniaLog.w("AndroidPlugin", "dev.getAddress() returns null");
											continue;
										}

										if (knownName.compareTo(deviceName) == 0 && knownAddress.compareTo(deviceAddress) == 0) 
										{
											deviceIsKnown = true;
										}

										RenneniaLog.i("AndroidPlugin", "StartDeviceDiscovery AddDevice: " + knownName + " adress: " + knownAddress + " deviceIsKnown: " + deviceIsKnown);

										if (dev.getName().compareTo(device.getName()) == 0 && dev.getAddress().compareTo(device.getAddress()) == 0) 
										{
											// If device is already known to us locally
											deviceIsKnown = true;
										}
									}

									// Only unseen devices are appended, so list indices stay
									// stable during a run.
									if (!deviceIsKnown) 
									{
										// If it's a device that we havn't into our list yet
										_devices.add(device);
									}
									
								}
							}

						} 
						// When discovery has ended
                        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) 
						{
							// After a connection, a finished scan is not followed by another.
							if(_stopDiscovering)
							{
								// intentionally empty.
							}
							else
							{
								RenneniaLog.i("AndroidPlugin", "discovery finished");

								// StartDiscoveryAfterDelay itself skips scheduling when connected
								// or when neither connector exists.
								StartDiscoveryAfterDelay();
							}
						}
                        // Triggered when the scan mode of the local adapter changes
                        else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) 
						{
							// BluetoothAdapter.ERROR is the default, so it also stands for a
							// missing extra.
							int currentMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);
							int prevMode = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.ERROR);
							RenneniaLog.i("AndroidPlugin", " ACTION_SCAN_MODE_CHANGED CurrMode: " + currentMode + " prevMode: " + prevMode);
							
							if (currentMode != BluetoothAdapter.ERROR) 
							{
								// On SCAN_MODE_CONNECTABLE while not connected, discoverability is
								// requested again. The answer flag is cleared so onActivityResult
								// acts on the new result.
								if (currentMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE && !IsConnected()) 
								{
									RenneniaLog.i("AndroidPlugin", "ACTION_SCAN_MODE_CHANGED Discovery period has now ended, restart discovery");
									StartDiscoverability();
									_discoveryRequestDone = false;
								}
							}
                        }
                    }
                }
			}
        };

        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);

        AndroidPluginActivity.curActivity.registerReceiver(this._broadCastReceiver, filter);

        // Start discovery
        StartDiscovery();
    }

    /**
     * Reschedules only while unconnected and at least one connector thread exists. A pending run
     * is removed before posting, so at most one delayed scan is ever queued.
     */
    private void StartDiscoveryAfterDelay() 
	{
		if(IsConnected() || (_clientConnectThread == null && _serverAcceptThread == null))
		{
			// Intentionally empty
		}
		else
		{
			if(_discoveryDelayHandler == null)
			{
				_discoveryDelayHandler = new Handler();
			}
			
			if(_discoveryDelayRunnable == null)
			{
				_discoveryDelayRunnable = new Runnable()
				{
					public void run() 
					{
						StartDiscovery();
					}
				};
			}
			
			_discoveryDelayHandler.removeCallbacks(_discoveryDelayRunnable);

			float delayInSeconds = DELAY_BETWEEN_DISCOVERY_SESSIONS_MIN;
			Random rand = new Random();
			delayInSeconds += rand.nextFloat() * (DELAY_BETWEEN_DISCOVERY_SESSIONS_MAX - DELAY_BETWEEN_DISCOVERY_SESSIONS_MIN);
			// The delay is drawn from 2 to 4 s; for example nextFloat 0.25 gives 2 + 0.25 * 2 =
			// 2.5 s, posted as 2500 ms.
			long time = (long)(delayInSeconds * 1000);

			_discoveryDelayHandler.postDelayed(_discoveryDelayRunnable, time);
			RenneniaLog.i("AndroidPlugin", "StartDiscoveryAfterDelay: " + time);
		}
    }

    /**
     * Does nothing when connected, before the adapter has been fetched, or while a scan already
     * runs; startDiscovery's result is only logged.
     */
    private void StartDiscovery() 
	{
		if(IsConnected())
		{
			// Intentionally left empty
		}
		else
		{
			if (_bluetoothAdapter != null && !_bluetoothAdapter.isDiscovering())
			{
				boolean startDiscoverySuccess = _bluetoothAdapter.startDiscovery();

				RenneniaLog.i("AndroidPlugin", "startDiscovery: " + startDiscoverySuccess);
			}
		}
    }

    /**
     * The queued delayed scan is removed first, so it cannot restart scanning after this cancel.
     */
    private void CancelDiscovery() 
	{
		if(_discoveryDelayHandler != null && _discoveryDelayRunnable != null)
		{
			_discoveryDelayHandler.removeCallbacks(_discoveryDelayRunnable);
		}

		if (_bluetoothAdapter != null && _bluetoothAdapter.isDiscovering()) 
		{
			RenneniaLog.i("AndroidPlugin", "CancelDiscovery()");
			_bluetoothAdapter.cancelDiscovery();
		}
    }
	
	/**
	 * Creates the accept thread once and starts it only in state NEW, since a Java thread can be
	 * started once. A repeated call while it runs just logs. Reset, DeclineInvite and a client win
	 * null the field so a fresh thread can be made.
	 */
	private void EnableServerAcceptThread()
	{
		if (_serverAcceptThread == null) 
		{
			_serverAcceptThread = new BluetoothServerAcceptThread(_bluetoothAdapter, _appName, _uuid ,this);
		}

		if (_serverAcceptThread.getState() == Thread.State.NEW) 
		{
			RenneniaLog.i("bluetooth", "start server accept thread");
			_serverAcceptThread.start();
		} 
		else 
		{
			RenneniaLog.i("bluetooth", "did start server accept thread, Thread.State was not NEW");
		}
	}
	
    /**
     * Handles the answers to the enable and discoverability dialogs, told apart by request code;
     * other codes are only logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        if (requestCode == REQUEST_ENABLE_BT) 
		{
            RenneniaLog.i("AndroidPlugin", "Bluetooth enable request, data: " + data);

            // Any result other than canceled or OK leaves _enableRequestDone unchanged.
            if (resultCode == Activity.RESULT_CANCELED) 
			{
                _enableRequestDone = true;
                RenneniaLog.i("AndroidPlugin", "Bluetooth enabling was declined");
            }
            else if (resultCode == Activity.RESULT_OK) 
			{
                _enableRequestDone = true;
                RenneniaLog.i("AndroidPlugin", "Bluetooth enabling was accepted");
            }
        }
        else if (requestCode == REQUEST_ENABLE_DISCOVERY) 
		{
			RenneniaLog.i("AndroidPlugin", "Bluetooth enable discovery, data: " + data + " requestCode: " + requestCode);
			RenneniaLog.i("AndroidPlugin", "System.currentTimeMillis() " + System.currentTimeMillis() + " prevDiscTime: " + (_prevDiscTime + DISCOVERABILITY_DURATION*1000) + " _discoveryRequestDone: " + _discoveryRequestDone);
            // Acts only on the first answer, and only once the previous grant has expired. For
            // example, with _prevDiscTime at 1,000,000 ms, a result at 1,100,000 is ignored
            // because it is not past 1,120,000. Either way the request then counts as answered.
            if(!_discoveryRequestDone && (System.currentTimeMillis() > (_prevDiscTime + DISCOVERABILITY_DURATION*1000))) 
			{
                // Only a result equal to the requested 120 starts discovery and the accept thread
                // and stamps the grant time; any other positive value changes nothing.
                if (resultCode == DISCOVERABILITY_DURATION) 
				{
                    StartDeviceDiscovery();
                    EnableServerAcceptThread();

                    _discoveryAllowed = true;

                    _prevDiscTime = System.currentTimeMillis();
                }
                else if (resultCode == Activity.RESULT_CANCELED) 
				{
                    _discoveryAllowed = false;
                }
            }

            _discoveryRequestDone = true;
        }
        else if (requestCode == REQUEST_DISCOVERABILITY_DISABLED) 
		{
			RenneniaLog.i("AndroidPlugin", "Discoverablility is disabled");
        }

		RenneniaLog.i("AndroidPlugin", "onActivityResult, data: " + data + " requestCode: " + requestCode);
    }
	
	/**
	 * The first connector to succeed wins, and the other one is stopped, so only one socket is
	 * used; a connector reporting after that is ignored. Synchronized, since both connectors
	 * report from their own threads. _stopDiscovering makes a later discovery-finished
	 * broadcast skip the delayed rescan.
	 */
	@Override
	public synchronized void ConnectionEstablished(BluetoothConnectionStarter connector) 
	{
		this._stopDiscovering = true;
		
		if (connector == _clientConnectThread) 
		{
			RenneniaLog.i("AndroidPlugin", "Client has connection established.");
			
			_connectedSocket = _clientConnectThread.GetBtSocket();
			
			if (_serverAcceptThread != null) 
			{
				_serverAcceptThread.StopConnecting();
				_serverAcceptThread = null;
			}
		}
		else if (connector == _serverAcceptThread) 
		{
			RenneniaLog.i("AndroidPlugin", "Server received incomming connection.");
			
			_connectedSocket = _serverAcceptThread.GetBtSocket();
			_isServer = true;
			
			if (_clientConnectThread != null) 
			{
				_clientConnectThread.StopConnecting();
				_clientConnectThread = null;
			}
		}
        else 
		{
			// An unknown connector only leaves _stopDiscovering set; no socket or session changes.
			RenneniaLog.i("AndroidPlugin", "Something connected (not client or server).");
			return;
        }

        // Only set once the client or the server side got a socket
        if (_connectedSocket != null) 
		{
            // Make sure we stop receiving devices
            UnregisterReceivers();
            CancelDiscovery();

            // The session thread runs on its own socket and reports back through MessageReceived
            // and Disconnected; it is attached before start so its first messages have a listener.
            _connectionThread = new SessionBluetooth(_connectedSocket);
            _connectionThread.Attach(this);
            _connectionThread.start();
			
			// The server's clock is the reference, so its offset is zero; the client keeps
			// Float.MAX_VALUE until a sync reply arrives.
			if(IsServer())
			{
				_STDiff = 0;
			}
        }
    }
	
	@Override
	public synchronized void ConnectionFailed(BluetoothConnectionStarter connector) 
	{
		// Ignored once any connector has produced a socket. Only a failed client sets FAILED, so
		// IsConnectionFailed reports client failures only.
		if (_connectedSocket == null)
		{
			if (connector == _clientConnectThread) 
			{
				RenneniaLog.i("AndroidPlugin", "Client has connection failed.");
				_connectionState = ConnectionStateEnum.FAILED;
			}
			else if (connector == _serverAcceptThread) 
			{
				RenneniaLog.i("AndroidPlugin", "Server accepting failed.");
			}
			else 
			{
				RenneniaLog.i("AndroidPlugin", "Some connection failed (not client or server).");
			}
		}
	}
	
	@Override
	public synchronized void MessageReceived(Session session, byte[] message)
	{
		// Messages from any other session are dropped. The header is read as a 4-bit type, a
		// 16-bit index and a 24-bit time. Sync requests are answered, sync replies update the
		// clock offset, type 0 is discarded, and every other type is queued for GetMessages.
		if(session == _connectionThread)
		{
			int type = GetMessageType(message);
			int idx = GetMessageIdx(message);
			int timestamp = GetMessageTime(message);
			
			if(type != POSITION_MESSAGE_TYPE)
			{
				RenneniaLog.i("bluetooth", "received message, type=" + type + ", idx=" + idx + ", timestamp=" + timestamp + " currTime: " + GetWrappedTime() + " GetWrappedServerTime: " + GetWrappedServerTime() + " timeDiff: " + _STDiff);
			}
			
			switch(type)
			{
				case UNKNOWN_MESSAGE_TYPE:
				break;
				
				case SYNC_FINAL_MESSAGE_TYPE:
				{
					HandleFinalSyncMessage(idx, timestamp, message);
				}
				break;
				
				case SYNC_MESSAGE_TYPE:
				{
					HandleSyncMessage(idx, timestamp, message);
				}
				break;
				
				default:
				{
					AddMessage(message);
				}
				break;
			}
		}
	}
	
	/**
	 * Appends by copying into a new array, so each add costs the size of the whole queue. It
	 * shares the lock with GetMessages, which swaps in an empty array; the queue is a flat run of
	 * 9-byte messages.
	 */
	private synchronized void AddMessage(byte[] message)
	{
		byte[] newList = new byte[_messages.length + message.length];
		System.arraycopy(_messages, 0, newList, 0, _messages.length);
		System.arraycopy(message, 0, newList, _messages.length, message.length);
		_messages = newList;
	}
	
	/**
	 * Only logs. A dead session is noticed later, when IsConnected finds its thread terminated.
	 */
	@Override
	public void Disconnected(Session session)
	{
		if(session == _connectionThread)
		{
			RenneniaLog.i("AndroidPlugin", "Session disconnected.");
		}
		else
		{
			RenneniaLog.i("AndroidPlugin", "Some session (not ours) disconnected.");
		}
	}
	
    /**
     * Ignored while touch controls are on. A release is sent unless the key is already recorded as
     * up, so repeated up events send nothing; a key never seen before still sends one.
     */
    public void onKeyUp(int key, KeyEvent event) 
	{
		if(!_useTouchControlls && !(_keyStates.containsKey(key)&&!_keyStates.get(key)))
		{
			_keyStates.put(key, false);
			SendKeyMessage(key, false);
		}
    }

    /**
     * Same filter for presses, so auto-repeated down events for a held key send nothing.
     */
    public void onKeyDown(int key, KeyEvent event) 
	{
		if(!_useTouchControlls && !(_keyStates.containsKey(key)&&_keyStates.get(key)))
		{
			_keyStates.put(key, true);
			SendKeyMessage(key, true);
		}
    }
	
	/**
	 * Turns fingers in the configured areas into the same key presses that hardware keys produce.
	 * Each finger holds at most one area, recorded in _activeTouches. Presses and releases are
	 * sent only when _keyStates changes, so two fingers on one key give a single press.
	 */
	public void onTouchEvent(MotionEvent event) 
	{
		if(_useTouchControlls)
		{
			int nPointers;
			
			// DOWN and UP refer to pointer 0, while POINTER_DOWN and POINTER_UP carry the
			// pointer's index in the action bits.
			int pointerIndex = 0;
			int pointerId = event.getPointerId(pointerIndex);
			switch(event.getAction() & MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
				{
					if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN)
					{
						pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
						pointerId = event.getPointerId(pointerIndex);
					}

					int x = Math.round(event.getX(pointerIndex));
					int y = Math.round(event.getY(pointerIndex));

					// When the point lies in several overlapping areas, each later check
					// overwrites the earlier one. The last match in the order action1 to action4,
					// left, right, up, down therefore decides both the recorded area and the key.
					// A touch outside every area is not recorded at all.
					int key = -1;

					if(_activeTouches.containsKey(pointerId))
					{
						// finger is known

						RenneniaLog.w("AndroidPlugin", "Received down event for action we allready know.");
					}
					else
					{
						// finger is new

						if(_action1Rect.contains(x, y))
						{
							_activeTouches.put(pointerId, TOUCHAREA_ACTION1);

							RenneniaLog.i("AndroidPlugin", "Pressed ACTION1");
							key = KeyEvent.KEYCODE_B;
						}

						if(_action2Rect.contains(x, y))
						{
							_activeTouches.put(pointerId, TOUCHAREA_ACTION2);

							RenneniaLog.i("AndroidPlugin", "Pressed ACTION2");
							key = KeyEvent.KEYCODE_C;
						}

						if(_action3Rect.contains(x, y))
						{
							_activeTouches.put(pointerId, TOUCHAREA_ACTION3);

							RenneniaLog.i("AndroidPlugin", "Pressed ACTION3");
							key = KeyEvent.KEYCODE_Y;
						}

						if(_action4Rect.contains(x, y))
						{
							_activeTouches.put(pointerId, TOUCHAREA_ACTION4);

							RenneniaLog.i("AndroidPlugin", "Pressed ACTION4");
							key = KeyEvent.KEYCODE_Z;
						}

						if(_left1Rect.contains(x, y)||_left2Poly.ContainsPoint(x, y))
						{
							_activeTouches.put(pointerId, TOUCHAREA_LEFT1);

							RenneniaLog.i("AndroidPlugin", "Pressed left");
							key = KeyEvent.KEYCODE_DPAD_LEFT;
						}

						if(_rightRect.contains(x, y))
						{
							_activeTouches.put(pointerId, TOUCHAREA_RIGHT);

							RenneniaLog.i("AndroidPlugin", "Pressed right");
							key = KeyEvent.KEYCODE_DPAD_RIGHT;
						}

						if(_upRect.contains(x, y))
						{
							_activeTouches.put(pointerId, TOUCHAREA_UP);

							RenneniaLog.i("AndroidPlugin", "Pressed up");
							key = KeyEvent.KEYCODE_DPAD_UP;
						}

						if(_down1Rect.contains(x, y)||_down2Poly.ContainsPoint(x, y))
						{
							_activeTouches.put(pointerId, TOUCHAREA_DOWN1);

							RenneniaLog.i("AndroidPlugin", "Pressed down");
							key = KeyEvent.KEYCODE_DPAD_DOWN;
						}

						// Presses only if the key is not already down, for example when a second
						// finger lands on the same direction.
						if(key != -1 && !(_keyStates.containsKey(key)&&_keyStates.get(key)))
						{
							_keyStates.put(key, true);
							SendKeyMessage(key, true);
						}
					}
				}
				break;
				
				
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				{
					if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)
					{
						pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
						pointerId = event.getPointerId(pointerIndex);
					}
					
					// Fingers that were never recorded, such as ones that began outside every
					// area, release nothing here.
					if(_activeTouches.containsKey(pointerId))
					{
						int key = -1;
						
						// Maps the area back to the key code used when it was pressed.
						switch(_activeTouches.get(pointerId))
						{
							case TOUCHAREA_ACTION4:
							{
								key = KeyEvent.KEYCODE_Z;
							}
							break;
							
							case TOUCHAREA_ACTION2:
							{
								key = KeyEvent.KEYCODE_C;
							}
							break;
							
							case TOUCHAREA_ACTION1:
							{
								key = KeyEvent.KEYCODE_B;
							}
							break;
							
							case TOUCHAREA_ACTION3:
							{
								key = KeyEvent.KEYCODE_Y;
							}
							break;
							
							case TOUCHAREA_LEFT1:
							case TOUCHAREA_LEFT2:
							{
								key = KeyEvent.KEYCODE_DPAD_LEFT;
							}
							break;
							
							case TOUCHAREA_RIGHT:
							{
								key = KeyEvent.KEYCODE_DPAD_RIGHT;
							}
							break;
							
							case TOUCHAREA_UP:
							{
								key = KeyEvent.KEYCODE_DPAD_UP;
							}
							break;
							
							case TOUCHAREA_DOWN1:
							case TOUCHAREA_DOWN2:
							{
								key = KeyEvent.KEYCODE_DPAD_DOWN;
							}
							break;
							
							default:
							{
								RenneniaLog.i("AndroidPlugin", "Released unknown key");
							}
							break;
						}
						
						_activeTouches.remove(pointerId);
						
						// The release goes out only if the key is recorded as down.
						if(key != -1 && !(_keyStates.containsKey(key)&&!_keyStates.get(key)))
						{
							_keyStates.put(key, false);
							SendKeyMessage(key, false);
						}
					}
				}
				break;
				
				// A cancelled gesture gets no up for its fingers: every pressed key is released and
				// every finger forgotten.
				case MotionEvent.ACTION_CANCEL:
				{
					for(HashMap.Entry<Integer, Boolean> keyState : _keyStates.entrySet())
					{
						if(keyState.getValue())
						{
							keyState.setValue(false);
							SendKeyMessage(keyState.getKey(), false);
						}
					}
					_activeTouches.clear();
				}
				break;
				
				// Works in two passes. First, a direction finger that slid out of its area
				// releases its key and is forgotten, while action-button fingers stay held
				// wherever they move. Second, any unrecorded finger now inside a direction area
				// presses it, so sliding across the pad switches direction.
				case MotionEvent.ACTION_MOVE:
				{
					// The ids are copied to an array because the loop below removes entries from
					// the map.
					Integer[] activePointerIds = new Integer[_activeTouches.keySet().size()];
					_activeTouches.keySet().toArray(activePointerIds);

					for(Integer activePointerId : activePointerIds)
					{
						Integer touchType = _activeTouches.get(activePointerId);

						int x = Math.round(event.getX(event.findPointerIndex(activePointerId)));
						int y = Math.round(event.getY(event.findPointerIndex(activePointerId)));

						if(touchType==TOUCHAREA_LEFT1||touchType==TOUCHAREA_LEFT2)
						{
							// Release and forget only when the point has left both the rectangle
							// and the polygon, and the key is not already up.
							if(!(_left1Rect.contains(x, y)||_left2Poly.ContainsPoint(x, y)) && !(_keyStates.containsKey(KeyEvent.KEYCODE_DPAD_LEFT)&&!_keyStates.get(KeyEvent.KEYCODE_DPAD_LEFT)))
							{
								_keyStates.put(KeyEvent.KEYCODE_DPAD_LEFT, false);
								SendKeyMessage(KeyEvent.KEYCODE_DPAD_LEFT, false);
								_activeTouches.remove(activePointerId);
							}
						}
						else if(touchType==TOUCHAREA_RIGHT)
						{
							if(!_rightRect.contains(x, y) && !(_keyStates.containsKey(KeyEvent.KEYCODE_DPAD_RIGHT)&&!_keyStates.get(KeyEvent.KEYCODE_DPAD_RIGHT)))
							{
								_keyStates.put(KeyEvent.KEYCODE_DPAD_RIGHT, false);
								SendKeyMessage(KeyEvent.KEYCODE_DPAD_RIGHT, false);
								_activeTouches.remove(activePointerId);
							}
						}
						else if(touchType==TOUCHAREA_UP)
						{
							if(!_upRect.contains(x, y) && !(_keyStates.containsKey(KeyEvent.KEYCODE_DPAD_UP)&&!_keyStates.get(KeyEvent.KEYCODE_DPAD_UP)))
							{
								_keyStates.put(KeyEvent.KEYCODE_DPAD_UP, false);
								SendKeyMessage(KeyEvent.KEYCODE_DPAD_UP, false);
								_activeTouches.remove(activePointerId);
							}
						}
						else if(touchType==TOUCHAREA_DOWN1||touchType==TOUCHAREA_DOWN2)
						{
							if(!(_down1Rect.contains(x, y)||_down2Poly.ContainsPoint(x, y)) && !(_keyStates.containsKey(KeyEvent.KEYCODE_DPAD_DOWN)&&!_keyStates.get(KeyEvent.KEYCODE_DPAD_DOWN)))
							{
								_keyStates.put(KeyEvent.KEYCODE_DPAD_DOWN, false);
								SendKeyMessage(KeyEvent.KEYCODE_DPAD_DOWN, false);
								_activeTouches.remove(activePointerId);
							}
						}
					}
					
					for(nPointers=0;nPointers<event.getPointerCount();nPointers++)
					{
						pointerId = event.getPointerId(nPointers);
					
						if(!_activeTouches.containsKey(pointerId))
						{
							int x = Math.round(event.getX(nPointers));
							int y = Math.round(event.getY(nPointers));
							int key = -1;

							// Only direction areas are checked here, so action buttons respond
							// only to a new down event; as on press, the last matching area wins.
							if(_left1Rect.contains(x, y)||_left2Poly.ContainsPoint(x, y))
							{
								_activeTouches.put(pointerId, TOUCHAREA_LEFT1);
								key = KeyEvent.KEYCODE_DPAD_LEFT;
							}

							if(_rightRect.contains(x, y))
							{
								_activeTouches.put(pointerId, TOUCHAREA_RIGHT);
								key = KeyEvent.KEYCODE_DPAD_RIGHT;
							}

							if(_upRect.contains(x, y))
							{
								_activeTouches.put(pointerId, TOUCHAREA_UP);
								key = KeyEvent.KEYCODE_DPAD_UP;
							}

							if(_down1Rect.contains(x, y)||_down2Poly.ContainsPoint(x, y))
							{
								_activeTouches.put(pointerId, TOUCHAREA_DOWN1);
								key = KeyEvent.KEYCODE_DPAD_DOWN;
							}

							if(key != -1 && !(_keyStates.containsKey(key)&&_keyStates.get(key)))
							{
								_keyStates.put(key, true);
								SendKeyMessage(key, true);
							}
						}
					}
				}
				break;
			}
		}
	}

    /**
     * Milliseconds on the caller's clock, which is elapsedRealtime shifted by the offset from
     * SyncUnityElapsedTime; the offset is 0 until that is called.
     */
    private long UnityElapsedTime()
	{
		return SystemClock.elapsedRealtime() - _unityDeltaTime;
	}
	private long _unityDeltaTime;

    /**
     * Intervals in seconds, multiplied by 1000 where compared with millisecond clocks: sync
     * requests go out every 50 ms, and a round trip under 40 ms ends syncing.
     */
    private static final float PING_UPDATE_INTERVAL = 1f;
    private static final float PING_SEND_INTERVAL = 0.05f;
    private static final float STREQUEST_SEND_INTERVAL = 0.05f;
    private static final float STREQUEST_FAST_ENOUGH = 0.04f;
    /**
     * Milliseconds added to the server time written into every input message.
     */
    private static final int INPUT_DELAY = 200;
    /**
     * Every message is 9 bytes, or 72 bits; the widest layout here, the sync reply, uses 4 + 16 +
     * 24 + 24 = 68 bits.
     */
    private static final int MESSAGE_SIZE = 9;

    /**
     * Four-bit type codes. Received types other than 0, 14 and 15 are queued unread, so the caller
     * interprets them.
     */
    private static final int UNKNOWN_MESSAGE_TYPE = 0;
    private static final int CONNECTION_STATE_MESSAGE_TYPE = 1;
    private static final int INPUT_MESSAGE_TYPE = 2;
    private static final int STARTROUND_MESSAGE_TYPE = 3;
    private static final int POSITION_MESSAGE_TYPE = 9;

    private static final int SYNC_FINAL_MESSAGE_TYPE = 14;
    private static final int SYNC_MESSAGE_TYPE = 15;
	
    /**
     * Queue of 9-byte messages awaiting GetMessages; it starts empty and is never null.
     */
    private byte[] _messages;
    private Runnable _btEnableRunnable;
    private BluetoothClientConnectThread _clientConnectThread;
    private BluetoothServerAcceptThread _serverAcceptThread;
    private BluetoothSocket _connectedSocket;
    private SessionBluetooth _connectionThread;
    private Runnable _btAdapterRunnable;
    private long _T0;
    private int _avgDiff;
    
    /**
     * Running message counter; its low 16 bits fill each message's index field, and it advances
     * after each message this object sends.
     */
    private long _msgIdx;
	
    private HashMap<Integer, Integer> _sendSyncMessageTimes;
    private HashMap<Integer, Integer> _receiveSyncMessageTimes;
    private HashMap<Integer, Integer> _connectedDeviceReceivedTimes;
	
	/**
	 * Last press state sent for each platform key code. It filters duplicate presses and releases
	 * and tells ACTION_CANCEL which keys are held.
	 */
	private HashMap<Integer, Boolean> _keyStates;
	
    /**
     * _lastSTRequestSent is the wrapped time of the last sync request, _lastServerTimeReplySpeed
     * the fastest sync round trip in ms, and _STDiff the millisecond offset from local to server
     * time taken from that fastest reply.
     */
    private float _lastPingSent;
    private float _lastSTRequestSent;
    private float _lastServerTimeReplySpeed;
    private float _STDiff;

    private int _nRoundTrips;
	
    /**
     * Needs AndroidPluginActivity.curActivity to be set. It joins the activity's hook list and
     * posts the adapter lookup to the activity handler, so the adapter appears only after that
     * runnable has run.
     */
    public UnityMultiplayer() {
        AndroidPluginActivity.curActivity.hooks.add(this);

        _messages = new byte[0];

        // Get local Bluetooth adapter
        _btAdapterRunnable = new Runnable()
		{
            public void run() 
			{
                _bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        };
		
        AndroidPluginActivity.curActivity.runnableHandler.post(_btAdapterRunnable);

        _T0 = GetWrappedTime();
        _msgIdx = 0;
		
		_nRoundTrips = 63;
		_sendSyncMessageTimes= new HashMap<>();
		_receiveSyncMessageTimes= new HashMap<>();
		_connectedDeviceReceivedTimes= new HashMap<>();

		_keyStates= new HashMap<>();
		_buttonConfig= new HashMap<>();
		
		// Float.MIN_VALUE is the smallest positive float, about zero, so the first sync request
		// goes out once wrapped time passes 50 ms. MAX_VALUE for speed and offset means no reply
		// yet.
		_lastPingSent= Float.MIN_VALUE;
		_lastSTRequestSent= Float.MIN_VALUE;
		_lastServerTimeReplySpeed= Float.MAX_VALUE;
		_STDiff= Float.MAX_VALUE;
		
		// Id 0 falls into the default case of SetButtonConfig.
		SetButtonConfig(0);
    }
    
    /**
     * Client-side sync request carrying its wrapped index and local send time, which the peer
     * echoes back. The index is used up even when the send fails.
     */
    private void SendSyncMessage()
	{
		final int idx1 = GetWrappedIdx();
		int timestamp = GetWrappedTime();
		_lastSTRequestSent = timestamp;
		
		SendMessage(CreateMessage(new int[]{SYNC_MESSAGE_TYPE, idx1, timestamp}, new int[]{TYPE_BITS, IDX_BITS, TIME_BITS}));
		
		RenneniaLog.i("bluetooth", "sending sync message");
		_sendSyncMessageTimes.put(idx1, timestamp);
		_msgIdx++;
	}
	/**
	 * Echoes the request's index and timestamp and adds this side's wrapped time in a fourth
	 * 24-bit field, so the requester can derive both round trip and offset.
	 */
	private void HandleSyncMessage(int idx, int timestamp, byte[] message)
	{
		RenneniaLog.i("UnityMultiplayer", "HandleSyncMessage index: " + idx + " timestamp: " + timestamp);

		int serverTime = GetWrappedTime();
		SendMessage(CreateMessage(new int[]{SYNC_FINAL_MESSAGE_TYPE, idx, timestamp, serverTime}, new int[]{TYPE_BITS, IDX_BITS, TIME_BITS, TIME_BITS}));
	}
	/**
	 * The offset is server time plus half the round trip minus local time now. For example, a
	 * request sent at 1000 gets a reply with server time 5000 at 1030: round trip 30, offset 5000
	 * + 15 - 1030 = 3985. Only a reply faster than the best so far replaces the offset.
	 */
	private void HandleFinalSyncMessage(int idx, int timestamp, byte[] message)
	{
		int serverTime = GetValueFromMessage(message, TYPE_BITS + IDX_BITS + TIME_BITS, TIME_BITS);
		int ping = GetWrappedTime() - timestamp;
		float STDiff = serverTime+ping/2f - GetWrappedTime();
		
		if(ping < _lastServerTimeReplySpeed)
		{
			_STDiff= STDiff;
			_lastServerTimeReplySpeed= ping;
		}

		RenneniaLog.i("UnityMultiplayer", "HandleFinalSyncMessage ping: " + ping + " GetWrappedTime(): " + GetWrappedTime() + " _lastServerTimeReplySpeed: " + _lastServerTimeReplySpeed);
		RenneniaLog.i("UnityMultiplayer", "HandleFinalSyncMessage index: " + idx + " timestamp: " + timestamp + " serverTime: " + serverTime + " _STDiff: " + _STDiff);
	}
	
    /**
     * Reads nBits starting at bit startIdx, most significant bit first and across byte boundaries.
     * For example, the index at bit 4 takes the low 4 bits of byte 0, all of byte 1 and the high 4
     * bits of byte 2. Results are non-negative for widths up to 24.
     */
    private int GetValueFromMessage(byte[] message, int startIdx, int nBits)
	{
		int val = 0;
		int byteIdx = startIdx/8;
		
		for(int nBitsRead = 0;nBitsRead<nBits;)
		{
			int cur = message[byteIdx];
			// Java bytes are signed, so the value is masked back to 0 to 255 before shifting.
			cur &= 0xff;
			
			int bitIdx = (startIdx+nBitsRead)%8;
			int nBitsFromByte = Math.min(8 - bitIdx, nBits-nBitsRead);
			// Moves the wanted bits of this byte to the bottom and masks off the rest.
			cur = cur >> (8 - (bitIdx + nBitsFromByte));
			cur &= (1 << nBitsFromByte) -1;

			// Puts this chunk directly below the bits already read.
			int shift = nBits - (nBitsRead + nBitsFromByte);
			val |= cur << shift;

			nBitsRead += nBitsFromByte;
			byteIdx++;
		}
		
		return val;
	}
	/**
	 * Packs each value at its width, most significant bit first, into a zeroed 9-byte array, in
	 * the layout GetValueFromMessage reads. Values are cut to their width, so 0x1ABCDE in 16 bits
	 * becomes 0xBCDE. Widths must total at most 72 bits.
	 */
	private byte[] CreateMessage(int[] values, int[] bitsPerValue)
	{
		byte[] message = new byte[MESSAGE_SIZE];
		for(int i=0;i<MESSAGE_SIZE;i++)
			message[i] = 0;
		
		int byteIdx = 0;
		int bitIdx = 0;
		for(int i=0;i<values.length;i++)
		{
			int val = values[i];
			int bitsToWrite = bitsPerValue[i];
			
			while(bitsToWrite>0)
			{
				int nBits = Math.min(bitsToWrite, 8-bitIdx);
				
				int leftShift = 8 - bitIdx - nBits;
				
				// Drops bits above those still to write, so the shift below yields exactly the
				// next nBits.
				val &= (1 << bitsToWrite) - 1;
				int rightShift = bitsToWrite-nBits;
				// Places the top nBits of the remainder right after the bits already used in this
				// byte.
				message[byteIdx] |= (val>>>rightShift) << leftShift;
				
				bitsToWrite -= nBits;
				bitIdx += nBits;
				if(bitIdx==8)
				{
					bitIdx = 0;
					byteIdx++;
				}
			}
		}
		return message;
	}
	
	/**
	 * A 24-bit time wraps after 16,777,216 ms, about 4.66 hours; a 16-bit index wraps after 65,536
	 * messages.
	 */
	private static final int TIME_BITS = 24;
	private static final int IDX_BITS = 16;
	
	private static final int TYPE_BITS = 4;
    private static final int USER_INPUT_BITS = 4;

	/**
	 * Header layout shared by all messages: type in bits 0 to 3, index in bits 4 to 19, time in
	 * bits 20 to 43.
	 */
	private int GetMessageType(byte[] message)
	{
		return GetValueFromMessage(message, 0, TYPE_BITS);
	}
	private int GetMessageIdx(byte[] message)
	{
		return GetValueFromMessage(message, TYPE_BITS, IDX_BITS);
	}
	private int GetMessageTime(byte[] message)
	{
		return GetValueFromMessage(message, TYPE_BITS + IDX_BITS, TIME_BITS);
	}
	
	/**
	 * Only keys in _buttonConfig are sent. The fields are type, index, server time + 200, a 4-bit
	 * input, a down bit, a sender bit (0 server, 1 client) and a TTL bit, 51 bits in all. A copy
	 * with index 0 is queued locally even when the send fails. The time field wraps through
	 * CreateMessage's truncation, so a server time of 16,777,100 plus 200 is written as 84.
	 */
	private void SendKeyMessage(int key, boolean isDown)
	{
		if(_buttonConfig.containsKey(key))
		{
			int serverTime = GetWrappedServerTime();
			int idx = GetWrappedIdx();
			int userInput = _buttonConfig.get(key);
			boolean useTTL = true;

      		SendMessage(CreateMessage(new int[]{INPUT_MESSAGE_TYPE, idx, serverTime+INPUT_DELAY, userInput, isDown?1:0, _isServer?0:1, useTTL?1:0}, new int[]{TYPE_BITS, IDX_BITS, TIME_BITS, USER_INPUT_BITS, 1,1,1}));

			AddMessage(CreateMessage(new int[]{INPUT_MESSAGE_TYPE, 0, serverTime+INPUT_DELAY, userInput, isDown?1:0, _isServer?0:1, useTTL?1:0}, new int[]{TYPE_BITS, IDX_BITS, TIME_BITS, USER_INPUT_BITS, 1,1,1}));

			_msgIdx++;
		}
	}
	
	/**
	 * Built fresh for every GetMessages call, with index 0 and a 1-bit connected flag right after
	 * the time field.
	 */
	private byte[] GetConnectionStateMessage()
	{
		int serverTime = GetWrappedServerTime();
		
		return CreateMessage(new int[]{CONNECTION_STATE_MESSAGE_TYPE, 0, serverTime, IsConnected()?1:0}, new int[]{TYPE_BITS, IDX_BITS, TIME_BITS, 1});
	}
	
	/**
	 * Get time in ms, wrapped to TIME_BITS bits
	 * @return current application time in ms
	 */
    public int GetWrappedTime()
	{
		return (int)(UnityElapsedTime() % (1<<TIME_BITS));
    }
    /**
     * Local time plus the clock offset, wrapped the same way; for example 20,000,000 ms with
     * offset 0 gives 20,000,000 - 16,777,216 = 3,222,784.
     */
    public int GetWrappedServerTime()
	{
		return (int)((UnityElapsedTime()+_STDiff) % (1<<TIME_BITS));
    }
	/**
	 * Counts completed 2^24 ms wraps; combined with GetWrappedTime it rebuilds the full local
	 * time.
	 */
	public int GetTimeOverflows()
	{
		return (int)(UnityElapsedTime() / (1<<TIME_BITS));
	}

	/**
	 * Value written into the next message's index field; GetMsgIdxOverflows counts completed
	 * 65,536-message cycles.
	 */
	public int GetWrappedIdx()
	{
		return (int)(_msgIdx % (1<<IDX_BITS));
	}
	public int GetMsgIdxOverflows()
	{
		return (int)(_msgIdx / (1<<IDX_BITS));
	}
	
	/**
	 * Gives every area an empty rectangle, which contains no point, and sets both polygons to the
	 * one with id 0 or a new Polygon if none has it. So only polygon areas can respond until
	 * SetTouchRect supplies bounds, and input then switches from keys to touch.
	 */
	public void EnableTouchControlls()
	{
		SetTouchRect(TOUCHAREA_ACTION3, 0, 0, 0, 0);
		SetTouchRect(TOUCHAREA_ACTION2, 0, 0, 0, 0);
		SetTouchRect(TOUCHAREA_ACTION1, 0, 0, 0, 0);
		SetTouchRect(TOUCHAREA_ACTION4, 0, 0, 0, 0);
		SetTouchRect(TOUCHAREA_UP, 0, 0, 0, 0);
		SetTouchRect(TOUCHAREA_RIGHT, 0, 0, 0, 0);
		SetTouchRect(TOUCHAREA_DOWN1, 0, 0, 0, 0);
		SetTouchRect(TOUCHAREA_LEFT1, 0, 0, 0, 0);
		SetTouchRect(TOUCHAREA_START, 0, 0, 0, 0);
		SetTouchRect(TOUCHAREA_DOWN2, 0, 0, 0, 0);
		SetTouchRect(TOUCHAREA_LEFT2, 0, 0, 0, 0);
		
		_useTouchControlls = true;
		RenneniaLog.i("AndroidPlugin", "Enabling touch controlls");
	}
	
	/**
	 * Arguments come in top, right, bottom, left order and are reordered for Rect, which takes
	 * left, top, right, bottom. For DOWN2 and LEFT2 the left value is a polygon id and the rest
	 * are ignored; an unknown button id is logged and changes nothing.
	 */
	public void SetTouchRect(int buttonId, int top, int right, int bottom, int left)
	{
		switch(buttonId)
		{
			case TOUCHAREA_ACTION1:
			{
				_action1Rect = new Rect(left, top, right, bottom);
				RenneniaLog.d("AndroidPlugin", "TouchRect was set for action1 button: "+_action1Rect);
			}
			break;
			
			case TOUCHAREA_ACTION2:
			{
				_action2Rect = new Rect(left, top, right, bottom);
				RenneniaLog.d("AndroidPlugin", "TouchRect was set for action2 button: "+_action2Rect);
			}
			break;
			
			case TOUCHAREA_ACTION3:
			{
				_action3Rect = new Rect(left, top, right, bottom);
				RenneniaLog.d("AndroidPlugin", "TouchRect was set for action3 button: "+_action3Rect);
			}
			break;
			
			case TOUCHAREA_ACTION4:
			{
				_action4Rect = new Rect(left, top, right, bottom);
				RenneniaLog.d("AndroidPlugin", "TouchRect was set for action4 button: "+_action4Rect);
			}
			break;
			
			case TOUCHAREA_DOWN1:
			{
				_down1Rect = new Rect(left, top, right, bottom);
				RenneniaLog.d("AndroidPlugin", "TouchRect was set for down button: "+_down1Rect);
			}
			break;
			
			case TOUCHAREA_DOWN2:
			{
				_down2Poly = new Polygon();
				
				// For polygons the left value carries the polygon id
				boolean polygonFound = false;
				for(Polygon p : Polygon.polygons)
				{
					if(p.GetId()==left)
					{
						_down2Poly = p;
						polygonFound = true;
						break;
					}
				}
				
				if(polygonFound)
				{
					RenneniaLog.d("AndroidPlugin", "Polygon was set for down button.");
				}
				else
				{
					RenneniaLog.e("AndroidPlugin", "Polygon could not be found for down button.");
				}
			}
			break;
			
			case TOUCHAREA_LEFT1:
			{
				_left1Rect = new Rect(left, top, right, bottom);
				RenneniaLog.d("AndroidPlugin", "TouchRect was set for left button: "+_left1Rect);
			}
			break;
			
			case TOUCHAREA_LEFT2:
			{
				_left2Poly = new Polygon();
				
				boolean polygonFound = false;
				for(Polygon p : Polygon.polygons)
				{
					if(p.GetId()==left)
					{
						_left2Poly = p;
						polygonFound = true;
						break;
					}
				}
				
				if(polygonFound)
				{
					RenneniaLog.d("AndroidPlugin", "Polygon was set for left button.");
				}
				else
				{
					RenneniaLog.e("AndroidPlugin", "Polygon could not be found for left button.");
				}
			}
			break;
			
			case TOUCHAREA_RIGHT:
			{
				_rightRect = new Rect(left, top, right, bottom);
				RenneniaLog.d("AndroidPlugin", "TouchRect was set for right button: "+_rightRect);
			}
			break;
			
			case TOUCHAREA_START:
			{
				_startRect = new Rect(left, top, right, bottom);
				RenneniaLog.d("AndroidPlugin", "TouchRect was set for start button: "+_startRect);
			}
			break;
			
			case TOUCHAREA_UP:
			{
				_upRect = new Rect(left, top, right, bottom);
				RenneniaLog.d("AndroidPlugin", "TouchRect was set for up button: "+_upRect);
			}
			break;
			
			default:
			{
				RenneniaLog.e("AndroidPlugin", "Setting touch rect for unknown button id: "+buttonId+". This call is ignored.");
			}
			break;
		}
	}
	
    /**
     * False both until the posted adapter lookup has run and on devices where getDefaultAdapter
     * returns null.
     */
    public boolean IsBluetoothSupported() { return _bluetoothAdapter != null; }
	
    /**
     * When Bluetooth is off, shows the system enable dialog; the answer reaches onActivityResult
     * under REQUEST_ENABLE_BT. The first call posts the request to the activity handler, later
     * calls run it on the calling thread. Without an adapter nothing changes.
     */
    public void EnableBluetooth() 
	{
        if (_bluetoothAdapter == null) 
		{
            // Device does not support Bluetooth
        } 
		else 
		{
            if (_bluetoothAdapter.isEnabled()) 
			{
                _enableRequestDone = true;
            }
            else 
			{
                _enableRequestDone = false;

                if (_btEnableRunnable == null) 
				{
                    final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                    _btEnableRunnable = new Runnable()
					{
                        public void run() 
						{
							RenneniaLog.i("AndroidPlugin", "Running bluetooth enable intent");
                            AndroidPluginActivity.curActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                        }
                    };

                    AndroidPluginActivity.curActivity.runnableHandler.post(_btEnableRunnable);
                }
                else 
				{
                    _btEnableRunnable.run();
                }
            }
        }
    }
	
    /**
     * True once the adapter was already on or the user gave a canceled or OK answer.
     */
    public boolean IsDoneEnabling() { return _enableRequestDone; }
    public boolean IsBluetoothEnabled() { return IsBluetoothSupported() ? _bluetoothAdapter.isEnabled() : false; }

	
    /**
     * Public entry for finding peers; the name and uuid are kept for both connector threads and
     * for DeclineInvite. Within 120 s of the last grant, discovery and the accept thread start at
     * once; a call 60 s after a grant takes that path. Otherwise the user is asked, and
     * onActivityResult starts both on acceptance.
     */
    public void StartDeviceDiscovery(String appName, String uuid)
	{
		_stopDiscovering = false;
		
        RenneniaLog.d("bluetooth","StartDeviceDiscovery discover other bluetooth devices: appName: " + appName + " uuid: " + uuid + " in UnityMultiplayer.StartDeviceDiscovery(String, String)");

        this._appName = appName;
        this._uuid = uuid;

        // Ask for discoverability again only once the previous period has ended
        if (System.currentTimeMillis() > _prevDiscTime + DISCOVERABILITY_DURATION*1000)
		{
			RenneniaLog.i("AndroidPlugin", "Enable Discoverability by other devices");
            StartDiscoverability();
        }
		else 
		{
            // Directly set up discover and server if we don't need user feedback
            StartDeviceDiscovery();
            EnableServerAcceptThread();

            this._discoveryAllowed = true;
            this._discoveryRequestDone = true;
        }
    }
	
    /**
     * Asks for 120 s of visibility; the answer returns with REQUEST_ENABLE_DISCOVERY. Posts once,
     * then runs directly, the same way as EnableBluetooth.
     */
    private void StartDiscoverability()
	{
        RenneniaLog.d("AndroidPlugin", "StartDiscoverability()");
        // Request discoverability from the user
        if (_btRequestDiscoveryRunnable == null)
		{
            final Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);

            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DISCOVERABILITY_DURATION);

            _btRequestDiscoveryRunnable = new Runnable() 
			{
                public void run() 
				{
                    AndroidPluginActivity.curActivity.startActivityForResult(discoverableIntent, REQUEST_ENABLE_DISCOVERY);
                }
            };

            AndroidPluginActivity.curActivity.runnableHandler.post(_btRequestDiscoveryRunnable);
        }
		else 
		{
            _btRequestDiscoveryRunnable.run();
        }
    }

    public boolean IsDiscoveryAnswered() { return this._discoveryRequestDone; }
    public boolean IsDiscoveryAllowed() { return this._discoveryAllowed; }
	
    /**
     * Indices refer to the current discovery list, which grows during a run and is replaced when
     * discovery restarts or an invite is declined; the list is null before the first discovery.
     */
    public int GetDeviceCount() { return _devices.size(); }
    public BluetoothDevice GetDevice(int index) { return _devices.get(index); }
	
    /**
     * Clears clock-sync state so the new link syncs again, then looks the address up in the
     * discovered list by exact string match. When found, it stops discovery and starts a client
     * thread while the accept thread keeps running, so either side can win in
     * ConnectionEstablished. An unknown address changes only the sync state.
     */
    public void ConnectToDevice(String deviceAdress) 
	{
        _lastPingSent = Float.MIN_VALUE;
        _lastSTRequestSent = Float.MIN_VALUE;
        _lastServerTimeReplySpeed = Float.MAX_VALUE;
        _STDiff = Float.MAX_VALUE;
		
        // Get device for client (Important to create client connection)
        BluetoothDevice targetDevice = null;
        for (int deviceIdx = 0; deviceIdx < _devices.size(); deviceIdx++) {
            if (_devices.get(deviceIdx).getAddress().equals(deviceAdress)) 
			{
                targetDevice = _devices.get(deviceIdx);
                break;
            }
        }

        if (targetDevice != null) 
		{
            // Stop receiving devices
            if (_broadCastReceiver != null) 
			{
				AndroidPluginActivity.curActivity.unregisterReceiver(this._broadCastReceiver);
                this._broadCastReceiver = null;
            }
            // Stop discovery
            CancelDiscovery();

            // Try to connect
            if (_clientConnectThread == null) {
                _clientConnectThread = new BluetoothClientConnectThread(targetDevice, _uuid, this);
            }

            // A thread that already ran, for example after a failed attempt, is no longer NEW, so
            // Reset or DeclineInvite must clear it before a new attempt.
            if (_clientConnectThread.getState() == Thread.State.NEW) {
                RenneniaLog.i("AndroidPlugin", "start client connect thread");
                _connectionState = ConnectionStateEnum.DISCONNECTED;
                _clientConnectThread.start();
            } else {
                RenneniaLog.i("AndroidPlugin", "did not start client connect thread; Thread.State was not NEW");
            }
        }
    }

    /**
     * Also updates state: a terminated session thread is dropped, and a live one sets CONNECTED. A
     * session therefore counts as connected from thread start until its run ends.
     */
    public boolean IsConnected() 
	{
		if(_connectionThread!=null&&_connectionThread.getState() == Thread.State.TERMINATED)
		{
			_connectionThread = null;
		}
		if(_connectionThread != null)
		{
			_connectionState = ConnectionStateEnum.CONNECTED;
		}
        return _connectionThread != null;
    }
	
    /**
     * FAILED stays until ConnectToDevice starts a new thread or IsConnected sees a session.
     */
    public boolean IsConnectionFailed() 
	{
		return _connectionState == ConnectionStateEnum.FAILED;
    }

    public boolean IsServer() 
	{
		return _isServer;
    }

    /**
     * Returns a connection-state message followed by every queued message, 9 bytes each, so the
     * result is at least 9 bytes long, and empties the queue. It shares the lock with AddMessage,
     * so no message is lost or returned twice.
     */
    public synchronized byte[] GetMessages()
	{
        byte[] connectionMessage = GetConnectionStateMessage(); // values 1 = connected, 0 = not connected
        byte[] ret = new byte[connectionMessage.length + _messages.length];
        System.arraycopy(_messages, 0, ret, connectionMessage.length , _messages.length);
        System.arraycopy(connectionMessage, 0, ret, 0 , connectionMessage.length);

        _messages = new byte[0];

        return ret;
    }

    /**
     * Writes the next index and current server time into values[1] and values[2], so callers must
     * place type, index and time first, and the passed array is changed. Returns the index used,
     * or -1 when not sent; the counter advances only on success.
     */
    public int SendMessage(int[] values, int[] bitsPerValue) 
	{
		int idx = GetWrappedIdx();
		int timestamp = GetWrappedServerTime();
		values[1] = idx;
		values[2] = timestamp;

		boolean didSend = SendMessage(CreateMessage(values, bitsPerValue));

		if(!didSend)
		{
			idx = -1;
		}
		else 
		{	
			_msgIdx++;
		}
		
		return idx;
	}
	
    /**
     * False without a live session; otherwise whatever the session's own send reports.
     */
    private boolean SendMessage(byte[] message) 
	{
		if(IsConnected()) 
		{
			return _connectionThread.SendMessage(message);
		}
		else 
		{
			return false;
		}
	}

    /**
     * Stops both connectors and the session, removes the receiver and pending dialog runnables,
     * cancels scans and clears the request flags. The device list, clock-sync values, message
     * counter and queued messages are kept.
     */
    public void Reset() 
	{
        this._isServer = false;
		
		this._stopDiscovering = false;
		
        // Unregister receivers if present
        UnregisterReceivers();

        if (_serverAcceptThread != null) 
		{
            _serverAcceptThread.StopConnecting();
            _serverAcceptThread = null;
        }

        if (_clientConnectThread != null) 
		{
            _clientConnectThread.StopConnecting();
            _clientConnectThread = null;
        }

        if (IsConnected()) {
            _connectionThread.Detach(this);
            _connectionThread.CloseSocket();
            _connectionThread = null;
        }

        if (_connectedSocket != null) {
            this._connectedSocket = null;
        }

        // Stop any running or pending discovery
        CancelDiscovery();

        _enableRequestDone = false;
        _discoveryRequestDone = false;
        _discoveryAllowed = false;
    }
	
    /**
     * Removes queued dialog and adapter-lookup runnables and nulls them, so the next
     * EnableBluetooth or StartDiscoverability builds and posts a fresh request. If the adapter
     * lookup had not run yet, the adapter stays null.
     */
    private void UnregisterReceivers() 
	{
        // Deny discoverability requests
        if (_btRequestDiscoveryRunnable != null) 
		{
            AndroidPluginActivity.curActivity.runnableHandler.removeCallbacks(_btRequestDiscoveryRunnable);

            _btRequestDiscoveryRunnable = null;
        }
        // Deny enable bluetooth requests
        if (_btEnableRunnable != null) {
            AndroidPluginActivity.curActivity.runnableHandler.removeCallbacks(_btEnableRunnable);

            _btEnableRunnable = null;
        }
        // Drop a pending request for the local bluetooth adapter
        if (_btAdapterRunnable != null) {
            AndroidPluginActivity.curActivity.runnableHandler.removeCallbacks(_btAdapterRunnable);

            _btAdapterRunnable = null;
        }

        // Unregister broadcast receiver if it exists
        if (_broadCastReceiver != null) 
		{
			AndroidPluginActivity.curActivity.unregisterReceiver(this._broadCastReceiver);
            this._broadCastReceiver = null;
        }
    }
	
	/**
	 * Drops any connection or attempt, clears the counter, sync tables and device list, and
	 * restarts searching with the stored name and uuid. The receiver is not removed here, so when
	 * one is still registered the inner discovery start returns early and the running scan cycle
	 * simply continues.
	 */
	public synchronized void DeclineInvite()
	{
        _isServer = false;

        _T0 = 0;
        _avgDiff = 0;
        _msgIdx = 0;
		_sendSyncMessageTimes= new HashMap<>();
		_receiveSyncMessageTimes= new HashMap<>();
		_connectedDeviceReceivedTimes= new HashMap<>();
        _devices = new ArrayList<>();

        // Stop accepting
        if (_serverAcceptThread != null) 
		{
            _serverAcceptThread.StopConnecting();
            _serverAcceptThread = null;
        }

        if (_clientConnectThread != null) 
		{
            _clientConnectThread.StopConnecting();
            _clientConnectThread = null;
        }

        if (IsConnected()) {
            _connectionThread.Detach(this);
            _connectionThread.CloseSocket();
            _connectionThread = null;
        }
        _connectedSocket = null;
        _discoveryRequestDone = false;

        // Start discovery again
        StartDeviceDiscovery(_appName, _uuid);
    }

    /**
     * Requires an active session, since _connectionThread is used without a null check.
     */
    public String GetConnectedDeviceName() 
	{
        return _connectionThread.GetConnectedDeviceName();
    }
	
	/**
	 * Offset in seconds: 0 on the server, and Float.MAX_VALUE / 1000 on a client before its first
	 * sync reply.
	 */
	public float GetServerTimeOffset()
	{
		return _STDiff/1000f;
	}
	/**
	 * Polled by the client. While the best round trip so far is 40 ms or more, it sends a new request
	 * at most every 50 ms of wrapped time. It returns true only once a reply under 40 ms has been
	 * recorded. The server never sends requests, so it returns true only if such a reply was
	 * recorded there.
	 */
	public boolean IsTimeSyncFinished()
	{
		// A poll that sends a request returns false; the reply is handled later on the session
		// thread and is seen by a following poll.
		if(_lastServerTimeReplySpeed>=STREQUEST_FAST_ENOUGH*1000&&!IsServer()&&GetWrappedTime()>_lastSTRequestSent+STREQUEST_SEND_INTERVAL*1000)
		{
			// keep sending requests, busy until fast enough

			SendSyncMessage();
		}
		else if(_lastServerTimeReplySpeed<STREQUEST_FAST_ENOUGH*1000)
		{
			// request fast enough, done
			
			return true;
		}
		
		return false;
	}
	
	private HashMap<Integer, Integer> _buttonConfig;
	/**
	 * Rebuilds the map from platform key codes to KEY_ codes. Directions, select, start and menu
	 * are always mapped. Ids 1 to 3 and any other id assign B, C and Y to punch, kick and block in
	 * different orders, and Z is always grab.
	 */
	public void SetButtonConfig(int configId)
	{
		_buttonConfig.clear();
		// default
		_buttonConfig.put(KeyEvent.KEYCODE_DPAD_LEFT, KEY_LEFT);
		_buttonConfig.put(KeyEvent.KEYCODE_DPAD_RIGHT, KEY_RIGHT);
		_buttonConfig.put(KeyEvent.KEYCODE_DPAD_UP, KEY_UP);
		_buttonConfig.put(KeyEvent.KEYCODE_DPAD_DOWN, KEY_DOWN);
		_buttonConfig.put(KeyEvent.KEYCODE_BUTTON_SELECT, KEY_SELECT);
		_buttonConfig.put(KeyEvent.KEYCODE_BUTTON_START, KEY_START);
		_buttonConfig.put(KeyEvent.KEYCODE_MENU, KEY_MENU);
		
		switch(configId)
		{
			case 1:
			{
				_buttonConfig.put(KeyEvent.KEYCODE_B, KEY_PUNCH);
				_buttonConfig.put(KeyEvent.KEYCODE_C, KEY_KICK);
				_buttonConfig.put(KeyEvent.KEYCODE_Y, KEY_BLOCK);
				_buttonConfig.put(KeyEvent.KEYCODE_Z, KEY_GRAB);
			}
			break;
			
			case 2:
			{
				_buttonConfig.put(KeyEvent.KEYCODE_B, KEY_PUNCH);
				_buttonConfig.put(KeyEvent.KEYCODE_Y, KEY_KICK);
				_buttonConfig.put(KeyEvent.KEYCODE_C, KEY_BLOCK);
				_buttonConfig.put(KeyEvent.KEYCODE_Z, KEY_GRAB);
			}
			break;
			
			case 3:
			{
				_buttonConfig.put(KeyEvent.KEYCODE_Y, KEY_PUNCH);
				_buttonConfig.put(KeyEvent.KEYCODE_B, KEY_KICK);
				_buttonConfig.put(KeyEvent.KEYCODE_C, KEY_BLOCK);
				_buttonConfig.put(KeyEvent.KEYCODE_Z, KEY_GRAB);
			}
			break;
			
			default:
			{
				_buttonConfig.put(KeyEvent.KEYCODE_C, KEY_PUNCH);
				_buttonConfig.put(KeyEvent.KEYCODE_B, KEY_KICK);
				_buttonConfig.put(KeyEvent.KEYCODE_Y, KEY_BLOCK);
				_buttonConfig.put(KeyEvent.KEYCODE_Z, KEY_GRAB);
			}
			break;
		}
	}
	
    /**
     * Requires the adapter, which is used without a null check.
     */
    public String GetThisDeviceName() { return _bluetoothAdapter.getName(); }
	
	/**
	 * Aligns UnityElapsedTime with the caller's clock. For example, elapsedRealtime 50,000 ms and
	 * unityTime 12.5 s give a delta of 37,500, so UnityElapsedTime then reads 12,500 and advances
	 * with elapsedRealtime.
	 */
	public void SyncUnityElapsedTime(float unityTime)
	{
		_unityDeltaTime = SystemClock.elapsedRealtime() - Math.round(unityTime*1000);
	}
}
