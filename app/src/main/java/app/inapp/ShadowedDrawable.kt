package app.inapp

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable

/** A drawable that animates itself; a GifView stops it when it goes out of sight. */
abstract class ShadowedDrawable : Drawable(), Animatable
