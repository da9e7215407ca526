/*
 * Stand-in for the Lenovo TV's remote-control service, fetched with
 * getSystemService("remotecontroller"). It is built with the device ids it reports per index
 * (0 is the remote itself, 1 and 2 the gamepads); an index it was not given reports 0, no device.
 */
package android.os;

public class RemoteController {
	private final int[] deviceIds;
	private boolean displayCursor = true;

	public RemoteController(int... deviceIds) {
		this.deviceIds = deviceIds;
	}

	public int getDeviceId(int index) {
		return index >= 0 && index < deviceIds.length ? deviceIds[index] : 0;
	}

	public boolean isDisplayCursor() {
		return displayCursor;
	}

	public void displayCursor(boolean display) {
		displayCursor = display;
	}

	/** Leaves gestures alone: there is no remote here to switch. */
	public void setRcGestureOnly() {
	}
}
