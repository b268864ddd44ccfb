/*
 * Method-level counterpart of BlockEmitter: emits constants, typed instructions and frames at
 * locations, opens a BlockEmitter per block location, returns a MethodEmitter from branch, and has
 * finishMethod.
 */
package codegen.types;

import frames.FrameState;
import symbols.CodeLocation;
import symbols.CodeOperand;

public interface MethodEmitter {

    void emitConstant(CodeLocation constValueLocation, Object constValue);

    void emitTypedInsn(CodeLocation instructionLocation, CodeOperand args, CodeLocation typeOperandLocation);

    void finishMethod();

    BlockEmitter openBlock(CodeLocation blockLocation);

    MethodEmitter branch(CodeOperand targetRef, CodeLocation rhs);

    void emitFrame(CodeLocation frameLocation, FrameState frameState);

}
