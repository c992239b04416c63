/*
 * Models an app-map vertex whose attributes all live in the inherited property map, keyed by the
 * constant classes nested below, apart from the set of metric names. The getters read and cast
 * those entries. getUniqueKey combines host, process, agent, label, type and hierarchy level into
 * an AAppMapComponentUniqueKey, so vertices that differ only in owner, abstraction level or
 * metrics share a key. The nested AAppMapPropertyEnum subclasses register their constants when the
 * class is initialized, and their values methods rely on that.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import java.util.HashSet;
import java.util.Set;

import com.dorratra.introscope.spec.server.appmap.IAppMapComponentUniqueKey;
import com.dorratra.introscope.spec.server.appmap.IAppMapVertex;
import com.dorratra.introscope.spec.server.appmap.IMetricPath;
import com.dorratra.introscope.spec.server.transactiontrace.IAppMapStackCollectDataStructure;

/**
 * A vertex of the application map: a component of a process, its type, level and metric names.
 * Two vertices are the same when host, process, agent, label, type and hierarchy level agree.
 */
public class AAppMapVertex extends AbstractAppMapElement implements IAppMapVertex, IAppMapStackCollectDataStructure {
	private static final long serialVersionUID = 1L;

	/**
	 * Keys for the structural properties: type, abstraction level, hierarchy level and parent. The
	 * public no-argument constructor serves Externalizable reading and registers nothing.
	 */
	public static class VertexAppMapProperties extends AAppMapPropertyEnum implements IAppMapVertex.IAppMapVertexProperty {
		public VertexAppMapProperties() {
		}

		/**
		 * Private, so only the constants below create registered instances.
		 */
		private VertexAppMapProperties(String name) {
			super(name);
		}

		public static VertexAppMapProperties Type = new VertexAppMapProperties("Type");
		public static VertexAppMapProperties AbstractionLevel = new VertexAppMapProperties("AbstractionLevel");
		public static VertexAppMapProperties HierarchyLevel = new VertexAppMapProperties("HierarchyLevel");
		public static VertexAppMapProperties Parent = new VertexAppMapProperties("Parent");
	}

	/**
	 * Keys for where the vertex runs and who owns it on the agent side; getOwner reads
	 * agentSideOwner.
	 */
	public static class OutOfTheBoxAppMapVertexProperty extends AAppMapPropertyEnum implements IAppMapVertex.IAppMapVertexProperty {
		public OutOfTheBoxAppMapVertexProperty() {
		}

		private OutOfTheBoxAppMapVertexProperty(String name) {
			super(name);
		}

		public static OutOfTheBoxAppMapVertexProperty HostName = new OutOfTheBoxAppMapVertexProperty("HostName");
		public static OutOfTheBoxAppMapVertexProperty FullyQualifiedHostName = new OutOfTheBoxAppMapVertexProperty("FullyQualifiedHostName");
		public static OutOfTheBoxAppMapVertexProperty ProcessName = new OutOfTheBoxAppMapVertexProperty("ProcessName");
		public static OutOfTheBoxAppMapVertexProperty AgentName = new OutOfTheBoxAppMapVertexProperty("AgentName");
		public static OutOfTheBoxAppMapVertexProperty agentSideOwner = new OutOfTheBoxAppMapVertexProperty("agentSideOwner");
	}

	/**
	 * The two abstraction levels stored under AbstractionLevel and returned by getLevel.
	 */
	public static class OutOfTheBoxAppMapVertexAbstractionLevel extends AAppMapPropertyEnum implements IAppMapVertex.IAppMapVertexAbstractionLevel {
		public OutOfTheBoxAppMapVertexAbstractionLevel() {
		}

		private OutOfTheBoxAppMapVertexAbstractionLevel(String name) {
			super(name);
		}

		public static OutOfTheBoxAppMapVertexAbstractionLevel Physical = new OutOfTheBoxAppMapVertexAbstractionLevel("Physical");
		public static OutOfTheBoxAppMapVertexAbstractionLevel Logical = new OutOfTheBoxAppMapVertexAbstractionLevel("Logical");
	}

