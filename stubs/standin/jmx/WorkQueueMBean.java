// Stand-in for an application's own management bean, which the JMX service reads from the platform MBeanServer.
package standin.jmx;

/**
 * The management interface of a work queue.
 */
public interface WorkQueueMBean
{
	public String getName();

	public int getSize();

	public long getCompleted();
}
