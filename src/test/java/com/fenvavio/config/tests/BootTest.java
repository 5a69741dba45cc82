package com.fenvavio.config.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

@RunWith(OsgiRunner.class)
public class BootTest {
	@Test
	public void pluginRunsInWorkbench() throws Exception {
		Bundle b = FrameworkUtil.getBundle(getClass());
		assertEquals("com.fenvavio.config", b.getSymbolicName());
		assertNotNull(TestWorkbench.window());
	}
}
