// Stand-in for the FFS host API: registers management beans on the platform MBeanServer.
package cmg.tools.ffs.management;

import cmg.tools.ffs.util.LogHelper;

import java.lang.management.ManagementFactory;
import java.util.logging.Level;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public final class Agent {
    private Agent() {
    }

    // Registers the bean as "cmg.tools.ffs:" + name, replacing one registered under that name.
    public static void register(String name, Object bean) {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName objectName = new ObjectName("cmg.tools.ffs:" + name);
            if (server.isRegistered(objectName))
                server.unregisterMBean(objectName);
            server.registerMBean(bean, objectName);
        } catch (JMException e) {
            LogHelper.std.log(Level.WARNING, "Could not register the MBean ", name, ": ", e.getMessage());
        }
    }

    // Does nothing when nothing is registered under the name.
    public static void unregister(String name) {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName objectName = new ObjectName("cmg.tools.ffs:" + name);
            if (server.isRegistered(objectName))
                server.unregisterMBean(objectName);
        } catch (JMException e) {
            LogHelper.std.log(Level.WARNING, "Could not unregister the MBean ", name, ": ", e.getMessage());
        }
    }
}
