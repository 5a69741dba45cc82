/*
 * Maps each target setting key, as spelled in the XML, to an enum constant and back. JAXB reads
 * and writes the @XmlEnumValue strings, while value() and fromValue give the same mapping to plain
 * Java code. Each constant passes its constructor the same string its annotation holds. Both must
 * be changed together when a key is added or renamed, or JAXB and fromValue will disagree.
 */
package com.fenvavio.config.database.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Bound under the schema type name targetSettingsEnum, which the var attributes of Varparam and
 * Varparameters.Initvalue use, so an unknown key in those attributes cannot become a constant.
 */
@XmlType(name = "targetSettingsEnum")
@XmlEnum
public enum TargetSettingsEnum {

    @XmlEnumValue("internal.connect.script")
    INTERNAL_CONNECT_SCRIPT("internal.connect.script"),
    @XmlEnumValue("internal.reset.script")
    INTERNAL_RESET_SCRIPT("internal.reset.script"),
    @XmlEnumValue("internal.erase.script")
    INTERNAL_ERASE_SCRIPT("internal.erase.script"),
    @XmlEnumValue("internal.resethandling")
    INTERNAL_RESETHANDLING("internal.resethandling"),
    @XmlEnumValue("flash.driver.reset")
    FLASH_DRIVER_RESET("flash.driver.reset"),
    @XmlEnumValue("misc.options")
    MISC_OPTIONS("misc.options"),
    @XmlEnumValue("debug.level")
    DEBUG_LEVEL("debug.level"),
    @XmlEnumValue("attach")
    ATTACH("attach"),
    @XmlEnumValue("load")
    LOAD("load"),
    @XmlEnumValue("run")
    RUN("run"),
    @XmlEnumValue("mem.access")
    MEM_ACCESS("mem.access"),
    @XmlEnumValue("ondisconnect")
    ONDISCONNECT("ondisconnect"),
    @XmlEnumValue("internal.prelaunch.command")
    INTERNAL_PRELAUNCH_COMMAND("internal.prelaunch.command"),
    @XmlEnumValue("internal.wirespeed")
    INTERNAL_WIRESPEED("internal.wirespeed"),
    @XmlEnumValue("emu.speed")
    EMU_SPEED("emu.speed"),
    @XmlEnumValue("return.clock")
    RETURN_CLOCK("return.clock"),
    @XmlEnumValue("internal.debug.interface")
    INTERNAL_DEBUG_INTERFACE("internal.debug.interface"),
    @XmlEnumValue("internal.crt_debug_reserved")
    INTERNAL_CRT_DEBUG_RESERVED("internal.crt_debug_reserved"),
    @XmlEnumValue("reserve.watchpoint")
    RESERVE_WATCHPOINT("reserve.watchpoint"),
    @XmlEnumValue("internal.semihost")
    INTERNAL_SEMIHOST("internal.semihost"),
    @XmlEnumValue("vector.catch")
    VECTOR_CATCH("vector.catch"),
    @XmlEnumValue("internal.wiretype")
    INTERNAL_WIRETYPE("internal.wiretype"),
    @XmlEnumValue("internal.has_swo")
    INTERNAL_HAS_SWO("internal.has_swo"),
    @XmlEnumValue("xtal.hz")
    XTAL_HZ("xtal.hz"),
    @XmlEnumValue("internal.core.index")
    INTERNAL_CORE_INDEX("internal.core.index"),
    @XmlEnumValue("internal.multi.swd")
    INTERNAL_MULTI_SWD("internal.multi.swd"),
    @XmlEnumValue("internal.cache")
    INTERNAL_CACHE("internal.cache"),
    @XmlEnumValue("internal.attach.slave")
    INTERNAL_ATTACH_SLAVE("internal.attach.slave"),
    @XmlEnumValue("bootrom.stall")
    BOOTROM_STALL("bootrom.stall"),
    @XmlEnumValue("redlink.enable.rangestepping")
    REDLINK_ENABLE_RANGESTEPPING("redlink.enable.rangestepping"),
    @XmlEnumValue("redlink.enable.flashhashing")
    REDLINK_ENABLE_FLASHHASHING("redlink.enable.flashhashing"),
    @XmlEnumValue("redlink.disable.preconnect.script")
    REDLINK_DISABLE_PRECONNECT_SCRIPT("redlink.disable.preconnect.script"),
    @XmlEnumValue("gdbserver.start")
    GDBSERVER_START("gdbserver.start"),
    @XmlEnumValue("gdbserver.host")
    GDBSERVER_HOST("gdbserver.host"),
    @XmlEnumValue("gdbserver.port")
    GDBSERVER_PORT("gdbserver.port"),
    @XmlEnumValue("boot.config.enable")
    BOOT_CONFIG_ENABLE("boot.config.enable"),
    @XmlEnumValue("isp.control")
    ISP_CONTROL("isp.control"),
    @XmlEnumValue("boot.configuration.control")
    BOOT_CONFIGURATION_CONTROL("boot.configuration.control");
    /**
     * Keeps the exact XML spelling, dots and underscores included, such as "internal.has_swo",
     * which name() cannot give.
     */
    private final String value;

    TargetSettingsEnum(String v) {
        value = v;
    }

    /**
     * Gives the XML spelling back, e.g. GDBSERVER_PORT.value() is "gdbserver.port", and
     * fromValue("gdbserver.port") returns GDBSERVER_PORT again.
     */
    public String value() {
        return value;
    }

    /**
     * Scans the constants in declaration order and compares them case-sensitively with equals, so
     * fromValue("xtal.hz") returns XTAL_HZ but fromValue("XTAL.HZ") finds no match.
     */
    public static TargetSettingsEnum fromValue(String v) {
        for (TargetSettingsEnum c : TargetSettingsEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Reached for any input with no match, including null, since equals(null) is false; the
        // input string becomes the exception message.
        throw new IllegalArgumentException(v);
    }

}
