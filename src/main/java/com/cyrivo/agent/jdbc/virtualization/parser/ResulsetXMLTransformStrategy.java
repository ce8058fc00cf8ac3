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
                    sb.append(
                            "<").append(rs.getMetaData().getColumnLabel(i + 1)).append(">").append(rs.getObject(rs.getMetaData().getColumnLabel(i + 1))).append("</").append(rs.getMetaData().getColumnLabel(i + 1))
                            .append(">");
                }
                sb.append("</row>");
            }
            sb.append("</resultset>");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    @Override
    public MockResultSet stringToMockResultSet(String result) {
        return MockResultSetHelper.parseResultSetFromSybaseXmlString("mock-yago", result);
    }
}
