/*
 * Shows one detection mode as a row with its name, an info icon and an on/off switch, and reports
 * user actions to a ModeChangeListener. bind must run first, because it inflates the layout into
 * rootView and stores the mode and listener that every other method reads. Icon taps report
 * onModeSelected, and switch taps report onModeToggled with the switch's new state.
 */
package com.lannorio.detection.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.lannorio.detection.R;
import com.lannorio.detection.callback.ModeChangeListener;
import com.lannorio.detection.model.DetectionMode;

public class ModeSelectorView extends LinearLayout {

    private View rootView;
    private ModeChangeListener listener;
    public DetectionMode mode;

    public ModeSelectorView(Context context) {
        super(context);
    }

    public boolean isSwitchOn() {
        // The switch is looked up on every call, so bind must already have inflated the layout.
        return ((Switch)rootView.findViewById(R.id.swMode)).isChecked();
    }

    public DetectionMode getMode() {
        return mode;
    }

    /**
     * The switch reacts only to click listeners, so setting it from code does not report a toggle.
     */
    public void setSwitchStatus(boolean checked) {
        ((Switch)rootView.findViewById(R.id.swMode)).setChecked(checked);
    }
    public void setSwitchClickable(boolean clickable) {
        rootView.findViewById(R.id.swMode).setClickable(clickable);
    }

    /**
     * Reports the same callback as tapping the info icon.
     */
    public void notifyModeSelected() {
        listener.onModeSelected(mode);
    }


    public void bind(Context context, DetectionMode mode, ModeChangeListener listener) {
        this.mode = mode;
        this.listener = listener;
        // Inflating with this as the root attaches the layout as this view's child.
        rootView = inflate(context, R.layout.mode_selector,this);


        ((TextView)rootView.findViewById(R.id.tvMode)).setText(mode.toString());

        final ImageView ivModeInfo = rootView.findViewById(R.id.ivModeInfo);
        ivModeInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ModeSelectorView.this.listener.onModeSelected(ModeSelectorView.this.mode);
            }
        });
        ivModeInfo.setColorFilter(getResources().getColor(R.color.dark_blue));

        final Switch swtMode = rootView.findViewById(R.id.swMode);
        // The initial state comes from the mode, so the caller passes the current enabled flag in
        // through the mode.
        swtMode.setChecked(mode.isEnabled());
        swtMode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ModeSelectorView.this.listener.onModeToggled(ModeSelectorView.this.mode, ((Switch)v).isChecked());
            }
        });
    }

}
