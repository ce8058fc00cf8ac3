/*
 * Turns a JDBC result set into an XML string with one row element per row, holding one element per
 * column, and turns such a string back into a mock result set through MockResultSetHelper.
 */
package com.cyrivo.agent.jdbc.virtualization.parser;

import com.yago.mockrunner.mock.jdbc.MockResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ResulsetXMLTransformStrategy  implements  IResulsetTransform {

    @Override
    public String resultSeToString(ResultSet rs) {
        StringBuilder sb = new StringBuilder();
        try {
            int columnsNumber = rs.getMetaData().getColumnCount();
            sb.append("<resultset xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>");

            while (rs.next()) {
                sb.append("<row>");
                for (int i = 0; i < columnsNumber; i++) {
                    // A null value becomes an empty element with xsi:nil='true'. Other values have
                    // & escaped first, so the later &lt; and &gt; are not escaped again: "a<b&c"
                    // becomes "a&lt;b&amp;c". Column labels are used as element names as they
                    // stand.
                    Object value = rs.getObject(rs.getMetaData().getColumnLabel(i + 1));
                    sb.append(
                            "<").append(rs.getMetaData().getColumnLabel(i + 1)).append(value == null ? " xsi:nil='true'>" : ">")
                            .append(value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</").append(rs.getMetaData().getColumnLabel(i + 1))
                            .append(">");
                }
                sb.append("</row>");
            }
            sb.append("</resultset>");
        } catch (SQLException e) {
            e.printStackTrace();
            // a part of the rows is no recorded result
            throw new RuntimeException("Failed to read the result set : " + e.getMessage());
        }
        return sb.toString();
    }

    @Override
    public MockResultSet stringToMockResultSet(String result) {
        return MockResultSetHelper.parseResultSetFromSybaseXmlString("mock-yago", result);
    }
}
