/*
 * Pairs two ConfigMemory entries found to overlap. overlaps scans the array for the first entry,
 * other than the same object as check, whose range overlaps check. It returns that entry as A and
 * check as B, or null when none overlaps; an equal but distinct copy of check is still tested.
 */
package com.fenvavio.config.database;

public class OverlappingConfigMemory {
    ConfigMemory first;

    public ConfigMemory getA() {
        return first;
    }

    public void setA(ConfigMemory first) {
        this.first = first;
    }

    public ConfigMemory getB() {
        return second;
    }

    public void setB(ConfigMemory second) {
        this.second = second;
    }

    ConfigMemory second;

    public OverlappingConfigMemory(ConfigMemory first, ConfigMemory second) {
        super();
        this.first = first;
        this.second = second;
    }

    public static OverlappingConfigMemory overlaps(ConfigMemory[] memory, ConfigMemory check) {

        for (ConfigMemory element : memory) {
            if (check != element && element.overlaps(check)) {
                return new OverlappingConfigMemory(element, check);
            }
        }

        return null;
    }

}
