/*
 * A mock context as received: id, init date and the RandomData to replay. No constructor or setter
 * here assigns them, so they stay null unless filled at field level.
 */
package com.cyrivo.agent.repository.model;

import java.util.Date;

public class MockContext {

    private Long id;

    private Date initDate;

    private RandomData randomData;

    public Long getId() {
        return id;
    }

    public Date getInitDate() {
        return initDate;
    }

    public RandomData getRandomData() {
        return randomData;
    }

    @Override
    public String toString() {
        // Leaves out randomData.
        return "MockContext [id=" + id + ", initDate=" + initDate + "]";
    }
}
