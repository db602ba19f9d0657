// Starts the stand-ins together for trying the app by hand: the MQTT broker stand-in (127.0.0.1:18830, with
// presence events), the cloud stand-in (see the TODO below), and one light stand-in per argument, each printing
// the frames it receives.
// Usage: hosts.StandIns [mac[:typeHex] ...]   e.g. hosts.StandIns 0a:1b:2c:3d:4e:5f:F5 0a:1b:2c:3d:4e:60:F2
package hosts;

import broker.Broker;
import light.Light;

import java.util.ArrayList;
import java.util.List;

public class StandIns {
    public static void main(String[] args) throws Exception {
        Broker broker = Broker.start(Broker.DEFAULT_PORT);
        System.out.println("broker on 127.0.0.1:" + broker.getPort() + ", presence under " + Broker.PRESENCE_PREFIX);
        // TODO(cloud): start the cloud stand-in here: new cloud.CloudServer(18080).start();
        List<Light> lights = new ArrayList<>();
        for (String spec : args) {
            Light l = Light.parse(spec);
            l.verbose = true;
            l.connect("127.0.0.1", broker.getPort());
            lights.add(l);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { lights.forEach(Light::disconnect); broker.stop(); }));
        System.out.println(lights.size() + " light(s) up; Ctrl-C to stop");
    }
}
