/*
 * Serves several unrelated callback roles from one class, each role method casting the shared
 * target to the type it needs without a type check: RecyclerHost position bookkeeping and
 * adapter-update dispatch, menu presenter and hover callbacks for an ActivityDelegate or
 * CascadingPopup, ViewEvent matching, pager scroll events, and a DescriptorBuilder. Callers must
 * construct it with a target of the type that the methods they call expect. The builder setters
 * ignore their arguments and return this, so build hands back the target unchanged as a
 * FunctionDescriptorImpl.
 */
package app.cymenia

import android.os.SystemClock
import android.view.Choreographer

import recycler.RecyclerHost as RecyclerView

import annotations.Annotations

import com.facebook.react.uimanager.UIManagerHelper

import delegates.ActivityDelegate
import delegates.PanelState

import declarations.DeclarationContainer as DeclarationOwner
import declarations.FunctionDescriptor as Descriptor
import descriptors.DescriptorBuilder
import declarations.CallableKind as MemberKind
import descriptors.Modality
import descriptors.Visibility

import events.EventMatchSpec
import events.ViewEvent

import impl.FunctionDescriptorImpl as DescriptorImpl

import menus.CascadingPopup
import android.view.MenuItem as MenuItemModel
import androidx.appcompat.view.menu.MenuBuilder as MenuModel
import androidx.appcompat.view.menu.MenuPresenter.Callback as MenuPresenterCallback
import menus.ShownMenuInfo

import names.CodeLocation as Name

import pager.PagerHostView

import pagerevents.PageScrollEvent

import androidx.appcompat.widget.MenuItemHoverListener
import popup.PopupMenuCallback

import recycler.ItemHolder
import recycler.ItemLayoutParams
import recycler.UpdateOp

import sdk.SdkContext

import tasks.DeferredTask

import types.KotlinTypeModel as TypeModel

import types.TypeSubstitution

class MixedCallback(var target: Any?) : EventMatchSpec, MenuPresenterCallback, MenuItemHoverListener, PopupMenuCallback, DescriptorBuilder {
    constructor() : this(null)

    /**
     * Picks the target from kind: 18 gives the application's named shared preferences opened with
     * mode 0 (private), 19 an empty HashSet, and any other value the calling thread's
     * Choreographer, which needs a thread with a Looper.
     */
    constructor(kind: Int) : this(
        when (kind) {
            18 -> SdkContext.getApplicationContext().getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences", 0)
            19 -> HashSet<Any>()
            else -> Choreographer.getInstance()
        }
    )
    /**
     * Shifts positions after an insertion: each non-ignored holder among the unfiltered children
     * at or past positionStart, and each cached holder at or past it, moves up by itemCount.
     * Inserting 2 items at 3 turns positions 3 and 4 into 5 and 6, while 2 stays. structureChanged
     * is set only when a child moved; layout is then requested and l0 set.
     */
    fun offsetPositionsForAdd(positionStart: Int, itemCount: Int) {
        val recyclerView = target as RecyclerView
        val childCount = recyclerView.e.getUnfilteredChildCount()
        for (i in 0 until childCount) {
            val viewHolder = RecyclerView.I(recyclerView.e.getUnfilteredChildAt(i)) ?: continue
            if (!viewHolder.shouldIgnore() && viewHolder.position >= positionStart) {
                viewHolder.offsetPosition(itemCount, false)
                recyclerView.i0.structureChanged = true
            }
        }
        val recycler = recyclerView.b
        val size = recycler.cachedViews.size
        for (i in 0 until size) {
            // This cache loop has no shouldIgnore check, so ignored cached holders shift too.
            val viewHolder2 = recycler.cachedViews[i] as ItemHolder?
            if (viewHolder2 != null && viewHolder2.position >= positionStart) {
                viewHolder2.offsetPosition(itemCount, false)
            }
        }
        recyclerView.requestLayout()
        recyclerView.l0 = true
    }

