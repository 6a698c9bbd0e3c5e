package com.zaldetra.appdev.server.xsd;

/**
 * Stand-in for the CMS's generated XML type of a component's key, from the maker's module of
 * XML types, which is not served: only the component name.
 */
public class ComponentKeyType {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
