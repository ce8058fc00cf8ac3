/*
 * Holds one context's state for HeadersProcessor to turn into headers: a name with a hash from
 * Utils.stringToSha256, a type, a base date that getCurrentDate advances one second per read, and
 * a call index. It also keeps async and mock flags, two string stacks, and per-type lists of
 * recorded random values with their own counters. ContextCurrentManager keeps one instance per
 * thread. Each random list has a getter, a setter and a ForHeader method that joins entries with
 * commas, or returns null when the list is empty.
 */
package com.cyrivo.agent.core;

import com.cyrivo.agent.context.ContextType;
import com.cyrivo.agent.utils.Utils;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ContextCurrentBean {

    private String contextName;

    private ContextType contextType;

    /**
     * Base instant. It stays null with the two-argument constructor until setDate is called, and
     * it seeds currentDate on the first getCurrentDate call.
     */
    private Instant date;

    /**
     * Null until the first getCurrentDate call. From then on it holds the last instant handed out,
     * which getDateForHeader reads.
     */
    private Instant currentDate;

    /**
     * Starts at 0, and getIndex increments it before returning, so a fresh bean yields "1" first.
     */
    private int zIndex;

    private boolean isAsynchrone;

    private boolean isMock;

    /**
     * Both stacks are the live deques handed out by their getters, so changes made by any holder
     * are seen by all.
     */
    private ArrayDeque<String> stackIn = new ArrayDeque<>();
    private ArrayDeque<String> stackOut = new ArrayDeque<>();

    private String contextHash;


    /**
     * Recorded random values. They are replaced wholesale by the setters, and their sizes are not
     * tied to the counters below.
     */
    private List<String> randomUUIDs = new ArrayList<>();
    private List<Integer> randomIntegers = new ArrayList<>();
    private List<Long> randomLongs = new ArrayList<>();
    private List<Float> randomFloats = new ArrayList<>();
    private List<Double> randomDoubles = new ArrayList<>();
    private List<Boolean> randomBooleans = new ArrayList<>();

    /**
     * Counters advanced only by the increment methods, independently of how many values the
     * matching list holds.
     */
    private AtomicInteger randomUUIDCounter = new AtomicInteger();
    private AtomicInteger randomIntegerCounter = new AtomicInteger();
    private AtomicInteger randomLongCounter = new AtomicInteger();
    private AtomicInteger randomFloatCounter = new AtomicInteger();
    private AtomicInteger randomDoubleCounter = new AtomicInteger();
    private AtomicInteger randomBooleanCounter = new AtomicInteger();


    /**
     * Computes the hash from the name. Date, index and flags keep their defaults, and the stacks
     * and lists start empty.
     */
    public ContextCurrentBean(String contextName, ContextType contextType) {
        this.contextName = contextName;
        this.contextHash = Utils.stringToSha256(contextName);
        this.contextType = contextType;
    }

    /**
     * Takes the hash as given instead of computing it, and keeps the passed deques themselves. The
     * random lists and counters still start empty and at zero.
     */
    public ContextCurrentBean(String contextName, ContextType contextType, Instant date,Instant currentDate, int zIndex, boolean isAsynchrone, boolean isMock, ArrayDeque<String> stackIn, ArrayDeque<String> stackOut, String contextHash) {
        this.contextName = contextName;
        this.contextType = contextType;
        this.date = date;
        this.currentDate = currentDate;
        this.zIndex = zIndex;
        this.isAsynchrone = isAsynchrone;
        this.isMock = isMock;
        this.stackIn = stackIn;
        this.stackOut = stackOut;
        this.contextHash = contextHash;
    }

    public String getContextName() {
        return contextName;
    }

    /**
     * Not a plain getter: each call advances the index, so zIndex 2 returns "3" and leaves 3
     * stored.
     */
    public String getIndex() {
        zIndex = zIndex + 1;
        return String.valueOf(zIndex);
    }

    public ContextType getContextType() {
        return contextType;
    }

    public Instant getDate() {
        return date;
    }

    public void setDate(Instant date) {
        this.date = date;
    }

    /**
     * Returns the same deque instance on each call, so callers mutate the bean's stack directly.
     */
    public synchronized ArrayDeque<String> getStackIn() {
        return stackIn;
    }

    public ArrayDeque<String> getStackOut() {
        return stackOut;
    }

    public boolean isAsynchrone() {
        return isAsynchrone;
    }

    public void setAsynchrone(boolean asynchrone) {
        isAsynchrone = asynchrone;
    }

    public boolean isMock() {
        return isMock;
    }

    public void setMock(boolean mock) {
        isMock = mock;
    }

    /**
     * The first call returns date unchanged, or null if date is unset, and stores it. Each later
     * call adds one second first, so a base of 10:00:00 yields 10:00:00, 10:00:01, 10:00:02.
     * Synchronization gives concurrent callers distinct steps.
     */
    public synchronized Instant getCurrentDate() {

        if(currentDate == null){
            this.currentDate = this.date;
            return currentDate;
        }

        //récupération de la date courante et incrément d'une seconde
        this.currentDate = currentDate.plus(1, ChronoUnit.SECONDS);
        return currentDate;
    }

    /**
     * Reads without advancing: it gives the last instant getCurrentDate returned, or the base date
     * before any such call.
     */
    public Instant getDateForHeader() {
        return this.currentDate != null ? this.currentDate : this.date;
    }

    public String getContextHash() {
        return contextHash;
    }

    public List<String> getRandomUUIDs() {
        return randomUUIDs;
    }

    public void setRandomUUIDs(List<String> randomUUIDs) {
        this.randomUUIDs = randomUUIDs;
    }

    /**
     * Null rather than an empty string when nothing is recorded. Entries ["a","b"] give "a,b".
     */
    public String randomUUIDsForHeader() {
        if(randomUUIDs.isEmpty()){
            return null;
        }

        return String.join(",", randomUUIDs);
    }

    /**
     * Only bumps the counter and records no value in randomUUIDs.
     */
    public void incrementRandomUUID(){
        this.randomUUIDCounter.incrementAndGet();
    }

    public int getRandomUUIDCounter() {
        return randomUUIDCounter.get();
    }

    public List<Integer> getRandomIntegers() {
        return randomIntegers;
    }

    public void setRandomIntegers(List<Integer> randomIntegers) {
        this.randomIntegers = randomIntegers;
    }

    /**
     * Converts each Integer with toString before joining, so [3, 7] gives "3,7". The Long, Float,
     * Double and Boolean variants below follow the same pattern.
     */
    public String randomIntegersForHeader() {
        if(randomIntegers.isEmpty()){
            return null;
        }

        List<String> randomIntegerAsString = new ArrayList<>();
        for(Integer randomInteger : randomIntegers){
            randomIntegerAsString.add(randomInteger.toString());
        }
        return String.join(",", randomIntegerAsString);
    }

    public void incrementRandomIntegers(){
        this.randomIntegerCounter.incrementAndGet();
    }

    public int getRandomIntegersCounter() {
        return randomIntegerCounter.get();
    }

    public List<Long> getRandomLongs() {
        return randomLongs;
    }

    public void setRandomLongs(List<Long> randomLongs) {
        this.randomLongs = randomLongs;
    }

    public String randomLongsForHeader() {
        if(randomLongs.isEmpty()){
            return null;
        }

        List<String> randomLongAsString = new ArrayList<>();
        for(Long randomLong : randomLongs){
            randomLongAsString.add(randomLong.toString());
        }
        return String.join(",", randomLongAsString);
    }

    public void incrementRandomLongs(){
        this.randomLongCounter.incrementAndGet();
    }

    public int getRandomLongsCounter() {
        return randomLongCounter.get();
    }

    public List<Float> getRandomFloats() {
        return randomFloats;
    }

    public void setRandomFloats(List<Float> randomFloats) {
        this.randomFloats = randomFloats;
    }

    /**
     * Float.toString output, so 1.5f appears as "1.5".
     */
    public String randomFloatsForHeader() {
        if(randomFloats.isEmpty()){
            return null;
        }

        List<String> randomFloatAsString = new ArrayList<>();
        for(Float randomFloat : randomFloats){
            randomFloatAsString.add(randomFloat.toString());
        }
        return String.join(",", randomFloatAsString);
    }

    public void incrementRandomFloats(){
        this.randomFloatCounter.incrementAndGet();
    }

    public int getRandomFloatsCounter() {
        return randomFloatCounter.get();
    }

    public List<Double> getRandomDoubles() {
        return randomDoubles;
    }

    public void setRandomDoubles(List<Double> randomDoubles) {
        this.randomDoubles = randomDoubles;
    }

    public String randomDoublesForHeader() {
        if(randomDoubles.isEmpty()){
            return null;
        }

        List<String> randomDoubleAsString = new ArrayList<>();
        for(Double randomDouble : randomDoubles){
            randomDoubleAsString.add(randomDouble.toString());
        }
        return String.join(",", randomDoubleAsString);
    }

    public void incrementRandomDoubles(){
        this.randomDoubleCounter.incrementAndGet();
    }

    public int getRandomDoublesCounter() {
        return randomDoubleCounter.get();
    }

    public List<Boolean> getRandomBooleans() {
        return randomBooleans;
    }

    public void setRandomBooleans(List<Boolean> randomBooleans) {
        this.randomBooleans = randomBooleans;
    }

    /**
     * [true, false] gives "true,false".
     */
    public String randomBooleansForHeader() {
        if(randomBooleans.isEmpty()){
            return null;
        }

        List<String> randomBooleanAsString = new ArrayList<>();
        for(Boolean randomBoolean : randomBooleans){
            randomBooleanAsString.add(randomBoolean.toString());
        }
        return String.join(",", randomBooleanAsString);
    }

    public void incrementRandomBooleans(){
        this.randomBooleanCounter.incrementAndGet();
    }

    public int getRandomBooleansCounter() {
        return randomBooleanCounter.get();
    }
}
