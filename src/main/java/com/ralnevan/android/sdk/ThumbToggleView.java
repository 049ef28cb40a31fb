/*
 * Shows one of four drawables, chosen from a type and a state, and keeps the state for getState.
 */
package com.ralnevan.android.sdk;

import android.content.Context;
import android.widget.ImageView;

/**
 * The thumb up (type 1) or thumb down (type 0) toggle of the details screen; state 1 is on.
 */
class ThumbToggleView extends ImageView {

    private int state;

    public ThumbToggleView(Context context, int type, int state) {
        super(context);
        // Makes the image respond to clicks as a button does.
        setClickable(true);
        setState(type, state);
    }

    public int getState() {
        return state;
    }

    public void setState(int type, int state) {
        this.state = state;
        // Any type other than 1 shows the thumb-down images, and any state other than 1 shows the
        // off image.
        if (type == 1) {
            setImageResource(state == 1 ? R.drawable.thumb_up_on : R.drawable.thumb_up_off);
        } else {
            setImageResource(state == 1 ? R.drawable.thumb_down_on : R.drawable.thumb_down_off);
        }
    }
}
