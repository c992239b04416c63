package com.dorratra.diagnos.personality.java.classfile.bytecode;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGCode;

import java.io.IOException;

/** Generates the begin tracing instructions that are required for the Aggregate Profiler,
 *  storing the context-specific tracer in a new local.
 *  <p>
 *  In pseudo-code:
 *  <pre>
 *  tracer = tracerLoader(hashCode, className, methodName, descriptor, this, param);
 *  </pre>
 */
public class AggregateMethodTracerBeginByteCode extends DGByteCode {
	
	public  int 			fLocal_tracer;
		
	public AggregateMethodTracerBeginByteCode
		(
		  DGCode				methodCode,
		  int					cpiTracerLoader,
		  boolean				isStatic,
		  int					cpiProbeHashCode,
		  int					cpiClassName,
		  int					cpiMethodName,
		  int					cpiMethodDescriptor,
		  int					cpiParam,
		  int					localThisStorage
		)
		throws DGClassModificationException, IOException
	{
		// Reserves a new local for the tracer. The slot index is public so later generated code
		// can load the same tracer.
		fLocal_tracer = methodCode.addLocal();		
		// -1 marks a method that is not a constructor. Any other value is the slot that receives a
		// copy of local 0.
		boolean isConstructor = (localThisStorage != -1);
		
		if ( isConstructor )
		{
			this.write( 42 ); // aload_0
			this.write_astore( localThisStorage );
		}
		//load the arguments
		this.write_ldc( cpiProbeHashCode );
		this.write_ldc( cpiClassName );
		this.write_ldc( cpiMethodName );
		this.write_ldc( cpiMethodDescriptor );
	
		// The fifth loader argument is null for static methods and constructors, and this for
		// instance methods.
		if ( isStatic )
			this.write ( 1 ); // aconst_null
		else if ( isConstructor )
			// 'this' is not yet initialized in a constructor, so pass null
			this.write( 1 ); // aconst_null
		else //isInstance (not static, not constructor)
			this.write( 42 ); // aload_0

		//call the static tracer loader for getting the context-specific tracer
		this.write_ldc( cpiParam );
		this.write( 184 ); // invokestatic
		this.writeShort( cpiTracerLoader );
		this.write_astore( fLocal_tracer );		
	}

	/**
	 * Six values are on the stack at once: the five pushed above plus param, just before
	 * invokestatic consumes them.
	 */
	public int getMaxStackSlotsUsed() {
		return 6;
	}
	
}
