package com.selvavel.cloudsensor.model;

/**
 * interface of Configuration parser
 */
public interface ConfigurationParser {

    /**
     * parses the configuration string to configuration object
     *
     * @param configurationString configuration string in properties format
     * @return parsed {@link Configuration} object from configuration string
     */
    Configuration parse(String configurationString);
}
