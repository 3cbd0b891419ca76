// Stand-in for React Native's bridge.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
