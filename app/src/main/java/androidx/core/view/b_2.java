package androidx.core.view;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import nodeinfo.NodeInfoCompat;

/**
 * An accessibility delegate whose event, node-info and action steps are c, d and g; by default
 * each does what the platform does for the host.
 */
public class b_2 extends AccessibilityDelegateCompat {
    /** The platform's own delegate, which fills in the node info. */
    public final View.AccessibilityDelegate a = new View.AccessibilityDelegate();

    public void c(View host, AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(host, event);
    }

    public void d(NodeInfoCompat info, View host) {
        a.onInitializeAccessibilityNodeInfo(host, info.getNodeInfo());
    }

    public boolean g(View host, int action, Bundle args) {
        return super.performAccessibilityAction(host, action, args);
    }

    @Override
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        c(host, event);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        d(new NodeInfoCompat(info.unwrap()), host);
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        return g(host, action, args);
    }
}
