/*
 * Expression property tester that returns true only for the property EclipseVersion (in any case)
 * when CRTVersion.isVersion accepts the expected value.
 */
package com.fenvavio.config.database.command;

import com.fenvavio.utils.general.CRTVersion;

import org.eclipse.core.expressions.PropertyTester;

public class EclipseVersionPropertyTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		boolean passed = false;
		
		if (property.equalsIgnoreCase("EclipseVersion")) {
			// If the CRTVersion class cannot be loaded, the error is caught and the result stays
			// false instead of failing the expression.
			try {
				passed = CRTVersion.isVersion((String)expectedValue);
			} catch (NoClassDefFoundError e) {
			}
		}
		return passed;
	}

}
