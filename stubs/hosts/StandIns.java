// Starts the stand-ins together for trying the app by hand: the MQTT broker stand-in (127.0.0.1:18830, with
// presence events), the cloud stand-in (127.0.0.1:18080), and one light stand-in per mac, each printing the frames
// it receives. The account is created on the cloud and every light is bound to it.
// Usage: hosts.StandIns account password [mac[:typeHex] ...]
//   e.g. hosts.StandIns 13800000001 secret1 0a:1b:2c:3d:4e:5f:F5 0a:1b:2c:3d:4e:60:F2
package hosts;

import broker.Broker;
import cloud.CloudServer;
import light.Light;

import java.util.ArrayList;
import java.util.List;

public class StandIns {
    public static void main(String[] args) throws Exception {
        Broker broker = Broker.start(Broker.DEFAULT_PORT);
        System.out.println("broker on 127.0.0.1:" + broker.getPort() + ", presence under " + Broker.PRESENCE_PREFIX);
        CloudServer cloud = new CloudServer(18080);
        cloud.start();
        cloud.addAccount(args[0], args[1]);
        List<Light> lights = new ArrayList<>();
        for (String spec : args.length > 2 ? List.of(args).subList(2, args.length) : List.<String>of()) {
            Light l = Light.parse(spec);
            cloud.bindDevice(args[0], l.mac);
            l.verbose = true;
            l.connect("127.0.0.1", broker.getPort());
            lights.add(l);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { lights.forEach(Light::disconnect); broker.stop(); cloud.stop(); }));
        System.out.println(lights.size() + " light(s) up; Ctrl-C to stop");
    }
}
