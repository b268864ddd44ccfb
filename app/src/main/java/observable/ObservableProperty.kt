/*
 * A property delegate that wraps each write with two hooks. beforeChange runs before the new value
 * is stored, and afterChange receives both the old and new values. Both hooks do nothing unless a
 * subclass overrides them.
 */
package observable

import kotlin.reflect.KProperty

abstract class ObservableProperty<T>(initialValue: T) {
    public var value: T = initialValue

    open fun beforeChange(property: KProperty<*>): Unit {
    }

    open fun afterChange(property: KProperty<*>, oldValue: T, newValue: T): Unit {
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    /**
     * oldValue is captured before the write. beforeChange returns Unit, so it cannot block the
     * change. Both hooks run even when the new value equals the old one.
     */
    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val oldValue = this.value
        beforeChange(property)
        this.value = value
        afterChange(property, oldValue, value)
    }

    override fun toString(): String = "ObservableProperty(value=$value)"
}
