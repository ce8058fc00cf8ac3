/*
 * Rebuilds a MockResultSet from recorded XML text: parses it with DOM, walks every row element and
 * its child elements in order, and adds one row of text values or nulls per row. Column names are
 * declared from the first row only, so later rows are matched to them by position.
 */
package com.cyrivo.agent.jdbc.virtualization.parser;

import com.yago.mockrunner.mock.jdbc.MockResultSet;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MockResultSetHelper {

    /**
     * Builds a result set from &lt;resultset&gt;&lt;row&gt;&lt;column&gt;value&lt;/column&gt;...&lt;/row&gt;&lt;/resultset&gt;,
     * the columns named after the elements of the first row; a column with xsi:nil='true' is an SQL null.
     */
    public static MockResultSet parseResultSetFromSybaseXmlString(String id, String xml) {
        MockResultSet resultSet = new MockResultSet(id);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // a recorded result set has no DOCTYPE: no entity of the text is resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // getElementsByTagName searches all descendants of the root in document order, not
            // only its direct children.
            NodeList rows = factory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement().getElementsByTagName("row");
            for (int i = 0; i < rows.getLength(); i++) {
                List<Object> values = new ArrayList<>();
                // Children include the whitespace text nodes between elements, which the
                // element-type test skips.
                for (Node column = rows.item(i).getFirstChild(); column != null; column = column.getNextSibling()) {
                    if (column.getNodeType() == Node.ELEMENT_NODE) {
                        if (i == 0) {
                            resultSet.addColumn(column.getNodeName());
                        }
                        // The factory is not namespace-aware, so the attribute is matched by its
                        // literal name "xsi:nil"; any other prefix or value keeps the text
                        // content.
                        values.add("true".equals(((Element) column).getAttribute("xsi:nil")) ? null : column.getTextContent());
                    }
                }
                // A row with no element children still adds an empty row; XML with no rows gives a
                // result set with no columns.
                resultSet.addRow(values);
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Every parse failure becomes an unchecked exception whose message holds the id and
            // the parser's message.
            throw new RuntimeException("Failed to read the result set " + id + " : " + e.getMessage());
        }
        return resultSet;
    }
}
