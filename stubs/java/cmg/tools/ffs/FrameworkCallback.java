// Stand-in for the FFS host API: the host's callback that receives a finished result.
package cmg.tools.ffs;

import cmg.tools.ffs.engine.result.Result;

public interface FrameworkCallback {
    void callback(Result result);
}
