package primitives

/** The JVM primitive types, each with its one-letter type descriptor. */
enum class PrimitiveKind(val descriptor: Char) {
    BOOLEAN('Z'), CHAR('C'), BYTE('B'), SHORT('S'), INT('I'), FLOAT('F'), LONG('J'), DOUBLE('D')
}
