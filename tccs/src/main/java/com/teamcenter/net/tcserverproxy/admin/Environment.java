package com.teamcenter.net.tcserverproxy.admin;

import java.util.HashMap;
import java.util.Map;

/**
 * One environment read from the server: a name, a display index and services keyed by their type.
 */
public class Environment {
    //  Environment has the following properties:
    //  name       - name of the environment.
    //  index      - display index of the environment.
    //  services   - This is a collection of key value pairs. The key being
    //               the type of the service. The corresponding value is the
    //               service that was read from the server.

    // a map where each entry is a {type => Service} pair
    private Map<String, Service> serviceMap = new HashMap<>();

    // name of the environment
    private String name;

    // index of the environment
    private int index;


    /**
     * Adds a service to the Environment.
     *
     * @param type    type of service.
     * @param service service instance
     */
    public void setService(String type, Service service) {
        // A second service of the same type replaces the first.
        serviceMap.put(type, service);
    }


    /**
     * Retrieves a service from the Environment.
     *
     * @param type the type of service to retrieve.
     * @return Service the service associated with the given "type"
     */
    public Service getService(String type) {
        return serviceMap.get(type);
    }


    /**
     * Retrieves the name of this environment.
     *
     * @return String the name of this environment.
     */
    public String getName() {
        return this.name;
    }


    /**
     * Sets the name of this environment.
     *
     * @param val sets the name of this environment to val
     */
    public void setName(String val) {
        this.name = val;
    }


    /**
     * Retrieves the index of this environment.
     *
     * @return int the index of this environment.
     */
    public int getIndex() {
        return this.index;
    }


    /**
     * Sets the index of this environment.
     *
     * @param val sets the index of this environment to val
     */
    public void setIndex(String val) {
        // The index arrives as text. A null or non-numeric value throws NumberFormatException and
        // leaves the old index in place.
        this.index = Integer.parseInt(val);
    }
}
