package com.facebook.react.bridge;

import kotlin.jvm.functions.Function0;

// Calls one of ReadableNativeMap's helpers, selected by the index in a.
public final /* synthetic */ class c_2 implements Function0 {
    public final /* synthetic */ int a;
    public final /* synthetic */ ReadableNativeMap b;

    /**
     * The constructor takes the map first and the index second, the reverse of b_2.
     */
    public /* synthetic */ c_2(ReadableNativeMap readableNativeMap, int i) {
        this.a = i;
        this.b = readableNativeMap;
    }

    @Override
    public final Object invoke() {
        int i = a;
        ReadableNativeMap readableNativeMap = b;
        // 0 selects d and 1 selects e. Any other value, negatives included, falls to h.
        switch (i) {
            case 0:
                return ReadableNativeMap.d(readableNativeMap);
            case 1:
                return ReadableNativeMap.e(readableNativeMap);
            default:
                return ReadableNativeMap.h(readableNativeMap);
        }
    }
}
