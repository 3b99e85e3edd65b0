// Stand-in for the FFS host: runs one framework with a settings file and item files.
package cmg.tools.ffs;

import cmg.tools.ffs.engine.repository.OutputVariable;
import cmg.tools.ffs.engine.request.Item;
import cmg.tools.ffs.engine.request.TrafficItem;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.util.KeyTree;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class Runner {
    // Results the framework has finished (exec returned, callback called, or timed out).
    private static final Set<Result> finished = new HashSet<Result>();

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("Usage: java -jar ffs-diameter.jar SETTINGS ITEM...");
            System.exit(1);
        }
        try {
            System.exit(run(args));
        } catch (Throwable e) {
            System.err.println("Error: " + (e instanceof InvocationTargetException ? e.getCause() : e));
            System.exit(1);
        }
    }

    private static int run(String[] args) throws Exception {
        Properties settings = load(Path.of(args[0]));
        String className = settings.getProperty("framework");
        if (className == null)
            throw new IllegalArgumentException("'framework' is missing in " + args[0]);
        boolean logData = Boolean.parseBoolean(settings.getProperty("logData", "false").trim());
        Map<String, Object> arguments = new HashMap<String, Object>();
        for (String key : settings.stringPropertyNames())
            if (!key.equals("framework") && !key.equals("logData"))
                arguments.put(key, settings.getProperty(key));

        AbstractFramework framework = (AbstractFramework) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        for (String key : framework.getMandatoryArguments()) {
            if (!arguments.containsKey(key)) {
                System.err.println("Mandatory argument '" + key + "' is missing in " + args[0]);
                return 1;
            }
        }
        framework.setFrameworkCallback(Runner::finished);
        try {
            framework.init(logData, arguments);
        } catch (Exception e) {
            System.err.println("init failed: " + e.getMessage());
            return 1;
        }

        boolean allOk = true;
        for (int i = 1; i < args.length; i++) {
            Path file = Path.of(args[i]);
            Result result = runItem(framework, file);
            StringBuilder line = new StringBuilder(file.getFileName().toString());
            line.append(' ').append(result.getStatus()).append(" resultCode=").append(result.getResultCode());
            line.append(" message=\"").append(result.getMessage() == null ? "" : result.getMessage()).append('"');
            synchronized (result.getOutputValues()) {
                result.getOutputValues().forEach((name, value) -> line.append(' ').append(name).append('=').append(value));
            }
            System.out.println(line);
            if (logData) {
                if (result.getOutgoingTrafficData() != null)
                    System.out.println("outgoing:\n" + result.getOutgoingTrafficData());
                if (result.getIncommingTrafficData() != null)
                    System.out.println("incoming:\n" + result.getIncommingTrafficData());
            }
            allOk &= result.getStatus() == Result.Status.OK;
        }
        framework.terminate();
        return allOk ? 0 : 1;
    }

    private static Result runItem(AbstractFramework framework, Path file) throws Exception {
        Properties properties = load(file);
        Item.ITEM_TYPE type = Item.ITEM_TYPE.valueOf(properties.getProperty("type", "SEND").trim().toUpperCase());
        long timeout = Long.parseLong(properties.getProperty("timeout", "10000").trim());
        Map<String, Object> data = new HashMap<String, Object>();
        KeyTree<OutputVariable> outputs = new KeyTree<OutputVariable>();
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key).trim();
            if (key.startsWith("output."))
                outputs.put(key.substring("output.".length()), new OutputVariable(value));
            else if (value.endsWith(".xml"))
                data.put(key, readXml(file.toAbsolutePath().getParent().resolve(value)));
            else if (!key.equals("type") && !key.equals("timeout"))
                data.put(key, value);
        }
        Result result = new Result(new TrafficItem(type, data, outputs));

        if (type == Item.ITEM_TYPE.SEND) {
            // exec may block until the answer; framework.timeout(result) wakes it
            Thread thread = new Thread(() -> {
                try {
                    // a result that exec left without a verdict waits for the timeout
                    if (framework.exec(data, result) != null && result.getStatus() != Result.Status.NONE)
                        finished(result);
                } catch (Throwable e) {
                    result.markAsException(e);
                    finished(result);
                }
            }, "exec-" + file.getFileName());
            thread.setDaemon(true);
            thread.start();
            if (!await(result, timeout))
                framework.timeout(result);
            thread.join(timeout);
        } else {
            framework.waitingForCallback(result, data);
            if (!await(result, timeout))
                framework.timeout(result);
        }
        return result;
    }

    private static void finished(Result result) {
        synchronized (finished) {
            finished.add(result);
            finished.notifyAll();
        }
    }

    private static boolean await(Result result, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        synchronized (finished) {
            for (long left = timeout; !finished.contains(result); left = end - System.currentTimeMillis()) {
                if (left <= 0)
                    return false;
                finished.wait(left);
            }
            return true;
        }
    }

    private static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    private static Document readXml(Path file) throws Exception {
        Document document = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(file.toFile());
        document.setUserData("filename", file.toString(), null);
        return document;
    }
}
