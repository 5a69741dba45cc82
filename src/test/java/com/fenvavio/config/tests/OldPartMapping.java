package com.fenvavio.config.tests;

import com.fenvavio.config.database.AbstractChipMapping;

/** Contributed through fragment.xml: maps an old part name to the shipped one. */
public class OldPartMapping extends AbstractChipMapping {
	@Override
	public ChipMapping[] getChipMapping() {
		// PartDatabaseTest checks this pair in both directions.
		return new ChipMapping[] { new ChipMapping("LPC1768-OLD", "LPC1768") };
	}
}
