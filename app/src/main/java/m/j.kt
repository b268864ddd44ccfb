package m

/** Menu presenter callback: a menu closed (b) or a sub menu opened (p). */
interface j {
    fun b(menu: l_2?, allMenusClosing: Boolean)
    fun p(menu: l_2?): Boolean
}