    /**
     * Renumbers holders for a single-item move within the range between the two ends: the moved
     * item jumps by toPosition - fromPosition and the others step by one toward the slot it left.
     * Moving 2 to 5 turns 2 into 5 and 3, 4, 5 into 2, 3, 4; moving 5 to 2 turns 5 into 2 and 2,
     * 3, 4 into 3, 4, 5.
     */
    fun offsetPositionsForMove(fromPosition: Int, toPosition: Int) {
        val recyclerView = target as RecyclerView
        val childCount = recyclerView.e.getUnfilteredChildCount()
        val adjustPositionsBy: Int
        val firstPosition: Int
        val lastPosition: Int
        if (fromPosition < toPosition) {
            adjustPositionsBy = -1
            firstPosition = fromPosition
            lastPosition = toPosition
        } else {
            adjustPositionsBy = 1
            firstPosition = toPosition
            lastPosition = fromPosition
        }
        for (i in 0 until childCount) {
            val holder = RecyclerView.I(recyclerView.e.getUnfilteredChildAt(i)) ?: continue
            val pos = holder.position
            if (pos >= firstPosition && pos <= lastPosition) {
                if (pos == fromPosition) {
                    holder.offsetPosition(toPosition - fromPosition, false)
                } else {
                    holder.offsetPosition(adjustPositionsBy, false)
                }
                recyclerView.i0.structureChanged = true
            }
        }
        // Same shift for the cached views
        val firstPosition2: Int
        val lastPosition2: Int
        val adjustPositionsBy2: Int
        val recycler = recyclerView.b
        if (fromPosition < toPosition) {
            firstPosition2 = fromPosition
            lastPosition2 = toPosition
            adjustPositionsBy2 = -1
        } else {
            adjustPositionsBy2 = 1
            firstPosition2 = toPosition
            lastPosition2 = fromPosition
        }
        // Cached holders shift without setting structureChanged, and shouldIgnore is not consulted
        // for them.
        val size = recycler.cachedViews.size
        for (i in 0 until size) {
            val holder = recycler.cachedViews[i] as ItemHolder? ?: continue
            val pos = holder.position
            if (pos >= firstPosition2 && pos <= lastPosition2) {
                if (pos == fromPosition) {
                    holder.offsetPosition(toPosition - fromPosition, false)
                } else {
                    holder.offsetPosition(adjustPositionsBy2, false)
                }
            }
        }
        recyclerView.requestLayout()
        recyclerView.l0 = true
    }

    /**
     * Returns the target given at construction; no setter call on this builder changes the result.
     */
    override fun build(): Descriptor = target as DescriptorImpl

    /**
     * A submenu closes through its root menu: the panel is found by the root menu's identity,
     * callOnPanelClosed gets the root menu, and the panel is closed with true. A top-level menu
     * just closes its panel, passing allMenusAreClosing through. When no panel holds the menu,
     * nothing happens.
     */
    override fun onCloseMenu(menu: MenuModel, allMenusAreClosing: Boolean) {
        val rootMenu = menu.getRootMenu()
        val isSubMenu = rootMenu !== menu
        val closedMenu = if (isSubMenu) rootMenu else menu
        val activityDelegate = target as ActivityDelegate
        val panels = activityDelegate.panels
        // A null panels array counts as length 0, so the scan ends at once; otherwise the first
        // non-null panel whose menu is the same object wins.
        val length = if (panels != null) panels.size else 0
        var panel: PanelState? = null
        var i2 = 0
        while (true) {
            if (i2 < length) {
                val candidate = panels!![i2]
                if (candidate != null && candidate.menu === closedMenu) {
                    panel = candidate
                    break
                }
                i2++
            } else {
                break
            }
        }

        if (panel != null) {
            if (isSubMenu) {
                activityDelegate.callOnPanelClosed(panel.featureId, panel, rootMenu)
                activityDelegate.closePanel(panel, true)
            } else {
                activityDelegate.closePanel(panel, allMenusAreClosing)
            }
        }
    }

