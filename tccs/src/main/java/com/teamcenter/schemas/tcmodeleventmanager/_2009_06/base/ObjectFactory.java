/*
 * Registry that JAXB scans to create new, empty SharedClientIDs objects for this package's XML
 * binding.
 */
package com.teamcenter.schemas.tcmodeleventmanager._2009_06.base;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public SharedClientIDs createSharedClientIDs() {
        return new SharedClientIDs();
    }
}
