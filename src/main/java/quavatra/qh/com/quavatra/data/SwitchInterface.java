/*
 * Callback that carries a light's MAC and a boolean switch state.
 */
package quavatra.qh.com.quavatra.data;

public interface SwitchInterface {

	public abstract void LightSwitch(String mac, boolean state);
}
