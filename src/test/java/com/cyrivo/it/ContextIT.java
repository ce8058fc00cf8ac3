/*
 * Checks that JUnit 5, JUnit 4 and TestNG test methods each open a context hashed from class name
 * and method name. The platform must see the mock lookup and the context start. It must then see
 * the end, OK for a pass and KO for a thrown failure.
 */
package com.cyrivo.it;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cyrivo.agent.core.ContextCurrentManager;
import com.cyrivo.agent.utils.Utils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * JUnit 5, JUnit 4 and TestNG test methods each open a context: mock lookup, start notification, end OK or KO.
 */
class ContextIT {

    static class JUnit4Test {
        @org.junit.Test
        public void passes() {
        }
    }

    static class TestNGTest {
        @org.testng.annotations.Test
        public void fails() {
            throw new IllegalStateException("a failed test");
        }
    }

    @Test
    void jupiterTestMethod() throws Exception {
        String hash = hash(ContextIT.class, "jupiterTestMethod");
        Platform.main.waitFor("GET /mocks/contexts/code/" + hash, "-> mock context 404");
        Platform.main.waitFor("POST /contexts/start", "X-YAGO-CONTEXT-HASH=" + hash);
    }

    @Test
    void junit4AndTestNgMethods() throws Exception {
        Thread thread = new Thread(() -> {
            // a thread of their own, out of this test's context
            ContextCurrentManager.getInstance().unSetContextBean();
            new JUnit4Test().passes();
            // The failure still reaches the caller, as assertThrows requires, and its context must
            // end KO.
            assertThrows(IllegalStateException.class, () -> new TestNGTest().fails());
        });
        thread.start();
        thread.join();
        Platform.main.waitFor("POST /contexts/end", "X-YAGO-CONTEXT-HASH=" + hash(JUnit4Test.class, "passes"), "X-YAGO-CONTEXT-STATE=OK");
        Platform.main.waitFor("POST /contexts/end", "X-YAGO-CONTEXT-HASH=" + hash(TestNGTest.class, "fails"), "X-YAGO-CONTEXT-STATE=KO");
    }

    /**
     * Runs after every test of the class, once the Jupiter method has returned and its context
     * could end.
     */
    @AfterAll
    static void ended() throws Exception {
        Platform.main.waitFor("POST /contexts/end", "X-YAGO-CONTEXT-HASH=" + hash(ContextIT.class, "jupiterTestMethod"), "X-YAGO-CONTEXT-STATE=OK");
    }

    static String hash(Class<?> test, String method) {
        // For example ContextIT and jupiterTestMethod give the SHA-256 of
        // "com.cyrivo.it.ContextIT.jupiterTestMethod".
        return Utils.stringToSha256(test.getName() + "." + method);
    }
}
