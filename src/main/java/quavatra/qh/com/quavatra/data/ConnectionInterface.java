/*
 * Callback that reports a connect or disconnect state change for the device with a given MAC.
 */
package quavatra.qh.com.quavatra.data;

public interface ConnectionInterface {
	public abstract void changeConnectionState(String mac, boolean connect);
}
