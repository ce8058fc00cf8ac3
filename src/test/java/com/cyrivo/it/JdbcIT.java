/*
 * Runs the same two Hibernate queries twice in each test: first against a populated H2 database
 * reached over TCP, then with no database started. It requires the same rows both times. One test
 * gives Hibernate a JDBC URL, the other a Spring-built Tomcat pool, whose URL must read in-memory
 * H2 on replay. The platform's lines must show the statements recorded, then replayed, under the
 * test's context name.
 */
package com.cyrivo.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.sql.DataSource;

import org.h2.tools.Server;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.RepeatedTest;
import org.junit.jupiter.api.RepetitionInfo;
import org.springframework.boot.autoconfigure.jdbc.DataSourceBuilder;

/**
 * Hibernate's queries (enable.jdbc.mock=true): recorded on the first repetition, answered by the platform on the
 * second with the database gone and in-memory H2 in its place.
 */
class JdbcIT {

    // a text that JSON and XML must escape, and an SQL null
    private static final List<List<String>> NAMES = List.of(List.of("alice"), Arrays.asList("bob \"b\" <&> \\", null));

    @Entity(name = "Customer")
    public static class Customer {
        @Id
        Long id;

        String name;
    }

    /** The real database: a populated in-memory H2, reachable through its TCP server until the server stops. */
    private static AutoCloseable database(int port) throws Exception {
        // -ifNotExists lets the TCP server create the named in-memory database on the first
        // connection.
        Server server = Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists").start();
        try (Connection connection = DriverManager.getConnection(url(port), "sa", "")) {
            // Three rows: alice, a name with quotes, angle brackets, an ampersand and a backslash
            // (the Java \\ is one backslash in SQL), and a null name.
            connection.createStatement().execute("create table Customer (id bigint primary key, name varchar(50));"
                    + "insert into Customer values (1, 'alice'), (2, 'bob \"b\" <&> \\'), (3, null)");
        }
        // Closing the returned value stops the TCP server.
        return server::stop;
    }

    private static String url(int port) {
        // The port is part of the database name, keeping each test's data apart; DB_CLOSE_DELAY=-1
        // keeps the in-memory rows after the setup connection closes.
        return "jdbc:h2:tcp://localhost:" + port + "/mem:shop" + port + ";DB_CLOSE_DELAY=-1";
    }

    private static List<List<String>> queries(Configuration configuration) {
        // "update" keeps the table and rows made by database instead of recreating them.
        configuration.addAnnotatedClass(Customer.class).setProperty("hibernate.hbm2ddl.auto", "update");
        try (SessionFactory sessions = configuration.buildSessionFactory(); Session session = sessions.openSession()) {
            // The first query gives [alice]; the second, ordered by id, gives the quoted name and
            // then null, which together equal NAMES.
            return List.of(session.createQuery("select c.name from Customer c where c.id = 1", String.class).list(),
                    session.createQuery("select c.name from Customer c where c.id > 1 order by c.id", String.class).list());
        }
    }

    @RepeatedTest(2)
    void hibernate(RepetitionInfo repetition) throws Exception {
        assertEquals(NAMES, Target.recordThenReplay(repetition, "hibernate", JdbcIT::database, port -> queries(new Configuration()
                .setProperty("hibernate.connection.driver_class", "org.h2.Driver")
                .setProperty("hibernate.connection.url", url(port)).setProperty("hibernate.connection.username", "sa"))));
        seen(repetition, "hibernate");
    }

    @RepeatedTest(2)
    void springDataSource(RepetitionInfo repetition) throws Exception {
        assertEquals(NAMES, Target.recordThenReplay(repetition, "springDataSource", JdbcIT::database, port -> {
            DataSource dataSource = DataSourceBuilder.create().driverClassName("org.h2.Driver").url(url(port)).username("sa").build();
            org.apache.tomcat.jdbc.pool.DataSource pool = (org.apache.tomcat.jdbc.pool.DataSource) dataSource;
            // The first repetition keeps the test database's URL; on replay the pool must read
            // jdbc:h2:mem:test.
            assertEquals(repetition.getCurrentRepetition() == 1 ? url(port) : "jdbc:h2:mem:test", pool.getUrl());
            // the agent's look at the database gave its connection back
            assertEquals(0, pool.getActive());
            Configuration configuration = new Configuration();
            // Hibernate gets the very pool checked above as its data source.
            configuration.getProperties().put("hibernate.connection.datasource", dataSource);
            return queries(configuration);
        }));
        seen(repetition, "springDataSource");
    }

    private static void seen(RepetitionInfo repetition, String test) throws InterruptedException {
        // The line must carry the statements path, the JDBC protocol and the test's context name,
        // with "statement recorded" on repetition 1 and "statement replayed" on 2.
        Platform.main.waitFor("/jdbc/statements", "X-YAGO-PROTOCOL=JDBC", "X-YAGO-CONTEXT-NAME=" + JdbcIT.class.getName() + "." + test,
                repetition.getCurrentRepetition() == 1 ? "-> statement recorded" : "-> statement replayed");
    }
}
