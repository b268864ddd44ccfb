package listeners

import android.view.View
import com.facebook.react.uimanager.events.EventDispatcher

/** Listens to a drawer layout for its React Native [view] and hands the drawer events to [eventDispatcher]. */
class DrawerListenerHolder(val view: View, val eventDispatcher: EventDispatcher)