    override fun setTypeParameters(parameters: List<*>): DescriptorBuilder = this

    /**
     * Drops all pending handler work first, since a null token removes every callback and message.
     * The menu's index in showingMenus is found by identity, and an unknown menu posts nothing.
     * nextInfo is the entry after it, or null if it is last: with [A, B] showing, hovering in A
     * passes B and hovering in B passes null. The task runs 200 ms later, posted with the menu as
     * token so that onItemHoverExit can cancel it.
     */
    override fun onItemHoverEnter(menu: MenuModel, item: MenuItemModel) {
        val target = this.target as CascadingPopup
        target.handler.removeCallbacksAndMessages(null)
        val list = target.showingMenus
        val size = list.size
        var index = 0
        while (true) {
            if (index >= size) {
                index = -1
                break
            }
            if (menu === (list[index] as ShownMenuInfo).menu) {
                break
            }
            index++
        }
        if (index == -1) return
        index++
        val nextInfo = if (index < list.size) (list[index] as ShownMenuInfo) else null
        val task = DeferredTask(this, nextInfo, item, menu, 12, false)
        val updateTime = SystemClock.uptimeMillis() + 200L
        target.handler.postAtTime(task, menu, updateTime)
    }

    override fun setValueParameters(parameters: List<*>): DescriptorBuilder = this

    override fun setModality(modality: Modality): DescriptorBuilder = this

    override fun setReturnType(type: TypeModel): DescriptorBuilder = this

    override fun setSubstitution(substitution: TypeSubstitution?): DescriptorBuilder = this

    override fun setSignatureChange(): DescriptorBuilder = this

    override fun setOwner(owner: DeclarationOwner): DescriptorBuilder = this

    override fun putUserData(): DescriptorBuilder = this

    override fun setPreserveSourceElement(): DescriptorBuilder = this

    override fun setDropOriginalInContainingParts(): DescriptorBuilder = this

    override fun setName(name: Name): DescriptorBuilder = this

    override fun setVisibility(visibility: Visibility): DescriptorBuilder = this

    /**
     * Tells the window callback about the open only for a root menu, and only when the delegate
     * has an action bar, the callback exists and the activity is not destroyed. The result is true
     * in every case.
     */
    override fun onOpenSubMenu(menu: MenuModel): Boolean {
        if (menu === menu.getRootMenu()) {
            val activityDelegate = this.target as ActivityDelegate
            if (activityDelegate.hasActionBar) {
                val callback = activityDelegate.window.callback
                if (callback != null && !activityDelegate.isDestroyed) {
                    // 108 is the feature id of the support action bar
                    callback.onMenuOpened(108, menu)
                }
            }
        }
        return true
    }

    /**
     * True only when both the view tag and the name from internal_getEventNameCompat equal the
     * given values.
     */
    override fun match(viewTag: Int, eventNameRhs: String): Boolean {
        val event = this.target as ViewEvent
        return event.viewTag == viewTag && event.internal_getEventNameCompat() == eventNameRhs
    }

    /**
     * Removes only the work posted with this menu as token, such as a DeferredTask still pending
     * from onItemHoverEnter.
     */
    override fun onItemHoverExit(menu: MenuModel, item: MenuItemModel) {
        val target = this.target as CascadingPopup
        target.handler.removeCallbacksAndMessages(menu)
    }

    override fun setHiddenToOvercomeSignatureClash(): DescriptorBuilder = this

    override fun setKind(kind: MemberKind): DescriptorBuilder = this

    override fun setAdditionalAnnotations(additionalAnnotations: Annotations): DescriptorBuilder = this

