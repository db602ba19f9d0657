package quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch;

import android.content.Context;

import java.util.List;

// PLACEHOLDER (issue "Setting up new lights"): no SmartConfig yet.
public class EsptouchTask implements IEsptouchTask {
    public EsptouchTask(String apSsid, String apBssid, String apPassword, Context context) {
    }

    @Override
    public IEsptouchResult executeForResult() throws RuntimeException {
        return null;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) throws RuntimeException {
        return null;
    }

    @Override
    public void interrupt() {
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener esptouchListener) {
    }
}
