// Stand-in for makeramen's SegmentedRadioGroup (with this app's own setDisabled and changeAlpha): a plain
// RadioGroup whose buttons can be disabled together and whose look can be faded.
package com.makeramen.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class SegmentedRadioGroup extends RadioGroup {
    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Disables (true) or enables (false) every button in the group. */
    public void setDisabled(boolean disabled) {
        setEnabled(!disabled);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(!disabled);
        }
    }

    /** Fades the group: alpha from 0 (invisible) to 255 (opaque). */
    public void changeAlpha(int alpha) {
        setAlpha(Math.max(0, Math.min(255, alpha)) / 255f);
    }
}
