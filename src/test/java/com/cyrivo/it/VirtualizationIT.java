/*
 * Reads the clock, UUIDs and random numbers, which normally differ from run to run, and expects
 * the second repetition to see exactly the values of the first. replayed keeps the first
 * repetition's list in firstRun under the test's name and compares the second repetition's list to
 * it. Both repetitions must therefore run in the same JVM, the first one before the second. The
 * time test also pins the clock: each read is one second after the previous one, counted from the
 * first Date.
 */
package com.cyrivo.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.RepeatedTest;
import org.junit.jupiter.api.RepetitionInfo;

/**
 * Time, UUIDs and random numbers: recorded on the first repetition, the same on the second, a mock of the first.
 */
class VirtualizationIT {

    private static final Map<String, List<?>> firstRun = new ConcurrentHashMap<>();

    @RepeatedTest(2)
    void time(RepetitionInfo repetition) {
        Date start = new Date();
        // The reads happen in this order, so the fourth one, System.nanoTime(), is expected at
        // start plus 3000 ms, multiplied by 1,000,000 to get nanoseconds.
        List<Object> times = List.of(start, Instant.now(), LocalDateTime.now(), System.nanoTime(), new GregorianCalendar().getTime(), Calendar.getInstance().getTime());
        // each call moves the date on by one second
        assertEquals(List.of(start, start.toInstant().plusSeconds(1), LocalDateTime.ofInstant(start.toInstant().plusSeconds(2), ZoneId.systemDefault()),
                (start.getTime() + 3000) * 1000000L, new Date(start.getTime() + 4000), new Date(start.getTime() + 5000)), times);
        replayed(repetition, "time", times);
        if (repetition.getCurrentRepetition() == 2) {
            // Six reads came before this one, so this seventh read is expected at start plus 6000
            // ms; the check runs only on the replay.
            assertEquals(start.getTime() + 6000, System.currentTimeMillis());
        }
    }

    @RepeatedTest(2)
    void uuids(RepetitionInfo repetition) {
        replayed(repetition, "uuids", List.of(UUID.randomUUID(), UUID.randomUUID()));
    }

    @RepeatedTest(2)
    void randomNumbers(RepetitionInfo repetition) {
        Random random = new Random();
        replayed(repetition, "randomNumbers", List.of(random.nextInt(), random.nextInt(1000), random.nextLong(), random.nextFloat(), random.nextDouble(), random.nextBoolean()));
    }

    private static void replayed(RepetitionInfo repetition, String test, List<?> values) {
        System.out.println(test + " " + repetition.getCurrentRepetition() + ": " + values);
        if (repetition.getCurrentRepetition() == 1) {
            firstRun.put(test, values);
        } else {
            // If the first repetition stored nothing under this name, get gives null and the
            // comparison fails.
            assertEquals(firstRun.get(test), values);
        }
    }
}
