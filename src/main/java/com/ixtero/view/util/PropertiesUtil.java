/*
 * Loads a properties file from the classpath and decodes it with the given charset; both streams
 * are closed afterwards. A missing resource gives a null stream, which makes the reader
 * constructor throw.
 */
package com.ixtero.view.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class PropertiesUtil {

    public static Properties readProperties(String filePath, String encoding) throws IOException {
        Properties prop = new Properties();
        try (InputStream in = PropertiesUtil.class.getResourceAsStream(filePath);
                InputStreamReader reader = new InputStreamReader(in, encoding)) {
            prop.load(reader);
        }
        return prop;
    }

}
