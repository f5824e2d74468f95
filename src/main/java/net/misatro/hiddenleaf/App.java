/*
 * Initializes the toast library with the application once the process starts.
 */
package net.misatro.hiddenleaf;

import android.app.Application;

import com.hjq.toast.ToastUtils;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ToastUtils.init(this);
    }
}
