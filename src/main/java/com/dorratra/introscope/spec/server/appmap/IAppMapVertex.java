package com.dorratra.introscope.spec.server.appmap;

import com.dorratra.introscope.spec.server.graph.IVertex;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * An IAppMapVertex is a generic, abstract, undirected Vertex relation of nodes in a
 * Tree. This will be used in graph searches and algorithms and be
 * extended into a view of the graph (Directed, Undirected or Composite).
 */
public interface IAppMapVertex extends IVertex {
    //*** Vertex type identifer information ***/
    /**
     * Use to identify the type for a missing vertext type
     **/
    String kNoInfoVertexType  = "NO INFO VERTEX TYPE";
    /**
     * This is a string value represnetation of the unknow vertex
     */
    String kNullAppMapType = "Null";

    /**
     * This represents that the vertex is an external to the perspective environment
     * and will be represented as an external in AppMap
     **/
    String kExternalAppMapType = "External";

    /**
     * Vertex that represents a JMS server
     */
    String kJmsServerAppMapType = "JMSServer";

    /**
     * An internal web service
     */
    String kWebServiceAppMapType  = "WebService";

    /**
     * A generic socket, socket, JMS,...
     */
    String kSocketAppMapType      = "Socket";
    /**
     * A database socket
     */
    String kDatabaseSocketAppMapType  = "DatabaseSocket";

    /**
     * A database instance
     */
    String kDatabaseAppMapType    = "Database";
    /**
     * An EJB bean, JMS message driven bean , etc
     */
    String kEJBAppMapType         = "EJB";
    /**
     * Client invocation of an EJB
     */
    String kEJBClientAppMapType   = "EJB-CLIENT";

    /**
     * The servlet "bean" for the HTTP "server"
     */
    String kServletAppMapType     = "Servlet";

    /**
     * Generic frontend vertex type
     */
    String kGenericFrontendAppMapType = "GenericFrontend";

    /**
     * Generic backend vertex type
     */
    String kGenericBackendAppMapType  = "GenericBackend";

    /**
     * Get the Set of IMetricPath that is associated with this vertex
     *
     * @return a collection of IMetricPath objects
     */
    Set<IMetricPath> getMetricPaths();

    /**
     * getProperties returns the properties map of the vertex. It provides a generics based model for
     * all property access based on the IAppMapVertexProperty interface.
     *
     * @return The current map of properties.
     */
    Map<IAppMapProperty,Object> getProperties();

    /**
     * Get the Date of creation of the vertex
     *
     * @return The Date of creation
     */
    Date getCreationDate();

    /**
     * Get the Date that the vertex was last updated
     *
     * @return The Date that the vertex was last updated
     */
    Date getUpdateDate();

    /**
     * Get the Date when this vertex was last reported by an agent.
     * <br/>Note: A reported stack includes any stack of length 1
     *
     * @return The Date that the vertex was last reported as above.
     */
    Date getLastReportedDate();

    /**
     * Get the parent of this vertex
     *
     * @return The parent of this vertex
     */
    IAppMapVertex getParent();

    /**
     * Get the vertex type of this vertex
     *
     * @return The vertex type of this vertex
     */
    String getVertexType();


    /**
     * IAppMapVertexAbstractionLevel is a marker interface for labeling properties as related to VertexAbstractionLevel
     */
    public interface IAppMapVertexAbstractionLevel {
    }

    /**
     * IAppMapVertexHierarchyLevel is a marker interface for labeling properties as related to VertexHierarchyLevel
     */
    public interface IAppMapVertexHierarchyLevel {
        /**
         * This is the only operation hierarchy levels must supply. Values of this type come back
         * from getParentHierarchyLevel, so implementations decide how two levels relate.
         */
        public boolean isParentOf(IAppMapVertexHierarchyLevel aHierarchyLevel);
    }

    /**
     * IAppMapVertexType is a marker interface for labeling vertex types
     */
    public interface IAppMapVertexType {
    }

    /**
     * Get the abstraction level, one or more from an enumerated IAppMapVertexAbstractionLevel .
     *
     * @return The abstraction level for this vertex.
     */
    public IAppMapVertexAbstractionLevel getLevel();

    /**
     * Get the parent hierarchical level of this vertex
     *
     * @return The parent hierarchical level of this vertex
     */
    IAppMapVertexHierarchyLevel getParentHierarchyLevel();

    /**
     * Get the user defined properties of the vertex instance
     *
     * @return A map indexed by <String,String> for name-value pairs of the instance properties
     */
    Map<String,String> getUserDefinedProperties();

    /**
     * Gets the unique key for a vertex.
     *
     * @return the unique key composite
     */
    IAppMapComponentUniqueKey getUniqueKey();

    /**
     * Get the AgentName from this vertex.
     *
     * @return AgentName from a vertex or null
     */
    String getAgentName();

    /**
     * Get the HostName from this vertex.
     *
     * @return HostName from a vertex or null
     */
    String getHostName();

    /**
     * Get the fullly qualified host name from this vertex.
     * @return the fully qualified host name or null
     */
    String getFullyQualifiedHostName();

    /**
     * Get the ProcessName from this vertex.
     *
     * @return ProcessName from a vertex or null
     */
    String getProcessName();


    /**
     * IAppMapVertexProperty is a marker policy interface for the class. It provides scoping for
     * server based properties and related enums, isolating them from Map based external
     * defined properties that may correlate in value and or name.
     */
    public interface IAppMapVertexProperty extends IAppMapProperty {
    }
}
