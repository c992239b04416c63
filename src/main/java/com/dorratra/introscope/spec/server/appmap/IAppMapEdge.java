package com.dorratra.introscope.spec.server.appmap;

import com.dorratra.introscope.spec.server.graph.IEdge;

import java.util.Date;
import java.util.Map;

/**
 * An IAppMapEdge is a generic, abstract, undirected edge relation between two adjacent
 * Vertexes in a Tree. This will be used in graph searches and algorithms and be
 * extended into a view of the graph (Directed, Undirected or Composite).
 */
public interface IAppMapEdge extends IEdge{
    /**
     * kNoApplication identifies that the Owning application cannot be determined
     */
     public static final String kNoApplication = "<Unknown>";

    /**
     * getProperties returns the properties map of the edge. It provides a generics based model for
     * all property access based on the IAppMapEdgeProperty interface.
     *
     * @return The current properties of the edge. Map of IAppMapProperty, Object.
     */
    Map<IAppMapProperty, Object> getProperties();

    /** getUserDefinedProperties
     * A way to allow a user to attach values to nodes and edges
     * @return The user defined name-value pairs of the edge
     */
    Map<String,String> getUserDefinedProperties();

    /**
     * Get the head vertex of the edge
     *
     * @return The head vertex of the edge. type IAppMapVertex
     */
    IAppMapVertex getHeadNode();

    /**
     * Get the tail vertex of the edge
     *
     * @return The tail vertex of the edge type IAppMapVertex
     */
    IAppMapVertex getTailNode();

    /**
     * Get the Date of creation of the edge
     *
     * @return The Date of creation of the edge.
     */
    Date getCreationDate();

    /**
     * Get the Date that the edge was last updated
     *
     * @return The Date that the edge was last updated.
     */
    Date getUpdateDate();

    /**
     * Get the Date that a stack containing this edge was last reported by an agent.
     * <br/>Note: A reported stack includes any stack of length 1
     *
     * @return The Date that the edge was last reported per above.
     */
    Date getLastReportedDate();

    /**
     * Get the Owner that created the edge type Owner
     *
     * @return The Owner that created the edge.
     */
    IAppMapOwner getOwner();

    /**
     * Get the Owner identifier that created the edge (e.g. EJB).
     *
     * @return The Owner of Id that created the edge (e.g. EJB)
     */
    String getOwnedId();
    /**
     * Get the OwnerType that created the edge
     *
     * @return The OwnerType that created the edge - type IAppMapEdgeOwnerType
     */
    IAppMapEdgeOwnerType getOwnerType();

    /**
     * Get the Owner name that created the edge
     *
     * @return The Owner that created the edge. type String
     */
    String getOwnerName();

    /**
     * Get the composite key for the edge
     *
     * @return The composite key for the edge. An IAppMapComponentUniqueKey
     */
    IAppMapComponentUniqueKey getUniqueKey();

    /**
     * Get if this edge is a cross hosts edge
     *
     * @return true if the hosts of the edge differ
     */
    boolean isCrossHosts();

    /**
     * Get if this edge is cross process
     *
     * @return true if the processes of the edge differ
     */
    boolean isCrossProcess();

    /**
     * Get if this edge is cross agent
     *
     * @return true if the agents of the edge differ
     */
    boolean isCrossAgents();

    /**
     * Get the host owner of the head of the edge--used to support client server
     * @return The host name (owner) for the heads host--used to support client server
     * relationships. For example when client is a Servlet and the server is a full name of a host
     * and the owner is Web service
     */
    IAppMapOwner getSecondaryHeadOwner();

    /**
     * Get the host owner of the tail of the edge--used to support client server
     * @return The host name (owner) for the tail's host--used to support client server
     * relationships. For example when client is a Servlet and the server is a full name of a host
     * and the owner is Web service
     */
    IAppMapOwner getSecondaryTailOwner();

    //***Owner Types for Edges***/
    /**
     * IAppMapEdgeOwnerType is a marker interface for labeling properties as related to IAppMapEdgeOwnerType
     */
    public static interface IAppMapEdgeOwnerType {
    }

    /**
     * IAppMapEdgeProperty is a marker policy interface for the class. It provides scoping for
     * server based properties and related enums, isolating them from Map based external
     * defined properties that may correlate in value and or name.
     */
    public static interface IAppMapEdgeProperty extends IAppMapProperty {
    }
}
