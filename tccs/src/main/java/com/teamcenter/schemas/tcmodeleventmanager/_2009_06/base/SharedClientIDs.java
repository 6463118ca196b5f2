/*
 * Holds a list of shared client identifier strings, bound by JAXB to a SharedClientIDs XML element
 * through direct field access. The getter creates the list lazily, so callers add to the returned
 * list in place rather than calling the setter.
 */
package com.teamcenter.schemas.tcmodeleventmanager._2009_06.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "SharedClientIDs")
public class SharedClientIDs implements Serializable {
    /** Identifiers of the shared clients. */
    @XmlElement(required = true)
    private List<String> sharedClients;

    public List<String> getSharedClients() {
        if (sharedClients == null) {
            sharedClients = new ArrayList<String>();
        }
        return this.sharedClients;
    }

    /**
     * Tells a never-set list apart from an empty one, so it must run before any getSharedClients
     * call, which creates the list.
     */
    public boolean isSetSharedClients() {
        return (this.sharedClients != null);
    }

    public void setSharedClients(List<String> sharedClients) {
        this.sharedClients = sharedClients;
    }
}
