// Stand-in for the campaigns SDK's user property value: wraps the value a property was set to.
package com.helpshift.campaigns.models;

public class PropertyValue {
    public final Object value;

    public PropertyValue(Object value) { this.value = value; }

    @Override public String toString() { return String.valueOf(value); }
}
