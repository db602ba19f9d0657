/*
 * Contract for a provisioning task that runs for one result or a wanted count, can be interrupted,
 * and reports results to a listener.
 */
package quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {

    IEsptouchResult executeForResult() throws RuntimeException;
    List<IEsptouchResult> executeForResults(int expectTaskResultCount) throws RuntimeException;
    void interrupt();
    boolean isCancelled();
    void setEsptouchListener(IEsptouchListener esptouchListener);
}
