package com.dorratra.introscope.gcmonitor.agent.jvmprovider;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.gcmonitor.ui.Messages;

/**
 * Chooses a provider from the VM name. Only HotSpot (Sun, OpenJDK, SAP) and IBM VMs get one. JRockit, HP, unknown and null
 * names get null, plus an info message.
 */
public class JVMProviderFactory
{

    private static final int SUN_JVM = 1;
    private static final int IBM_JVM = 2;
    private static final int JROCKIT_JVM = 3;
    private static final int HP_JVM = 4;

    public static String SUN = "Java HotSpot";
    public static String OPENJDK = "OpenJDK";
    public static String JROCKIT = "BEA JRockit";
    public static String IBM = "IBM J9";
    public static String HP = "HP";
    public static String SAP ="SAP";

    /**
     * The singleton overwrites this on every lookup and reads it right after.
     */
    private int jvmType = 0;

    private static JVMProviderFactory providerFactory = new JVMProviderFactory();

    public static JVMProviderFactory getInstance()
    {
        return providerFactory;
    }

    public JVMProvider getJVMProvider(IAgent agent)
    {
        String jvm = System.getProperty("java.vm.name");
        return getJVMProvider(agent, jvm);
    }

    public JVMProvider getJVMProvider(IAgent agent, String jvm)
    {
        JVMProvider jvmProvider = null;
        getJvmType(jvm);
        switch (jvmType)
        {
        case SUN_JVM:
          jvmProvider = new SunJVMProvider(agent, jvm);
          break;
        case IBM_JVM:
          jvmProvider = new IbmJVMProvider(agent,jvm);
          break;
        default:
          Object[] args = new Object[1];
          args[0]=jvm;
          agent.IAgent_getModuleFeedback().info(Messages.getString("GCMonitorExtn.NotSupported", args));
        }
        return jvmProvider;

    }

    private void getJvmType(String jvm)
    {
        // A null name leaves type 0 and ends in the unsupported branch.
        jvmType = 0;
        if (jvm != null)
        {
            // "SAP" may appear anywhere in the name, while the others must be prefixes. OpenJDK
            // builds and names containing SAP are HotSpot VMs and use the Sun provider.
            if (jvm.startsWith(SUN)||jvm.startsWith(OPENJDK)||jvm.contains(SAP))
            {
                jvmType = SUN_JVM;
            } else if (jvm.startsWith(JROCKIT))
            {
                jvmType = JROCKIT_JVM;
            } else if (jvm.startsWith(IBM))
            {
                jvmType = IBM_JVM;
            } else if (jvm.startsWith(HP))
            {
                jvmType = HP_JVM;
            }
        }

    }

}
