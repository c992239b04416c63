package com.dorratra.introscope.agent.transformer.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.UnsupportedDIOperationException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;

/**
 * A directive added in the running agent whose class redefinition the JVM refuses: the service's
 * callback logs the refusal.
 */
public class ADynamicInstrumentationServiceTest
{
	@Test
	public void aRefusedRedefinitionIsLogged() throws Exception
	{
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		ApplicationFeedback feedback = new ApplicationFeedback("test", new Module("test"), SeverityLevel.INFO,
			new PrintStream(log, true, "UTF-8"))
		{
		};
		// the transformer redefines nothing itself: the JVM's refusal comes straight to the callback
		IDynamicInstrumentationTransformer transformer = (IDynamicInstrumentationTransformer) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { IDynamicInstrumentationTransformer.class }, (proxy, method, args) -> {
				if (!method.getName().equals("redefineClass"))
					return null;
				((IClassRedefinitionCallback) args[1]).executeOnUnsupportedOperation(new UnsupportedDIOperationException(
					String.class.getName(), new UnsupportedOperationException("attempted to add a method")), String.class, null);
				return Boolean.FALSE;
			});
		ADynamicInstrumentationService service = new ADynamicInstrumentationService(null, transformer, feedback);

		assertEquals(101, service.addInstrumentation(ClassName.getClassName("java.lang.String"), MethodName.getMethodName("length"), "Strings",
			null, null, 0, 0, null, null).getStatus());
		String text = log.toString(StandardCharsets.UTF_8);
		assertTrue(text, text.contains("java.lang.String cannot be redefined: java.lang.UnsupportedOperationException: attempted to add a method"));
	}
}
