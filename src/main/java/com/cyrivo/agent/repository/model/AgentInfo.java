/*
 * A snapshot of the machine and JVM the agent runs in: machine id, IP, OS, process id, CPU count,
 * free and total memory, a date, and the JVM arguments, version and classpath. The class has
 * setters but no getters, so outside code reads its values only through toString or field-level
 * access.
 */
package com.cyrivo.agent.repository.model;

import java.util.Date;
import java.util.List;

public class AgentInfo {

    private String idMachine;

    private String ip;

    private long freeMemory;

    /**
     * An Integer, unlike the long counts, so it can stay null and then prints as "null".
     */
    private Integer totalCPU;

    private long pid;

    private String os;

    private long totalMemory;

    /**
     * The Date and the argument list are stored as given, not copied, so later changes by the
     * caller show here.
     */
    private Date date;

    private List<String> javaArguments;

    private String javaVersion;

    private String javaClasspath;

    public void setIdMachine(String idMachine) {
        this.idMachine = idMachine;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setFreeMemory(long freeMemory) {
        this.freeMemory = freeMemory;
    }

    public void setTotalCPU(Integer totalCPU) {
        this.totalCPU = totalCPU;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setTotalMemory(long totalMemory) {
        this.totalMemory = totalMemory;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setJavaArguments(List<String> javaArguments) {
        this.javaArguments = javaArguments;
    }

    public void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }

    public void setJavaClasspath(String javaClasspath) {
        this.javaClasspath = javaClasspath;
    }

    @Override
    public String toString() {
        // Prints every field, in an order different from their declaration.
        return "AgentInfo [idMachine=" + idMachine + ", ip=" + ip + ", pid=" + pid + ", os=" + os + ", totalCPU=" + totalCPU
                + ", freeMemory=" + freeMemory + ", totalMemory=" + totalMemory + ", date=" + date + ", javaVersion=" + javaVersion
                + ", javaArguments=" + javaArguments + ", javaClasspath=" + javaClasspath + "]";
    }
}
