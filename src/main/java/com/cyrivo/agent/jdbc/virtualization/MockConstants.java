/*
 * Holds a fixed XML result set of two rows with four columns each, which can serve as canned JDBC
 * query data.
 */
package com.cyrivo.agent.jdbc.virtualization;

public class MockConstants {

	/**
	 * Each row element holds one child element per column, named by its column label, with the
	 * value as text.
	 */
	public static final String TEST_RESULT_SET_XML = "<resultset xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\n" +
			"    <row><id1_0_>1</id1_0_><first_na3_0_>MOCK-1</first_na3_0_><last_nam4_0_>mock-1</last_nam4_0_><email2_0_>mock-1@javaguides.com</email2_0_></row>\n" +
			"    <row><id1_0_>2</id1_0_><first_na3_0_>MOCK-2</first_na3_0_><last_nam4_0_>mock-2</last_nam4_0_><email2_0_>mock-2@javaguides.com</email2_0_></row>\n" +
			"</resultset>";
	
	
	
}
