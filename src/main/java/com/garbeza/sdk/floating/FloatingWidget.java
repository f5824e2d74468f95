/*
 * Draws a small account button over the host activity's content view; tapping it opens
 * YXBMainActivity. The button is created once in the constructor and attached only when first
 * shown, so show, hide and destroy can be called in any order and repeated.
 */
package com.garbeza.sdk.floating;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.garbeza.sdk.R;
import com.garbeza.sdk.view.YXBMainActivity;

/**
 * 悬浮小助手：游戏界面上的小按钮，点击打开登录页以切换账号
 */
public class FloatingWidget {

    private final Activity activity;
    private final Button button;

    public FloatingWidget(Activity activity) {
        this.activity = activity;
        button = new Button(activity);
        button.setText(R.string.yxb_account);
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(R.drawable.yxb_float);
        button.setOnClickListener(v -> activity.startActivity(new Intent(activity, YXBMainActivity.class)));
    }

    public void show() {
        // Adding a view that already has a parent throws, so the button is attached only on the
        // first show or on the first show after destroy.
        if (button.getParent() == null) {
            FrameLayout content = activity.findViewById(android.R.id.content);
            content.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        }
        button.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // GONE keeps the view attached but takes it out of layout, so show can make it visible
        // again without adding it back.
        button.setVisibility(View.GONE);
    }

    public void destroy() {
        // After removal, a later show attaches the same button again, because its parent is then
        // null.
        ViewGroup parent = (ViewGroup) button.getParent();
        if (parent != null) {
            parent.removeView(button);
        }
    }
}