    override fun setHiddenForResolutionEverywhereBesideSupercalls(): DescriptorBuilder = this
    /**
     * The offset is clamped into 0..1 before both the edge state and the event use it: 1.3 becomes
     * 1.0 with state 2, -0.2 becomes 0.0 with state 1, and 0.5 stays with state 3. With no event
     * dispatcher on the view, nothing is sent.
     */
    fun dispatchPageScroll(offset: Float, fromUser: Boolean, animated: Boolean) {
        val clampedOffset = offset.coerceIn(0.0f, 1.0f)
        // 1 at the start, 2 at the end, 3 anywhere in between
        val edgeState = (if (clampedOffset == 0.0f) 1 else if (clampedOffset == 1.0f) 2 else 3).toShort()
        val view = target as PagerHostView
        val eventDispatcher = view.reactEventDispatcher ?: return
        eventDispatcher.dispatchEvent(PageScrollEvent(UIManagerHelper.getSurfaceId(view), view.id, clampedOffset, fromUser, animated, edgeState))
    }
    /**
     * Forwards the op to q by its cmd, passing positionStart and itemCount in both argument slots:
     * 1 adds, 2 removes, 4 updates and 8 moves. Any other cmd is ignored.
     */
    fun dispatchAdapterUpdate(item: UpdateOp) {
        val recyclerView = target as RecyclerView
        when (item.cmd) {
            1 -> {
                recyclerView.q.onItemsAdded(item.positionStart, item.itemCount)
            }
            2 -> {
                recyclerView.q.onItemsRemoved(item.positionStart, item.itemCount)
            }
            4 -> {
                recyclerView.q.onItemsUpdated(item.positionStart, item.itemCount)
            }
            8 -> {
                recyclerView.q.onItemsMoved(item.positionStart, item.itemCount)
            }
        }
    }

    /**
     * Returns the first non-removed child holder at index whose view is not in hiddenViews. A
     * match whose view is hidden is only remembered, so a visible match is preferred wherever it
     * appears in the child order.
     */
    fun findViewHolderByPosition(index: Int): ItemHolder? {
        val recyclerView = target as RecyclerView
        var hiddenHolder: ItemHolder? = null
        val childCount = recyclerView.e.getUnfilteredChildCount()
        for (i in 0 until childCount) {
            val holder = RecyclerView.I(recyclerView.e.getUnfilteredChildAt(i)) ?: continue
            if (!holder.isRemoved() && holder.position == index) {
                if (!recyclerView.e.hiddenViews.contains(holder.itemView)) return holder
                hiddenHolder = holder
            }
        }
        if (hiddenHolder != null && !recyclerView.e.hiddenViews.contains(hiddenHolder.itemView)) {
            return hiddenHolder
        }
        return null
    }

    /**
     * Handles items in [positionStart, positionStart + itemCount): non-ignored child holders get
     * flags 2 and 1024 and dirty insets, and cached holders get flag 2 and are recycled out of the
     * cache. Removing 3 items at 4 touches positions 4, 5 and 6; no position is renumbered here.
     * The method ends by setting m0 rather than l0.
     */
    fun offsetPositionsForRemove(positionStart: Int, itemCount: Int) {
        val recyclerView = target as RecyclerView
        val childCount = recyclerView.e.getUnfilteredChildCount()
        for (i in 0 until childCount) {
            val child = recyclerView.e.getUnfilteredChildAt(i)
            val holder = RecyclerView.I(child) ?: continue
            if (!holder.shouldIgnore()) {
                val pos = holder.position
                if (pos >= positionStart && pos < positionStart + itemCount) {
                    holder.addFlags(2)
                    holder.addFlags(1024)
                    (child.layoutParams as ItemLayoutParams).insetsDirty = true
                }
            }
        }
        val recycler = recyclerView.b
        // Walks the cache from the end, so that if recycleCachedViewAt removes entry i, the
        // entries still to visit keep their indices.
        for (i in recycler.cachedViews.size - 1 downTo 0) {
            val holder = recycler.cachedViews[i] as ItemHolder? ?: continue
            val pos = holder.position
            if (pos >= positionStart && pos < positionStart + itemCount) {
                holder.addFlags(2)
                recycler.recycleCachedViewAt(i)
            }
        }
        recyclerView.m0 = true
    }
}
