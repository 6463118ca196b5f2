package com.teamcenter.net.tcserverproxy.admin;

import java.util.HashMap;
import java.util.Map;

/**
 * One service of an environment read from the server: its properties (type, endpoint, version,
 * ...) by name.
 */
public class Service {

    private Map<String, String> properties = new HashMap<>();

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    /**
     * @return the property's value, or null when the service has none of that name
     */
    public String getProperty(String name) {
        return properties.get(name);
    }
}
