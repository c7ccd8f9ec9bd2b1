/*
 * Builds a static map from device name to PKCS#11 configuration file path by reading
 * PKCS11Config.xml once, when the class loads. The path is resolved against the working directory.
 * Each p11Devices/device element supplies the text of its name and configFile children. Any read
 * or parse failure is printed and leaves the map empty or partly filled, so later lookups see only
 * what was read before the failure.
 */
package cn.seltezo.security.pkcs11.util;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class P11ConfigUtils {

    private static final File CONFIGFILE_FILE = new File("PKCS11Config.xml");

    private static Map<String, String> devices = new HashMap<String, String>();

    static {
        parser();
    }

    private static void parser() {
        try {
            SAXReader saxReader = new SAXReader();
            // do not resolve external entities or DTDs
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = saxReader.read(CONFIGFILE_FILE);
            @SuppressWarnings("unchecked")
            List<Node> list = document.selectNodes("//p11Devices/device");

            for (Node node : list) {
                // A device without exactly one name or configFile child gets a List here, so the
                // cast throws, ending the loop; devices already read stay registered.
                Node nameNode = (Node) node.selectObject("name");
                Node configFileNode = (Node) node.selectObject("configFile");
                // A repeated device name overwrites the earlier entry.
                devices.put(nameNode.getText(), configFileNode.getText());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Set<String> devices() {
        return devices.keySet();
    }

    public static File getDeviceConfigFile(String deviceName) {
        // An unknown name gives null here, and new File(null) then throws NullPointerException.
        String configFile = devices.get(deviceName);
        return new File(configFile);
    }
}
