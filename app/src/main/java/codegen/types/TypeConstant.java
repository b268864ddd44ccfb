/*
 * Abstract base for type constants that keeps one shared PrimitiveType per primitive kind and
 * renders every instance's text through TypeStrings.describe.
 */
package codegen.types;

import primitives.PrimitiveKind;

public abstract class TypeConstant {

    /**
     * Shared instances, one per kind; callers can reuse these instead of building new
     * PrimitiveType objects for the same kind.
     */
    public static final PrimitiveType BOOLEAN_TYPE = new PrimitiveType(PrimitiveKind.BOOLEAN);
    public static final PrimitiveType CHAR_TYPE = new PrimitiveType(PrimitiveKind.CHAR);
    public static final PrimitiveType BYTE_TYPE = new PrimitiveType(PrimitiveKind.BYTE);
    public static final PrimitiveType SHORT_TYPE = new PrimitiveType(PrimitiveKind.SHORT);
    public static final PrimitiveType INT_TYPE = new PrimitiveType(PrimitiveKind.INT);
    public static final PrimitiveType FLOAT_TYPE = new PrimitiveType(PrimitiveKind.FLOAT);
    public static final PrimitiveType LONG_TYPE = new PrimitiveType(PrimitiveKind.LONG);
    public static final PrimitiveType DOUBLE_TYPE = new PrimitiveType(PrimitiveKind.DOUBLE);

    /**
     * Final, so no subclass can change its text form; all of them go through TypeStrings.describe.
     */
    @Override
    public final String toString() {
        return TypeStrings.describe(this);
    }

}
