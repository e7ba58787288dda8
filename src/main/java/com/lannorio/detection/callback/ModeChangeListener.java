package com.lannorio.detection.callback;

import com.lannorio.detection.model.DetectionMode;

/**
 * Listener to track changes in DetectionMode
 */
public interface ModeChangeListener {
    /**
     * Toggling carries the new enabled state; selection carries only the mode.
     */
    void onModeToggled(DetectionMode mode, boolean enabled);
    void onModeSelected(DetectionMode mode);
}
