package com.zaldetra.appdev.server.xsd;

/**
 * Stand-in for the CMS's generated XML type of a component's attributes, from the maker's module
 * of XML types, which is not served: only the component version.
 */
public class ComponentAttributesType {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
