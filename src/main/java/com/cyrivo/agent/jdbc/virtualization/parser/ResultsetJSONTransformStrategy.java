/*
 * Writes each row of a JDBC result set as a JSON-like object inside a "row" array, and reads that
 * text back into a mock result set. Numeric-looking values are written bare and the rest as quoted
 * JSON strings. On the way back every value is read as a string, and the column names come from
 * the first row's keys.
 */
package com.cyrivo.agent.jdbc.virtualization.parser;

import com.yago.google.gson.JsonArray;
import com.yago.google.gson.JsonElement;
import com.yago.google.gson.JsonObject;
import com.yago.google.gson.JsonParser;
import com.yago.google.gson.JsonPrimitive;
import com.yago.mockrunner.mock.jdbc.MockResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResultsetJSONTransformStrategy implements IResulsetTransform {

    @Override
    public String resultSeToString(ResultSet rs) {
        StringBuilder jsb = new StringBuilder();
        try {
            int columnsNumber = rs.getMetaData().getColumnCount();
            jsb.append("{row: [");
            boolean isFirst = true;

            while (rs.next()) {
                // A comma goes before every row but the first, so there is no trailing comma.
                if (!isFirst) jsb.append(",");
                isFirst = false;
                jsb.append(
                "{");
                for (int i = 0; i < columnsNumber; i++) {
                    jsb.append(
                            "\"").append(rs.getMetaData().getColumnLabel(i + 1)).append("\":");
                    Object value = rs.getObject(rs.getMetaData().getColumnLabel(i + 1));
                    // A value whose text parses as a double is written bare: 42 gives 42, while
                    // "abc" goes through JsonPrimitive and gives "\"abc\"" with JSON escaping.
                    if (value != null && isNumeric(value.toString())) {
                        jsb.append(rs.getObject(rs.getMetaData().getColumnLabel(i + 1)));
                    } else {
                        jsb.append(value == null ? "null" : new JsonPrimitive(value.toString()).toString());
                    }
                    // A comma goes after every column but the last.
                    if (i + 1 != columnsNumber) jsb.append(",");
                }
                jsb.append("}");
            }
            jsb.append(" ]}");
        } catch (SQLException e) {
            e.printStackTrace();
            // a part of the rows is no recorded result
            throw new RuntimeException("Failed to read the result set : " + e.getMessage());
        }

        return jsb.toString();
    }

    @Override
    public MockResultSet stringToMockResultSet(String result) {
        MockResultSet resultSet = new MockResultSet("mock-yago");
        JsonObject jsonObject =
                new JsonParser().parse(result).getAsJsonObject();
        // The key "row" matches the one written by resultSeToString.
        JsonArray row = jsonObject.get("row").getAsJsonArray();
        boolean isFirst = true;
        for (JsonElement e : row) {
            Set<Map.Entry<String, JsonElement>> entries = e.getAsJsonObject().entrySet();
            List<Object> val = new ArrayList<>();

            for (Map.Entry<String, JsonElement> entry : entries) {
                // Columns are added only from the first row's keys, in order. Later rows give only
                // values, matched to the columns by position, so every row needs the same keys in
                // the same order.
                if (isFirst) resultSet.addColumn(entry.getKey());
                if (entry.getValue().isJsonNull()) val.add(null);
                else val.add(entry.getValue().getAsString());
            }
            isFirst = false;
            resultSet.addRow(val);
        }
        return resultSet;
    }

    /**
     * Returns true for any text Double.parseDouble accepts, so "3.5" and "-2" pass, and false for
     * null or text such as "abc".
     */
    public boolean isNumeric(String strNum) {
        if (strNum == null) {
            return false;
        }
        try {
            Double.parseDouble(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }
}
