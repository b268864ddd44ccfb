/*
 * TypeConstant subclass that wraps a single PrimitiveKind in its immutable kind field.
 */
package codegen.types;

import primitives.PrimitiveKind;

public final class PrimitiveType extends TypeConstant {

    public final PrimitiveKind kind;

    public PrimitiveType(PrimitiveKind kind) {
        this.kind = kind;
    }
}
