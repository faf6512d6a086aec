package com.selvavel.cloudsensor.model;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import unnamed.Logger;

/**
 * Actual configuration parser
 */
public class ConfigurationParserImpl implements ConfigurationParser {
    /* name of property, which defines interval of sensor data updates  */
    public static final String UPDATE_INTERVAL_PROPERTY_NAME = "interval";

    public static final String TAG = ConfigurationParserImpl.class
            .getCanonicalName();

    /**
     * parses config string to {@link Properties} object
     *
     * @param configurationString configuration string
     * @return {@link Properties} configuration object
     * @throws IOException when something wrong during parsing occurred
     */
    private Properties loadProperties(String configurationString) throws IOException {
        final Properties properties = new Properties();
        final StringReader reader = new StringReader(configurationString);
        properties.load(reader);
        return properties;
    }

    /**
     * parses the configuration string to configuration object
     *
     * @param configurationString configuration string in properties format
     * @return parsed {@link Configuration} object from configuration string
     */
    @Override
    public Configuration parse(String configurationString) {
        Configuration configuration;

        // Null or empty input returns null without logging.
        if ((configurationString == null) || configurationString.isEmpty()) {
            return null;
        }

        try {
            // The key is read from properties text, e.g. "interval=30" gives an update interval of
            // 30. A missing key yields null, which Integer.valueOf rejects.
            String updateIntervalString = loadProperties(configurationString)
                    .getProperty(UPDATE_INTERVAL_PROPERTY_NAME);
            configuration = new Configuration();
            configuration.setUpdateInterval(Integer.valueOf(updateIntervalString));
            return configuration;
        } catch (IOException | NumberFormatException e) {
            Logger.debug(TAG, e.getMessage());
        }

        return null;
    }
}
