package com.zaldetra.appdev.server.xsd;

/**
 * Stand-in for the CMS's generated XML type of a component (here a CTM), from the maker's
 * module of XML types, which is not served: only its key and its attributes.
 */
public class ComponentType {

    private ComponentKeyType componentKey;
    private ComponentAttributesType attributes;

    public ComponentKeyType getComponentKey() {
        return componentKey;
    }

    public void setComponentKey(ComponentKeyType componentKey) {
        this.componentKey = componentKey;
    }

    public ComponentAttributesType getAttributes() {
        return attributes;
    }

    public void setAttributes(ComponentAttributesType attributes) {
        this.attributes = attributes;
    }
}
