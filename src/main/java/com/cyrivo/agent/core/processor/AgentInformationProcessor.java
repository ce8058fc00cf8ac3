/*
 * Gathers facts about the running JVM and host: IP address, process id, CPU count, heap memory,
 * JVM input arguments, classpath, Java version, runtime name and OS name. Builder.build copies
 * them into an AgentInfo stamped with the current time. Most of these readers catch any exception,
 * log it at SEVERE and return null, or 0 for the long values, so a failing probe among them leaves
 * an empty field instead of stopping the build.
 */
package com.cyrivo.agent.core.processor;

import com.cyrivo.agent.repository.model.AgentInfo;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentInformationProcessor {

    private static final Logger LOG = Logger.getLogger( AgentInformationProcessor.class.getName() );

    /*getIp address*/
    public static String getIPAdress() {
        // Resolves the local host name and returns its address text. It is null if the lookup
        // throws.
        InetAddress inetAddress = null;
        String ip = null;
        try {
            inetAddress = InetAddress.getLocalHost();
            ip = inetAddress.getHostAddress();
        }catch (Exception e){
            LOG.log(Level.SEVERE,"getIPAdress() exception " + e.getMessage());
        }
        return ip;
    }

    /*getPid*/
    public static long getCurrentPid() {
        long pid = 0;
        try {
            RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
            String jvmName = runtimeMxBean.getName();
            // Takes the text before the first '@' of the runtime name, so "4321@box" gives 4321. A
            // non-numeric prefix makes Long.valueOf throw, which is logged, and pid stays 0.
            pid = Long.valueOf(jvmName.split("@")[0]);
        } catch (Exception e) {
            LOG.log(Level.SEVERE,"getCurrentPid() exception " + e.getMessage());
        }
        return pid;
    }

    /*getNumberCPU"*/
    public static Integer getNumberCPU() {
        // Boxed so that a failure leaves null, unlike the long fields, which fall back to 0.
        Integer numCPU = null;
        try {
            numCPU = Runtime.getRuntime().availableProcessors();
        } catch (Exception e) {
            LOG.log(Level.SEVERE,"getNumberCPU() exception " + e.getMessage());
        }
        return numCPU;
    }

    public static long getFreeMemory() {
        long freeMem = 0;
        try {

            // Free space inside the heap currently reserved by the JVM, not free physical memory
            // of the machine.
            freeMem = Runtime.getRuntime().freeMemory();
        } catch (Exception e) {
            LOG.log(Level.SEVERE,"getNumberFreeMemory() exception " + e.getMessage());
        }
        return freeMem;
    }

    public static long getTotalMemory() {
        long totalMem = 0;
        try {
            // Current heap size, which can still grow, so it is not the maximum heap.
            totalMem = Runtime.getRuntime().totalMemory();
        } catch (Exception e) {
            LOG.log(Level.SEVERE,"getNumberTotalMemory() exception " + e.getMessage());
        }
        return totalMem;
    }

    public static List<String> getJavaInputArguments() {
        List<String> inputArguments = null;
        try {
            // JVM options only: arguments passed to the main method are not in this list.
            inputArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
        } catch (Exception e) {
            LOG.log(Level.SEVERE,"javaInputArguments() exception " + e.getMessage());
        }
        return inputArguments;
    }

    public static String getJavaClasspath() {
        String result = null;
        try {
            result = ManagementFactory.getRuntimeMXBean().getClassPath();
        } catch (Exception e) {
            LOG.log(Level.SEVERE,"getJavaClasspath() exception " + e.getMessage());
        }
        return result;
    }

    public static String getJavaVersion() {
        return System.getProperty("java.version");
    }

    public static String getIdMachine() {
        String result = null;
        try {
            // The full runtime name, the same string that getCurrentPid splits on '@'.
            result = ManagementFactory.getRuntimeMXBean().getName();
        } catch (Exception e) {
            LOG.log(Level.SEVERE,"getIdMAchine() exception " + e.getMessage());
        }
        return result;
    }
    public static String getOSInfo(){
        // Lower-cased so that later comparisons need not care about case.
        return System.getProperty("os.name").toLowerCase();
    }

    public static class Builder{

        /**
         * Runs every probe at build time, so each AgentInfo reflects the JVM state and the date at
         * the moment of the call.
         */
        public static AgentInfo build(){
            AgentInfo agentInfo = new AgentInfo();
            agentInfo.setIdMachine(getIdMachine());
            agentInfo.setIp(getIPAdress());
            agentInfo.setFreeMemory(getFreeMemory());
            agentInfo.setTotalCPU(getNumberCPU());
            agentInfo.setPid(getCurrentPid());
            agentInfo.setOs(getOSInfo());
            agentInfo.setTotalMemory(getTotalMemory());
            agentInfo.setDate(new Date());
            agentInfo.setJavaArguments(getJavaInputArguments());
            agentInfo.setJavaVersion(getJavaVersion());
            agentInfo.setJavaClasspath(getJavaClasspath());
            return agentInfo;
        }
    }
}
