// Stand-in for React Native's bridge.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableMap extends HashMap<String, Object> {
    public void putDouble(String key, double value) {
        put(key, value);
    }

    public double getDouble(String key) {
        // A missing key throws NullPointerException here, while React Native throws
        // NoSuchKeyException.
        return (Double) get(key);
    }
}
