// Stand-in for react-native-reanimated's keyboard WindowsInsetsManager (the library itself needs its
// native part, which this machine cannot load). It keeps only what the app's WindowSizeTask calls:
// the static b(manager, width, height) that records a window size on a manager.
package com.swmansion.reanimated.keyboard;

public class WindowsInsetsManager {
    public int width;
    public int height;

    public static void b(WindowsInsetsManager manager, int width, int height) {
        manager.width = width;
        manager.height = height;
    }
}
