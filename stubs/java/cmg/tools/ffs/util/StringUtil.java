// Stand-in for the FFS host API: turns any object (arrays, DOM nodes) into text.
package cmg.tools.ffs.util;

import java.io.StringWriter;
import java.util.Arrays;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public final class StringUtil {
    private StringUtil() {
    }

    public static String anyToString(Object object) {
        if (object instanceof byte[])
            return ByteHelper.bytesToHex((byte[]) object);
        if (object instanceof Object[])
            return Arrays.deepToString((Object[]) object);
        if (object instanceof Node) {
            try {
                Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                StringWriter writer = new StringWriter();
                transformer.transform(new DOMSource((Node) object), new StreamResult(writer));
                return writer.toString();
            } catch (Exception e) {
                return String.valueOf(object);
            }
        }
        return String.valueOf(object);
    }
}
