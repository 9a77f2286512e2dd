/*
 * Rebuilds any throwable chain as plain Exception objects, one per level, whose messages carry the
 * original class name and message, plus key and arguments for JRException, keeping each level's
 * stack trace.
 */
package de.renleno.oracle4jasper.internal.util;

import java.util.Arrays;

import net.sf.jasperreports.engine.JRException;

import org.jboss.logging.Logger;

/**
 * Helderservices für erst mal ein primitives Exception Handling in Richtung OracleReports Plugin /
 * JasperReportsEngine.
 */
public class ExceptionPropagation
{
	private static final Logger log = Logger.getLogger (ExceptionPropagation.class);

	/**
	 * Aufbereiten von beliebigen Exceptions für Nutzung im OracleReports-Plugin / JasperReportsEngine
	 */
	public static Throwable getExceptionForPropagationToInvokingLevel (Throwable excParameter)
	{
		// Ends the recursion once the cause chain runs out.
		if (excParameter == null)
			return null;
		Exception simpleExc = new Exception (simplifyClassName (excParameter),
				getExceptionForPropagationToInvokingLevel (excParameter.getCause ()));
		// Copies the original frames so the replacement still shows where each exception was
		// thrown.
		simpleExc.setStackTrace (excParameter.getStackTrace ());
		return simpleExc;
	}

	public static String simplifyClassName (Throwable t)
	{
		// For example, an IOException with message "x" yields "\nCaused by: java.io.IOException:
		// x".
		String out = "\nCaused by: " + t.getClass ().getName () + ": " + t.getMessage ();
		if (t instanceof JRException)
		{
			JRException jrException = (JRException)t;
			out = out + "\n-JRException.getMessageKey()=" + jrException.getMessageKey ();
			// A null argument array prints as "null".
			out = out + "\n-JRException.getArgs()=" + Arrays.toString (jrException.getArgs ());
		}
		return out;
	}
}
