/*
 * Holds one list per kind of value, UUIDs as strings and boxed numbers and booleans for the rest.
 * Getters only: each returns the list it holds, not a copy, and a list no code has assigned is
 * null.
 */
package com.cyrivo.agent.repository.model;

import java.util.List;

/**
 * The random values recorded in a context: UUIDs and java.util.Random draws, in their order
 */
public class RandomData {

    private List<String> randomUUIDs;

    private List<Integer> randomIntegers;

    private List<Long> randomLongs;

    private List<Float> randomFloats;

    private List<Double> randomDoubles;

    private List<Boolean> randomBooleans;

    public List<String> getRandomUUIDs() {
        return randomUUIDs;
    }

    public List<Integer> getRandomIntegers() {
        return randomIntegers;
    }

    public List<Long> getRandomLongs() {
        return randomLongs;
    }

    public List<Float> getRandomFloats() {
        return randomFloats;
    }

    public List<Double> getRandomDoubles() {
        return randomDoubles;
    }

    public List<Boolean> getRandomBooleans() {
        return randomBooleans;
    }
}
