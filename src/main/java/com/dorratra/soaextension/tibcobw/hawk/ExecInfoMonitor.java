/*
 * Polls registered Hawk method objects on each timestamped tick and turns the parameters they
 * return into Introscope metrics under Tibco|Hawk Metrics|ExecInfo|<name>. Objects are added with
 * registerMethodObject and removed with deRegisterMethodObject. ITimestampedRunnable_execute walks
 * that list and calls getExecInfoMetrics for each object, which reads the name prefix and the
 * parameter list by reflection and passes each name/value pair to reportMetric. Each level catches
 * Throwable and hands it to TibcoBWUtils.handleError, so a failure in one object or one metric
 * does not stop the rest.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.ArrayList;
import java.util.Iterator;

public class ExecInfoMonitor implements ITimestampedRunnable {

    private final IAgent iAgent;
    /**
     * Holds the most recently constructed monitor; the constructor overwrites it, so calling the
     * constructor directly replaces what getInstance returns.
     */
    private static ExecInfoMonitor instance = null;
    private DataAccumulatorFactory dataAccumulatorFactory;

    /**
     * Method objects polled on each tick, in registration order; duplicates are kept, and each
     * copy is polled.
     */
    private ArrayList<Object> methodObjectList = new ArrayList<Object>();


    private static final String comp = "ExecInfo";


    private static final String kStatus = "Status";


    public ExecInfoMonitor(IAgent agent) {
        instance = this;
        this.iAgent = agent;

        this.dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();

    }

    /**
     * Creates a monitor only when none exists; later calls return the existing one and ignore the
     * agent argument.
     */
    public static ExecInfoMonitor getInstance(IAgent agent) {
        if (instance == null)
            instance = new ExecInfoMonitor(agent);

        return instance;
    }

    public void init() {
    }

    public void ITimestampedRunnable_execute(long timestamp) {

        try {
            Iterator<Object> itr = methodObjectList.iterator();
            while (itr.hasNext()) {
                Object obj = itr.next();
                getExecInfoMetrics(obj);
            }


        } catch (Throwable bomb) {
            TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_EXECINFOS", bomb);
        }
    }

    /**
     * Gets ExecInfo Metrics for the adapter and throws them up as Tibco|Hawk Metrics.
     *
     * @param methodObj - The Hawk ExecInfo method object.
     */
    private void getExecInfoMetrics(Object methodObj) {
        try {
            TibcoBWUtils.getLogger().debug("ExecInfoMonitor.getExecInfoMetrics()");

            // The name used in the metric path is reached in three reflective steps: a field of
            // the method object, a field of that object, then a no-argument method on the result.
            Object hawkMicroAgent = TibcoBWUtils.getField(methodObj, KConstants.KF_hawkMicroAgentMethodField);
            Object jobPool = TibcoBWUtils.getField(hawkMicroAgent, KConstants.KF_hawkMicroAgentField);
            String adapterString = (String) TibcoBWUtils.invokeMethodOnObject(jobPool, KConstants.kM_JobPool_getName);

            TibcoBWUtils.getLogger().debug("ExecInfoMonitor Adapter String: " + adapterString);

            // The class is loaded without initialization only to supply the parameter type for the
            // reflective onInvoke lookup; if the system class loader cannot find it, the
            // ClassNotFoundException lands in the catch below.
            Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader.getSystemClassLoader());

            // onInvoke is called with a null parameter list; a null result means nothing is
            // reported for this object.
            Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke", new Class[]{amiParameterList}, new Object[]{null});
            if (result != null) {


                Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
                TibcoBWUtils.getLogger().debug("ExecInfo Size: " + size);
                for (int i = 0; i < size; i++) {

                    Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[]{int.class}, new Object[]{new Integer(i)});

                    if (param != null) {

                        String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
                        Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");


                        if (value != null) {
                            TibcoBWUtils.getLogger().debug(name + ": " + value.toString());

                            // For example, adapter name A and parameter Status give the metric
                            // Tibco|Hawk Metrics|ExecInfo|A:Status.
                            reportMetric(comp + "|" + adapterString, name, value.toString());
                        } else {
                            TibcoBWUtils.getLogger().debug(name + ": NULL");
                            // A null value is passed as an empty string, which reportMetric turns
                            // into 0 for numeric metrics.
                            reportMetric(comp + "|" + adapterString, name, "");
                        }
                    }
                }
            }


        } catch (Throwable bomb) {
            TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_EXECINFOS", bomb);
        }
    }


    /**
     * Boiler-plate to alert the metric to the EM.
     */
    private void reportMetric(String component, String name, String value) {
        try {

            // Only the parameter named Status is recorded as a string event; every other name is
            // parsed as a long.
            if (name.equals(kStatus)) {
                dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name)
                        .IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));

            } else {
                // An empty value becomes 0; a value that is not a decimal long makes new Long
                // throw NumberFormatException, which the catch reports, and nothing is recorded
                // for that name.
                if ("".equals(value))
                    value = "0";
                dataAccumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name)
                        .ILongCounterDataAccumulator_setValue(new Long(value));
            }


        } catch (Throwable bomb) {
            TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_EXECINFOS", bomb);
        }
    }


    public void registerMethodObject(Object methodObj) {
        methodObjectList.add(methodObj);
    }

    public void deRegisterMethodObject(Object methodObj) {
        // remove drops only the first entry equal to the argument, so an object registered twice
        // stays polled once.
        methodObjectList.remove(methodObj);
    }

}
