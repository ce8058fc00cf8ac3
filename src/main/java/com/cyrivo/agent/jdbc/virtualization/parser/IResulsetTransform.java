/*
 * Declares two conversions: a JDBC ResultSet to a string, and a string key to a mock result set.
 */
package com.cyrivo.agent.jdbc.virtualization.parser;

import com.yago.mockrunner.mock.jdbc.MockResultSet;

import java.sql.ResultSet;

public interface IResulsetTransform {
    public String resultSeToString(ResultSet rs);
    public MockResultSet stringToMockResultSet(String key);
}
