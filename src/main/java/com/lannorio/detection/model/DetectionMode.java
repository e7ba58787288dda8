/*
 * Lists the detection modes, each with a label that toString returns, a fixed numeric code, and a
 * mutable enabled flag. The codes 0 to 4 follow declaration order and serve as selector indexes in
 * HomePageActivity.
 */
package com.lannorio.detection.model;

import java.util.HashMap;
import java.util.Map;

public enum DetectionMode {
    NORMAL("Normal mode", 0),
    PARTY("Party mode", 1),
    GUARDIAN_ANGEL("Guardian angel", 2),
    CHILD_MODE("Child mode", 3),
    BREAK_THE_ICE("Break the ice", 4);

    private String label;
    private int code;
    /**
     * The flag lives on the enum constant itself, so there is one shared value per mode for the
     * whole process; it starts false.
     */
    private boolean enabled;

    DetectionMode(String label, int code) {
        this.label = label;
        this.code = code;
        this.enabled = false;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Matches the declaration position (0 for NORMAL up to 4 for BREAK_THE_ICE), which code that
     * indexes arrays by it relies on.
     */
    public int getCode() {
        return code;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private static Map<Integer, DetectionMode> modesByCode = new HashMap<>();
    static {
        for (DetectionMode mode : DetectionMode.values()) {
            modesByCode.put(mode.code, mode);
        }
    }
}
