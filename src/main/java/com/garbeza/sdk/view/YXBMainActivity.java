/*
 * Builds the SDK login page as a column of buttons: first a guest login, then one entry per
 * account AccountManager holds, in its order, so saved accounts start at index one. Each click
 * sends a login request that carries LoginManager's shared listener.
 */
package com.garbeza.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garbeza.sdk.R;
import com.garbeza.sdk.data.model.UserInfo;
import com.garbeza.sdk.manager.AccountManager;
import com.garbeza.sdk.manager.LoginManager;
import com.garbeza.sdk.request.AutoLoginRequest;
import com.garbeza.sdk.request.VisitorLoginRequest;

/**
 * SDK登录页：游客登录，或选择一个已保存的账号
 */
public class YXBMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yxb_list);
        LinearLayout list = findViewById(R.id.yxb_list);
        addEntry(list, getString(R.string.yxb_guest_login), v ->
                new VisitorLoginRequest(this, LoginManager.getInstance().getLoginListener(), true).send());
        for (UserInfo account : AccountManager.getInstance().getAccounts()) {
            addEntry(list, account.getLoginName(), v -> {
                // The chosen account is made current before the auto login request is built and
                // sent.
                AccountManager.getInstance().setCurrentUserId(account.getUserId());
                new AutoLoginRequest(this, LoginManager.getInstance().getLoginListener(), true).send();
            });
        }
    }

    /**
     * Also used by the payment type page. Buttons are appended in call order and use the list's
     * own context.
     */
    static void addEntry(LinearLayout list, CharSequence text, View.OnClickListener listener) {
        Button button = new Button(list.getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        list.addView(button);
    }
}
