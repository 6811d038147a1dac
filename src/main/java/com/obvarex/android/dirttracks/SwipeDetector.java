/*
 * Tells whether a fling counts as a right-to-left swipe: X must drop by more than 120 pixels from
 * start to end, and the velocity's magnitude must exceed 200.
 */
package com.obvarex.android.dirttracks;

import android.view.MotionEvent;

public class SwipeDetector {
    
    private int minDistance = 120;
    private int minVelocity = 200;
    
    public boolean isHorizontalSwipe(MotionEvent start, MotionEvent end, float velocityX) {
        return isSwipeValid(start.getX(), end.getX(), velocityX);
    }

    private boolean isDistanceEnough(float startPos, float endPos) {

        // Only start minus end is tested, so 300→150 passes while 150→300 fails.
        return (startPos - endPos) > minDistance;

    }

    private boolean isVelocityEnough(float velocity) {

        return Math.abs(velocity) > minVelocity;
    }

    private boolean isSwipeValid(float startPos, float endPos, float velocity) {

        return isDistanceEnough(startPos, endPos) && isVelocityEnough(velocity);


    }

}