	/**
	 * Declared child first: a level is the parent of the levels declared before it.
	 */
	public static class OutOfTheBoxAppMapVertexHierarchyLevel extends AAppMapPropertyEnum implements IAppMapVertex.IAppMapVertexHierarchyLevel {
		public OutOfTheBoxAppMapVertexHierarchyLevel() {
		}

		private OutOfTheBoxAppMapVertexHierarchyLevel(String name) {
			super(name);
		}

		/**
		 * The order here is the ranking that isParentOf uses: Method is index 0, Class 1 and
		 * MethodClass 2, so reordering these lines changes which level is the parent of which.
		 */
		public static OutOfTheBoxAppMapVertexHierarchyLevel Method = new OutOfTheBoxAppMapVertexHierarchyLevel("Method");
		public static OutOfTheBoxAppMapVertexHierarchyLevel Class = new OutOfTheBoxAppMapVertexHierarchyLevel("Class");
		public static OutOfTheBoxAppMapVertexHierarchyLevel MethodClass = new OutOfTheBoxAppMapVertexHierarchyLevel("MethodClass");

		public static OutOfTheBoxAppMapVertexHierarchyLevel[] values() {
			return values(OutOfTheBoxAppMapVertexHierarchyLevel.class);
		}

		/**
		 * Looks both levels up by equality in values, so a deserialized copy counts. For example,
		 * Class.isParentOf(Method) compares index 1 with 0 and is true, Method.isParentOf(Class)
		 * is false, and a level outside these constants gives false.
		 */
		public boolean isParentOf(IAppMapVertex.IAppMapVertexHierarchyLevel candidateChild) {
			java.util.List<OutOfTheBoxAppMapVertexHierarchyLevel> levels = java.util.Arrays.asList(values());
			int child = levels.indexOf(candidateChild);
			return child >= 0 && levels.indexOf(this) > child;
		}
	}

	public static class OutOfTheBoxAppMapVertexType extends AAppMapPropertyEnum implements IAppMapVertex.IAppMapVertexType {
		public OutOfTheBoxAppMapVertexType() {
		}

		private OutOfTheBoxAppMapVertexType(String name) {
			super(name);
		}

		/**
		 * values returns these twelve in this order.
		 */
		public static OutOfTheBoxAppMapVertexType Null = new OutOfTheBoxAppMapVertexType(kNullAppMapType);
		public static OutOfTheBoxAppMapVertexType External = new OutOfTheBoxAppMapVertexType(kExternalAppMapType);
		public static OutOfTheBoxAppMapVertexType JMSServer = new OutOfTheBoxAppMapVertexType(kJmsServerAppMapType);
		public static OutOfTheBoxAppMapVertexType WebService = new OutOfTheBoxAppMapVertexType(kWebServiceAppMapType);
		public static OutOfTheBoxAppMapVertexType Socket = new OutOfTheBoxAppMapVertexType(kSocketAppMapType);
		public static OutOfTheBoxAppMapVertexType DatabaseSocket = new OutOfTheBoxAppMapVertexType(kDatabaseSocketAppMapType);
		public static OutOfTheBoxAppMapVertexType Database = new OutOfTheBoxAppMapVertexType(kDatabaseAppMapType);
		public static OutOfTheBoxAppMapVertexType EJB = new OutOfTheBoxAppMapVertexType(kEJBAppMapType);
		public static OutOfTheBoxAppMapVertexType EJBClient = new OutOfTheBoxAppMapVertexType(kEJBClientAppMapType);
		public static OutOfTheBoxAppMapVertexType Servlet = new OutOfTheBoxAppMapVertexType(kServletAppMapType);
		public static OutOfTheBoxAppMapVertexType GenericFrontend = new OutOfTheBoxAppMapVertexType(kGenericFrontendAppMapType);
		public static OutOfTheBoxAppMapVertexType GenericBackend = new OutOfTheBoxAppMapVertexType(kGenericBackendAppMapType);

