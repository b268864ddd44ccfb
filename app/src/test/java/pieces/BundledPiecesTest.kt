/*
 * Checks library pieces that run without Android: comparators, an observable property delegate, a
 * fixed-size pool, and flag defaults with approximation bounds. Each test builds the piece and
 * asserts on return values alone.
 */
package pieces

import app.pool.SynchronizedPool
import app.util3.AscendingComparator
import app.util3.DescendingComparator
import codegen.types.Flags
import dorviza.ApproximationBounds
import observable.ObservableProperty
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.reflect.KProperty

/** The bundled library pieces that compile on their own. */
class BundledPiecesTest {

    @Suppress("UNCHECKED_CAST")
    @Test
    fun comparatorsSortBothWaysAndReverseIntoEachOther() {
        // The unchecked cast lets Int values sort with comparators typed for Comparable<Any?>.
        // Reversing DescendingComparator returns the AscendingComparator object itself.
        val values = mutableListOf(3, 1, 2) as MutableList<Comparable<Any?>>
        values.sortWith(AscendingComparator)
        assertEquals(listOf(1, 2, 3), values)
        values.sortWith(AscendingComparator.reversed())
        assertEquals(listOf(3, 2, 1), values)
        assertSame(AscendingComparator, DescendingComparator.reversed())
    }

    @Test
    fun observableDelegateReportsOldAndNewValue() {
        val seen = mutableListOf<String>()
        // afterChange gets the old and new value on each write, so two writes starting from "a"
        // log a>b, then b>c.
        val delegate = object : ObservableProperty<String>("a") {
            override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
                seen += "$oldValue>$newValue"
            }
        }
        var name: String by delegate
        name = "b"
        name = "c"
        assertEquals(listOf("a>b", "b>c"), seen)
        assertEquals("c", name)
    }

    @Test
    fun synchronizedPoolKeepsAtMostItsSize() {
        // A pool of size 1 keeps one released item and refuses the next. It then returns the kept
        // item once and null after that.
        val pool = SynchronizedPool(1)
        val item = Any()
        assertTrue(pool.release(item))
        assertFalse(pool.release(Any()))
        assertSame(item, pool.acquire())
        assertNull(pool.acquire())
    }

    @Test
    fun flagsMaskOverridesArgumentsAndDefaultSharesItsBase() {
        // DEFAULT's fallback and inherited are its base object, whose own fallback is null.
        // ApproximationBounds compares by value, and swapping its two fields breaks equality.
        val default = Flags.DEFAULT
        assertTrue(default.required && !default.fixed)
        assertSame(default.base, default.fallback)
        assertSame(default.base, default.inherited)
        assertNull(default.base.fallback)
        assertEquals(ApproximationBounds(null, "x"), ApproximationBounds(null, "x"))
        assertFalse(ApproximationBounds(null, "x") == ApproximationBounds("x", null))
    }
}
