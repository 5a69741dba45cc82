/*
 * XML enumeration of parameter types; each constant carries its exact schema string.
 */
package com.fenvavio.config.database.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "paramtype")
@XmlEnum
public enum Paramtype {
    @XmlEnumValue("boolean")
    BOOLEAN("boolean"),
    @XmlEnumValue("nullString")
    NULL_STRING("nullString"),
    @XmlEnumValue("string")
    STRING("string"),
    @XmlEnumValue("integer")
    INTEGER("integer");
    private final String value;

    Paramtype(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Case-sensitive exact match: "integer" gives INTEGER, while "Integer", null or an unknown
     * string throws IllegalArgumentException.
     */
    public static Paramtype fromValue(String v) {
        for (Paramtype c: Paramtype.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
