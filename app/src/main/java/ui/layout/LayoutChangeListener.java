/*
 * Layout-change listener whose integer kind chooses what to adjust on its target object. Kind 1
 * fits a popup background to the drawing area of a visible anchor view. Any kind other than 0 and
 * 1 positions and sizes an AutoCompleteTextView's dropdown so it lines up with the container's
 * anchor, allowing for padding, layout direction and optional extra space.
 */
package ui.layout;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.widget.AutoCompleteTextView;

import drawable.PopupBackground;
import dropdown.SearchPopupHost;
import search.SearchDropdownHost;
import textfield.AutoCompleteContainer;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {

    public final int kind;
    public final Object target;

    public LayoutChangeListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.kind) {
            case 0:
                throw null;
            case 1:
                // The target must be a SearchDropdownHost, or this cast throws ClassCastException;
                // its result is held as a SearchPopupHost.
                SearchPopupHost searchDropdownHost = (SearchDropdownHost) this.target;
                View anchorView = searchDropdownHost.anchorView;
                // 0 is View.VISIBLE, so hidden or gone anchors leave the background untouched.
                if (anchorView.getVisibility() == 0) {
                    PopupBackground popupBackground = searchDropdownHost.popupBackground;
                    if (popupBackground != null) {
                        // getDrawingRect gives the anchor's visible area in its own coordinates,
                        // including scroll offset, which becomes the background's bounds.
                        Rect rect = new Rect();
                        anchorView.getDrawingRect(rect);
                        popupBackground.setBounds(rect);
                        popupBackground.refresh(anchorView, null);
                        return;
                    }
                    return;
                }
                return;
            default:
                AutoCompleteContainer autoCompleteContainer = (AutoCompleteContainer) this.target;
                // A width of 0 or 1 means the anchor is not yet measured, so the dropdown is left
                // alone until a later layout pass.
                if (autoCompleteContainer.anchorView.getWidth() > 1) {
                    View dropdownAnchor = autoCompleteContainer.anchorView;
                    Resources resources = autoCompleteContainer.getContext().getResources();
                    int paddingLeft = autoCompleteContainer.contentView.getPaddingLeft();
                    Rect paddingRect = new Rect();
                    boolean isLayoutRtl = autoCompleteContainer.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                    // Extra horizontal space taken from two dimension resources when enabled
                    int dimensionPixelSize = autoCompleteContainer.extraPaddingEnabled ? resources.getDimensionPixelSize(2131099689) + resources.getDimensionPixelSize(2131099690) : 0;
                    AutoCompleteTextView autoCompleteTextView = autoCompleteContainer.autoCompleteTextView;
                    autoCompleteTextView.getDropDownBackground().getPadding(paddingRect);
                    // In RTL the offset only cancels the background's left padding; in LTR it also
                    // shifts by the content padding minus extra space. Example: content
                    // paddingLeft 16, background padding 8 left and 8 right, extra 0, anchor width
                    // 300 gives offset 16 - 8 = 8 and width 300 + 8 + 8 + 0 - 16 = 300.
                    autoCompleteTextView.setDropDownHorizontalOffset(isLayoutRtl ? -paddingRect.left : paddingLeft - (paddingRect.left + dimensionPixelSize));
                    autoCompleteTextView.setDropDownWidth(((dropdownAnchor.getWidth() + paddingRect.left) + paddingRect.right) + dimensionPixelSize - paddingLeft);
                    return;
                }
                return;
        }
    }
}
