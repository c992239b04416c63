/*
 * Emits a call to a static noticeEvent entry point on the agent entry class. It passes an object,
 * taken from a local variable or null, followed by seven strings: the instrumented method's class,
 * name and type descriptor, the dotted name of the noticing class, the event type and two extra
 * info strings. Each string is added to the constant pool when needed and pushed with ldc, in the
 * same order as the entry point's parameters.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGCode;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.util.classfile.java.ClassName;

import java.io.IOException;

public class NoticeEventByteCode extends DGByteCode {

    public NoticeEventByteCode(
                DGCode code,
                String eventType,
                String extraEventInfo,
                String extraEventInfo2,
                ClassName agentEntryClass,
                ClassName eventNoticingClass
            )
        throws IOException, DGClassModificationException {
        // Delegating with -1 makes the first argument null, because no local holds the object.
        this( code, eventType, extraEventInfo, extraEventInfo2, agentEntryClass, eventNoticingClass, -1 );
    }

    public NoticeEventByteCode(
                DGCode code,
                String eventType,
                String extraEventInfo,
                String extraEventInfo2,
                ClassName agentEntryClass,
                ClassName eventNoticingClass,
                int localVarOfObject
            )
        throws IOException, DGClassModificationException {
        
        DGConstantPool constantPool = code.getConstantPool();

        // the entry point always takes an Object as its first argument
        if ( localVarOfObject != -1 ) {
            write_aload( localVarOfObject );
        }
        else {
            write( op_aconst_null );
        }
        // addStringIfNecessary returns the constant pool index of the string, and write_ldc pushes
        // the constant at that index.
        write_ldc( constantPool.addStringIfNecessary( code.getMethod().getDGClass().getClassName().getPackageAndNameString() ) );
        write_ldc( constantPool.addStringIfNecessary( code.getMethod().getName() ) );
        write_ldc( constantPool.addStringIfNecessary( code.getMethod().getTypeDescriptor() ) );
        // The noticing class name is turned from slash form into dots, so a/b/C becomes a.b.C.
        write_ldc( constantPool.addStringIfNecessary( eventNoticingClass.toString().replace('/', '.') ) );
        write_ldc( constantPool.addStringIfNecessary( eventType ) );
        write_ldc( constantPool.addStringIfNecessary( extraEventInfo ) );
        write_ldc( constantPool.addStringIfNecessary( extraEventInfo2 ) );
        // The target is resolved to a method-reference index on the agent entry class; its
        // descriptor takes one Object and seven Strings and returns void, matching the eight
        // values pushed above.
        write( op_invokestatic );
        writeShort(
            constantPool.addMethodReferenceIfNecessary(
                agentEntryClass.toString(),
                "ProbeBuilderEntryPoint_noticeEvent",
                "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"
            )
        );
    }

    public int getMaxStackSlotsUsed() {
        // Eight slots, because the object reference and the seven string references are all on the
        // stack at the call.
        return 8;
    }
}
