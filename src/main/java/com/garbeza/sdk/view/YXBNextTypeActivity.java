/*
 * Shows one button per payment code in the game info's list, in list order. A click hands that
 * code to PayManager and closes the page.
 */
package com.garbeza.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.garbeza.sdk.R;
import com.garbeza.sdk.manager.PayManager;
import com.garbeza.sdk.manager.SdkManager;

/**
 * 支付方式选择页，18 为谷歌支付
 */
public class YXBNextTypeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yxb_list);
        LinearLayout list = findViewById(R.id.yxb_list);
        for (int code : SdkManager.getInstance().getGameInfo().getFuQianList()) {
            // Every other code gets the generic label with the number filled in; code 5, for
            // example, shows in that form.
            String name = code == 18 ? getString(R.string.yxb_pay_google) : getString(R.string.yxb_pay_type, code);
            YXBMainActivity.addEntry(list, name, v -> {
                PayManager.getInstance().payWithType(code);
                finish();
            });
        }
    }
}
