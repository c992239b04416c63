package com.dorratra.diagnos.personality.java.classfile.bytecode;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.personality.java.classfile.DGMethodDescriptor;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGCode;
import com.dorratra.util.classfile.java.ClassFileFieldDescriptor;

import java.io.IOException;

/** Generates the begin tracing instructions that are required for the Aggregate Profiler,
 *  passing every method argument to the tracer.
 *  <p>
 *  In pseudo-code:
 *  <pre>
 *  tracer = tracerLoader(hashCode, className, methodName, descriptor, this, param);
 *  tracer.paramMethod(0, arg0);
 *  ...
 *  tracer.startTrace();
 *  </pre>
 */
public class AggregateMethodTracerAllParametersBeginByteCode extends DGByteCode {
	
	public  int 			fLocal_tracer;
	
	public AggregateMethodTracerAllParametersBeginByteCode
		(
		  DGCode				methodCode,
		  int					cpiTracerLoader,
		  boolean				isStatic,
		  int					cpiProbeHashCode,
		  int					cpiClassName,
		  int					cpiMethodName,
		  int					cpiParam,
		  int					cpiMethodDescriptor,
		  DGMethodDescriptor	methodDescriptor,
		  int					cpiByteParamMethod,
		  int					cpiCharParamMethod,
		  int					cpiIntegerParamMethod,
		  int					cpiShortParamMethod,
		  int					cpiBooleanParamMethod,
		  int					cpiDoubleParamMethod,
		  int					cpiFloatParamMethod,
		  int					cpiLongParamMethod,
		  int					cpiObjectParamMethod,
		  int					cpiStartTraceMethod,
		  int					localThisStorage
		)
		throws DGClassModificationException, IOException
	{
		// Reserves a new local slot for the tracer. The index is public so later generated code
		// can load the same tracer.
		fLocal_tracer = methodCode.addLocal();		
		// A localThisStorage of -1 means this is not a constructor. Any other value is the slot
		// that receives a copy of local 0.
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
	
		// Maps argument i to its local slot. The offset is 0 for static methods and 1 otherwise,
		// since slot 0 holds this, and it grows by one after each long or double. For example, for
		// (long, int) on an instance method, the int is in slot 3.
		int parameterOffset = 0;
		if ( isStatic )
			this.write ( 1 ); // aconst_null
		else if ( isConstructor )
		{
			// 'this' is not yet initialized in a constructor, so pass null
			parameterOffset = 1;
			this.write( 1 ); // aconst_null
		}
		else //isInstance (not static, not constructor)
		{
			parameterOffset = 1;
			this.write( 42 ); // aload_0
		}					
		//call the static tracer loader for getting the context-specific tracer
		this.write_ldc( cpiParam );
		this.write( 184 ); // invokestatic
		this.writeShort( cpiTracerLoader );
		this.write_astore( fLocal_tracer );
				
		int count = methodDescriptor.getArgumentCount();
		for ( int i = 0; i < count; i++ )
		{
			//tracer.paramMethod(i, arg);
			this.write_aload( fLocal_tracer );
			this.write_iconst( i );
			ClassFileFieldDescriptor param = methodDescriptor.getArgumentAt( i );
			
			if ( param.isAnyReference())
			{
				// references are passed as-is, without resolving their type
				this.write_aload( i + parameterOffset );
				// The count covers the argument slots including the receiver. Tracer, index and a
				// one-slot value give 3; a long or double value takes two slots and gives 4.
				this.write_invokeinterface( cpiObjectParamMethod, 3 );
			}
			else if ( param.isSInt8() ) {
				this.write_iload( i + parameterOffset );
				this.write_invokeinterface( cpiByteParamMethod, 3 );
			}
			else if ( param.isChar() ) {
				this.write_iload( i + parameterOffset );
				this.write_invokeinterface( cpiCharParamMethod, 3 );				
			}
			else if ( param.isSInt32() ) {
				this.write_iload( i + parameterOffset );
				this.write_invokeinterface( cpiIntegerParamMethod, 3 );				
			}
			else if ( param.isSInt16() ) {
				this.write_iload( i + parameterOffset );
				this.write_invokeinterface( cpiShortParamMethod, 3 );				
			}
			else if ( param.isBoolean() ) {
				this.write_iload( i + parameterOffset );
				this.write_invokeinterface( cpiBooleanParamMethod, 3 );				
			}
			else if ( param.isDouble() ) {
				this.write_dload( i + parameterOffset );
				this.write_invokeinterface( cpiDoubleParamMethod, 4 );
				// doubles occupy two local slots
				++parameterOffset;
			}			
			else if ( param.isFloat() ) {
				this.write_fload( i + parameterOffset );
				this.write_invokeinterface( cpiFloatParamMethod, 3 );				
			}
			else if ( param.isSInt64() ) {
				this.write_lload( i + parameterOffset );
				this.write_invokeinterface( cpiLongParamMethod, 4 );
				// longs occupy two local slots
				++parameterOffset;
			}				
		}
		//tracer.startTrace();
		this.write_aload( fLocal_tracer );
		// Only the tracer receiver is on the stack here, so the count is 1.
		this.write_invokeinterface( cpiStartTraceMethod, 1 );
	}

	public int getMaxStackSlotsUsed() {
		return 6;
	}
	
}
