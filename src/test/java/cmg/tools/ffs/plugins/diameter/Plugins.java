package cmg.tools.ffs.plugins.diameter;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.engine.repository.OutputVariable;
import cmg.tools.ffs.engine.request.Item;
import cmg.tools.ffs.engine.request.TrafficItem;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.util.KeyTree;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** Does the host's part for the tests: settings, items, results and the ffs.logfile log. */
final class Plugins {
    /**
     * Relative to the working directory, which is the project root when tests run.
     */
    static final String DICTIONARY = "src/main/resources/dictionary.xml";
    /**
     * Copy-on-write because stack threads add lines while tests scan them.
     */
    static final List<String> LOG = new CopyOnWriteArrayList<String>();

    static {
        Logger logger = Logger.getLogger("ffs.logfile");
        // FINEST so that logged() sees lines of every level. Each line is stored as "LEVEL
        // message".
        logger.setLevel(Level.FINEST);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                LOG.add(record.getLevel() + " " + record.getMessage());
            }
            public void flush() { }
            public void close() { }
        });
    }

    static int freePort(String host) throws IOException {
        // Port 0 lets the OS pick a free port. The socket closes before returning, so the plug-in
        // can bind the port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(host))) {
            return socket.getLocalPort();
        }
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Arguments alternate key and value: keys must be Strings and the count must be even. A
        // repeated key keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Settings of a Diameter plug-in at own (host:port) whose primary peer is dest; realm "r<port>.example". */
    static Map<String, Object> diameterSettings(String own, String dest, String... extra) {
        Map<String, Object> settings = map("dictionaryPath", DICTIONARY, "ownURI", "aaa://" + own, "ownRealm", realm(own),
                "ownProductID", "FFS test", "destURI", "aaa://" + dest, "destRealm", realm(dest), "destVendorID", "0",
                "AcctAppID", "0", "AuthAppID", "4", "tcTimer", "300", "requestTimeout", "1500", "waitForCEATimeout", "5000");
        // Added after the defaults, so extra overrides them.
        settings.putAll(map((Object[]) extra));
        return settings;
    }

    static String realm(String hostPort) {
        return "r" + hostPort.substring(hostPort.indexOf(':') + 1) + ".example";
    }

    static Diameter diameter(Map<String, Object> settings) throws Exception {
        Diameter diameter = new Diameter();
        // A callback that ignores results. init throws when the settings are refused.
        diameter.setFrameworkCallback(result -> { });
        diameter.init(true, settings);
        return diameter;
    }

    static Document xml(String text) {
        try {
            return DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
        } catch (Exception e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    static String avp(int code, Object value) {
        return "<AVP code=\"" + code + "\" value=\"" + value + "\"/>";
    }

    static String group(int code, String... avps) {
        return "<AVP code=\"" + code + "\">" + String.join("", avps) + "</AVP>";
    }

    static Document avps(String root, String... avps) {
        return xml("<" + root + ">" + String.join("", avps) + "</" + root + ">");
    }

    /** A CCR with the given Session-Id and more AVPs. */
    static Map<String, Object> ccr(String sessionId, String... avps) {
        // Session-Id comes first and CC-Request-Type 4 (EVENT_REQUEST) second. The given AVPs
        // follow in their order.
        String[] all = new String[avps.length + 2];
        all[0] = avp(263, sessionId);
        all[1] = avp(416, 4);
        System.arraycopy(avps, 0, all, 2, avps.length);
        return map("RequestType", "CCR", "DiameterRequest", avps("RequestData", all));
    }

    static Result result(Item.ITEM_TYPE type, Map<String, Object> data, String... outputs) {
        KeyTree<OutputVariable> tree = new KeyTree<OutputVariable>();
        // outputs alternate an AVP path and the name of the variable it fills.
        for (int i = 0; i < outputs.length; i += 2) {
            tree.put(outputs[i], new OutputVariable(outputs[i + 1]));
        }
        return new Result(new TrafficItem(type, data, tree));
    }

    static Result send(AbstractFramework framework, Map<String, Object> data, String... outputs) {
        Result result = result(Item.ITEM_TYPE.SEND, data, outputs);
        framework.exec(data, result);
        return result;
    }

    static Result waitFor(AbstractFramework framework, Map<String, Object> data, String... outputs) {
        Result result = result(Item.ITEM_TYPE.WAIT, data, outputs);
        framework.waitingForCallback(result, data);
        return result;
    }

    /** Waits until the result has a verdict (10 s at most). */
    static Result verdict(Result result) throws InterruptedException {
        // 200 × 50 ms. The result comes back even if it is still NONE.
        for (int i = 0; i < 200 && result.getStatus() == Result.Status.NONE; i++) {
            Thread.sleep(50);
        }
        return result;
    }

    /** Waits until a log line holds the text (10 s at most). */
    static boolean logged(String text) throws InterruptedException {
        // Scans the whole LOG, so older lines match too unless LOG is cleared first.
        for (int i = 0; i < 200; i++) {
            if (LOG.stream().anyMatch(line -> line.contains(text))) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
