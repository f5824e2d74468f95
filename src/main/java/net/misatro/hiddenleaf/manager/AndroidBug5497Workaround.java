/*
 * Registers a global layout listener on the activity's first content child and sets that view's
 * height to the visible frame height. The listener registration alone keeps the instance alive.
 */
package net.misatro.hiddenleaf.manager;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 全屏时软键盘会盖住输入框：让内容高度跟随可见区域
 */
public class AndroidBug5497Workaround {

    private final View content;
    private int usableHeightPrevious;

    /**
     * Call after setContentView, because the constructor takes the first child of the content
     * frame.
     */
    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout frame = activity.findViewById(android.R.id.content);
        content = frame.getChildAt(0);
        content.getViewTreeObserver().addOnGlobalLayoutListener(this::resize);
    }

    private void resize() {
        Rect r = new Rect();
        content.getWindowVisibleDisplayFrame(r);
        int usableHeight = r.bottom - r.top;
        // Skipping unchanged heights ends the loop in which requestLayout fires another global
        // layout.
        if (usableHeight > 0 && usableHeight != usableHeightPrevious) {
            content.getLayoutParams().height = usableHeight;
            content.requestLayout();
            usableHeightPrevious = usableHeight;
        }
    }
}
