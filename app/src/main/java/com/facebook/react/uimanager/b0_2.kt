package com.facebook.react.uimanager

/** A holder handing on one value [b] (a toolbar's action bar, a report's custom keys). */
class b0_2(@JvmField val b: Any?)