		public static OutOfTheBoxAppMapVertexType[] values() {
			return values(OutOfTheBoxAppMapVertexType.class);
		}
	}

	/**
	 * One shared vertex, returned by getNullInstance and built with the no-argument constructor
	 * with no properties set here.
	 */
	private static final AAppMapVertex kNullInstance = new AAppMapVertex();

	/**
	 * Not part of the unique key; eraseMetrics may replace this set.
	 */
	protected Set<IMetricPath> fMetrics = new HashSet<IMetricPath>();

	public AAppMapVertex() {
	}

	public static IAppMapStackCollectDataStructure getNullInstance() {
		return kNullInstance;
	}

	public void setType(String type) {
		getProperties().put(VertexAppMapProperties.Type, type);
	}

	public String getVertexType() {
		return (String) getProperties().get(VertexAppMapProperties.Type);
	}

	public Set<IMetricPath> getMetricPaths() {
		return fMetrics;
	}

	/**
	 * Forgets the metric names, once they were sent with the vertex.
	 */
	public void eraseMetrics() {
		// Replaces the set rather than clearing it, so a set that getMetricPaths handed out
		// earlier keeps its names; a set that implements INoInfo is left in place.
		if (!(fMetrics instanceof INoInfo))
			fMetrics = new HashSet<IMetricPath>();
	}

	public IAppMapVertex getParent() {
		// Like the other getters, this casts the stored object to the expected type, so a value of
		// another type stored under the key fails only when it is read.
		return (IAppMapVertex) getProperties().get(VertexAppMapProperties.Parent);
	}

	public IAppMapVertex.IAppMapVertexAbstractionLevel getLevel() {
		return (IAppMapVertex.IAppMapVertexAbstractionLevel) getProperties().get(VertexAppMapProperties.AbstractionLevel);
	}

	public IAppMapVertex.IAppMapVertexHierarchyLevel getParentHierarchyLevel() {
		return (IAppMapVertex.IAppMapVertexHierarchyLevel) getProperties().get(VertexAppMapProperties.HierarchyLevel);
	}

	public String getAgentName() {
		return (String) getProperties().get(OutOfTheBoxAppMapVertexProperty.AgentName);
	}

	public String getHostName() {
		return (String) getProperties().get(OutOfTheBoxAppMapVertexProperty.HostName);
	}

	public String getFullyQualifiedHostName() {
		return (String) getProperties().get(OutOfTheBoxAppMapVertexProperty.FullyQualifiedHostName);
	}

	public String getProcessName() {
		return (String) getProperties().get(OutOfTheBoxAppMapVertexProperty.ProcessName);
	}

	public IAppMapComponentUniqueKey getUniqueKey() {
		// Makes a new key object on each call, comparing the parts in this order; two vertices
		// with the same host, process, agent, label and type but different hierarchy levels get
		// different keys.
		return new AAppMapComponentUniqueKey(new Object[] { getHostName(), getProcessName(), getAgentName(), getLabel(),
			getVertexType(), getParentHierarchyLevel() });
	}

	/**
	 * Returns the same key as getUniqueKey, typed as Object.
	 */
	public Object getUniqueKeyObject() {
		return getUniqueKey();
	}

	/**
	 * The owner the agent saw the vertex under (agentSideOwner), or null.
	 */
	public com.dorratra.introscope.spec.server.appmap.IAppMapOwner getOwner() {
		return (com.dorratra.introscope.spec.server.appmap.IAppMapOwner) getProperties().get(OutOfTheBoxAppMapVertexProperty.agentSideOwner);
	}

	public String toString() {
		// Builds 'host|process|agent|label (type)'; a null part prints as the word null.
		return getHostName() + "|" + getProcessName() + "|" + getAgentName() + "|" + getLabel() + " (" + getVertexType() + ")"; // $NON-NLS-1$
	}
}
