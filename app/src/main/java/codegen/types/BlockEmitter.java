/*
 * Declares block-level emission calls for values, edges from an operand to a location, and frame
 * states; branchTo hands back a MethodEmitter.
 */
package codegen.types;

import frames.FrameState;
import symbols.CodeLocation;
import symbols.CodeOperand;

public interface BlockEmitter {

    void emitValue(Object value);

    void finishBlock();

    MethodEmitter branchTo(CodeOperand maskLocals);

    void emitEdge(CodeOperand condRef, CodeLocation resultRef);

    void emitFrameState(FrameState frameState);

}
