package search

import android.view.View
import drawable.PopupBackground
import dropdown.SearchPopupHost

/** The dropdown of a search field, hanging from [anchorView]. */
class SearchDropdownHost(anchorView: View, popupBackground: PopupBackground?) : SearchPopupHost(anchorView, popupBackground)
