/*
 * XML enumeration of script kinds (init, run, server), each bound to its schema string.
 */
package com.fenvavio.config.database.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "scriptType")
@XmlEnum
public enum ScriptType {

    @XmlEnumValue("init")
    INIT("init"),
    @XmlEnumValue("run")
    RUN("run"),
    @XmlEnumValue("server")
    SERVER("server");
    private final String value;

    ScriptType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Case-sensitive exact lookup: "run" gives RUN, and any other spelling or null throws
     * IllegalArgumentException.
     */
    public static ScriptType fromValue(String v) {
        for (ScriptType c: ScriptType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
