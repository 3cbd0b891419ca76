// Stand-in for React Native's bridge.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactContext extends ContextWrapper {
    private Activity currentActivity;
    private Object jsModule;

    public ReactContext(Context base) {
        super(base);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setJSModule(Object jsModule) {
        this.jsModule = jsModule;
    }

    /**
     * Returns whatever setJSModule stored, cast to the type; React Native instead looks up a
     * registered JavaScript module.
     */
    public <T> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(jsModule);
    }
}
