package com.facebook.react.bridge;

import kotlin.jvm.functions.Function0;

// Calls one of ReadableNativeArray's helpers, selected by the index in a.
public final /* synthetic */ class b_2 implements Function0 {
    public final /* synthetic */ int a;
    public final /* synthetic */ ReadableNativeArray b;

    /**
     * The index comes first here, unlike c_2, whose constructor takes the map first.
     */
    public /* synthetic */ b_2(int kind, ReadableNativeArray array) {
        this.a = kind;
        this.b = array;
    }

    @Override
    public final Object invoke() {
        int i = a;
        ReadableNativeArray readableNativeArray = b;
        // Only 0 selects d. Every other value, negatives included, falls through to e.
        switch (i) {
            case 0:
                return ReadableNativeArray.d(readableNativeArray);
            default:
                return ReadableNativeArray.e(readableNativeArray);
        }
    }
}
