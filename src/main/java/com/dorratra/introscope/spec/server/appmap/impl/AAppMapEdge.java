package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.spec.server.appmap.IAppMapComponentUniqueKey;
import com.dorratra.introscope.spec.server.appmap.IAppMapEdge;
import com.dorratra.introscope.spec.server.appmap.IAppMapEdgeUpdatable;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.introscope.spec.server.appmap.IAppMapProperty;
import com.dorratra.introscope.spec.server.appmap.IAppMapVertex;
import com.dorratra.introscope.spec.server.transactiontrace.IAppMapStackCollectDataStructure;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * An IAppMapEdge is a generic, abstract, undirected edge relation between two adjacent
 * Vertexes in a Tree. This will be used in graph searches and algorithms and be
 * extended into a view of the graph (Directed, Undirected or Composite).
 */
public class AAppMapEdge extends AbstractAppMapElement implements IAppMapEdgeUpdatable, Externalizable, IAppMapStackCollectDataStructure {
    /**
     * This single shared edge instance is what getNullInstance returns.
     */
    private static final AAppMapEdge kNullInstance = new AAppMapEdge();
    public static class EdgeAppMapProperties extends AAppMapPropertyEnum implements IAppMapEdge.IAppMapEdgeProperty {

        public EdgeAppMapProperties() {
            super();
        }

        private EdgeAppMapProperties(String aName) {
            super(aName);
        }

        /**
         * Set and get representation of the head vertex of this edge. (caller).
         */
        public static EdgeAppMapProperties Head = new EdgeAppMapProperties("Head");

        /**
         * Set and get representation of the tail vertex of this edge. (callee).
         */
        public static EdgeAppMapProperties Tail = new EdgeAppMapProperties("Tail");
    }
    /**
     * OutOfTheBoxAppMapProperties are the visible properties show up to the user
     */
    public static class OutOfTheBoxAppMapEdgeProperty extends AAppMapPropertyEnum implements IAppMapEdge.IAppMapEdgeProperty {

        public OutOfTheBoxAppMapEdgeProperty() {
            super();
        }

        private OutOfTheBoxAppMapEdgeProperty(String aName) {
            super(aName);
        }

        /**
         * Owner. An entity that owns this edge in AppMap by "connecting" the edges at the vertex level.
         */
        public static OutOfTheBoxAppMapEdgeProperty Owner = new OutOfTheBoxAppMapEdgeProperty("Owner");

        /**
         * TailOwner. An entity that describes the owner of the tail of this edge.
         */
        public static OutOfTheBoxAppMapEdgeProperty TailOwner = new OutOfTheBoxAppMapEdgeProperty("TailOwner");

        /**
         * HeadOwner. An entity that describes the owner of the head of this edge.
         */
        public static OutOfTheBoxAppMapEdgeProperty HeadOwner = new OutOfTheBoxAppMapEdgeProperty("HeadOwner");

        /**
         * The owner type of this edge in triage  map, e.g. EJB.
         */
        public static OutOfTheBoxAppMapEdgeProperty OwnerType = new OutOfTheBoxAppMapEdgeProperty("OwnerType");
    }

    public static class OutOfTheBoxAppMapOwnerType extends AAppMapPropertyEnum implements IAppMapEdge.IAppMapEdgeOwnerType {

        public OutOfTheBoxAppMapOwnerType() {
            super();
        }

        private OutOfTheBoxAppMapOwnerType(String aName) {
            super(aName);
        }

        /**
         * Application owned the edge relationship
         */
        public static OutOfTheBoxAppMapOwnerType Application = new OutOfTheBoxAppMapOwnerType("Application");

        /**
         * BusinessTransactionComponent owned the edge relationship
         */
        public static OutOfTheBoxAppMapOwnerType BusinessTransactionComponent = new OutOfTheBoxAppMapOwnerType("BusinessTransactionComponent");
    }

  /**
   * The no-arg constructor, needed for Externalizable, fills every key with a placeholder so the
   * getters return markers rather than null. HeadOwner and TailOwner are left unset, so the
   * secondary owner getters return null.
   */
  public AAppMapEdge (){
      this.getProperties().put(OutOfTheBoxAppMapEdgeProperty.OwnerType, NOINFO_EDGE_OWNER_TYPE);
      this.getProperties().put(EdgeAppMapProperties.Head, NOINFO_VERTEX);
      this.getProperties().put(EdgeAppMapProperties.Tail, NOINFO_VERTEX);
      this.getProperties().put(OutOfTheBoxAppMapEdgeProperty.Owner, NOINFO_EDGE_OWNER);
      this.getProperties().put(CommonAppMapProperties.CreationDate, NOINFO_DATE);
      this.getProperties().put(CommonAppMapProperties.UpdateDate, NOINFO_DATE);
      this.getProperties().put(CommonAppMapProperties.LastReportedDate, NOINFO_DATE);
      this.getProperties().put(CommonAppMapProperties.Label, NOINFO_STRING);
  }

    /**
     * Constructs an edge between two vertices
     * @param aHeadVertex The caller or head node of the edge
     * @param aTailVertex The callee or tail node of the edge
     * @param aAppEdgeOwner The edge owner
     * @param aEdgeType The type of edge
     * @param secondaryHeadOwner - It can be a host name or other owner types like "Generic Browser --> Host" (Servlet --> host)
     * @param secondaryTailOwner - It can be a host name or other owner types like "Generic Browser --> Host" (Servlet --> host)
     */
    public AAppMapEdge(final IAppMapVertex aHeadVertex,
            final IAppMapVertex aTailVertex,
            final IAppMapOwner aAppEdgeOwner,
            final IAppMapEdge.IAppMapEdgeOwnerType aEdgeType,
            final IAppMapOwner secondaryHeadOwner,
            final IAppMapOwner secondaryTailOwner){
        // Arguments are stored as given, including nulls. Unlike the no-arg constructor, this sets
        // no date or label entries.
        this.getProperties().put(EdgeAppMapProperties.Head,aHeadVertex);
        this.getProperties().put(EdgeAppMapProperties.Tail,aTailVertex);
        this.getProperties().put(OutOfTheBoxAppMapEdgeProperty.Owner,aAppEdgeOwner);
        this.getProperties().put(OutOfTheBoxAppMapEdgeProperty.HeadOwner,secondaryHeadOwner);
        this.getProperties().put(OutOfTheBoxAppMapEdgeProperty.TailOwner,secondaryTailOwner);
        this.getProperties().put(OutOfTheBoxAppMapEdgeProperty.OwnerType,aEdgeType);
    }    

	/**
	 * Get the head of the Edge
     * @return The head of the Edge
	 */
	public IAppMapVertex getHeadNode() {
		return (IAppMapVertex) getProperties().get(EdgeAppMapProperties.Head);
	}

    /**
     * Get the Owner that created the edge type Owner
     * @return The Owner that create the edge
     */
    public IAppMapOwner getOwner(){
        return (IAppMapOwner) getProperties().get(OutOfTheBoxAppMapEdgeProperty.Owner);
    }

    /** Get the Owner identifier that created the edge (e.g. EJB).
     * @return  The Owner of Id that created the edge (e.g. EJB)
     */
    public String getOwnedId(){
        // The owner id is rendered in decimal, for example 42 becomes "42". This throws
        // NullPointerException when no Owner entry is present.
        return Long.toString(((IAppMapOwner) getProperties().get(OutOfTheBoxAppMapEdgeProperty.Owner)).getId());
    }

    /**
     * Get the Owner name that created the edge
     * @return The Owner name that created the edge
     */
    public String getOwnerName(){
        return ((IAppMapOwner) getProperties().get(OutOfTheBoxAppMapEdgeProperty.Owner)).getName();
    }

    /**
     * Get the OwnerType that created the edge
     * @return The OwnerType that created the edge
     */
    public IAppMapEdge.IAppMapEdgeOwnerType getOwnerType(){
        return (IAppMapEdge.IAppMapEdgeOwnerType) getProperties().get(OutOfTheBoxAppMapEdgeProperty.OwnerType);
    }

	/**
	 * Get the tail of the Edge
     * @return The tail of the edge
	 */
	public IAppMapVertex getTailNode() {		
		return (IAppMapVertex) getProperties().get(EdgeAppMapProperties.Tail);
	}

	/**
	 * Gets the unique key for an edge.
	 * @return the unique key composite for the edge, head, tail, owner name and owner type.
	 */
	public IAppMapComponentUniqueKey getUniqueKey() {
        // A new key is built on each call from head key, tail key, owner name and owner type. The
        // owner id is not part of it, so edges that differ only by id compare equal. Head and tail
        // must be non-null.
        return new AAppMapComponentUniqueKey(
                new Object[]{getHeadNode().getUniqueKey(),getTailNode().getUniqueKey(),
                        getOwnerName(),getOwnerType()});
	}

	public Object getUniqueKeyObject(){
		return this.getUniqueKey();
	}

    /**
	 * Get the weight associated with this edge. <br/> <br/> For internal usage only.
	 *
	 * @return the weight of this edge as an int.
	 */
	public int getWeight() {
		// The weight is always 0, so every edge counts the same in weighted algorithms.
		return 0;
	}

	/**
	 * Nothing beyond the superclass state is read here. Keep this in step with writeExternal.
	 */
	public void readExternal(ObjectInput aObjectInput) throws IOException, ClassNotFoundException {
		super.readExternal(aObjectInput);        
	}

	public void writeExternal(ObjectOutput aObjectOutput) throws IOException {
		super.writeExternal(aObjectOutput);        
	}

    public String toString(){
        // The tail is rendered before the arrow and the head after it, followed by both vertices
        // on indented lines. getLabel on a null head or tail throws.
        return "[" +getTailNode().getLabel() + "[" + getSecondaryTailOwner() + "]"
                + " --(" + this.getOwner() + ";"+this.getOwnerType() + ")--> "
                + getHeadNode().getLabel() + "[" + getSecondaryHeadOwner() +"]"
                + "\n\t"+ getTailNode() + "\n" + "\t"+ getHeadNode();
    }

	public Map<IAppMapProperty, Object> getParameters() {
		return getProperties();
	}

    public void setCreationDate(AAppMapDate creationDate){
        getProperties().put(CommonAppMapProperties.CreationDate, creationDate);
    }

    /**
     * Clone with a copy of the properties map
     * @return cloned copy
     */
    @Override
    public Object clone(){
        AAppMapEdge ret = (AAppMapEdge)super.clone();
        // The copy is shallow: the map is new, but vertices, owners and dates are shared with the
        // original. The cast requires the properties map to be a HashMap, otherwise
        // ClassCastException is thrown.
        ret.setProperties ((Map<IAppMapProperty, Object>) (((HashMap) this.getProperties()).clone()));
        return ret;
    }
    public Object cloneObject() {
        return this.clone();
    }

    /** Get if this edge is a cross agents edge
     * @return true if the agents of the edge differ
     */
    public boolean isCrossAgents(){
        IAppMapVertex head = getHeadNode();
        IAppMapVertex tail = getTailNode();
        // Any edge touching an External vertex counts as crossing agents, hosts and processes,
        // without comparing names.
        if(this.checkExternals(head,tail)){
            return true;
        }else{
            String headAgent = head.getAgentName();
            String tailAgent = tail.getAgentName();
            // Two null agent names count as equal, so an edge whose vertices both lack an agent
            // name is not cross-agent.
            return !(safeEquals(headAgent, tailAgent));            
        }
    }

    /** Get if this edge is a cross hosts edge
     * @return true if the hosts of the edge differ
     */
    public boolean isCrossHosts(){
        IAppMapVertex head = getHeadNode();
        IAppMapVertex tail = getTailNode();
        if(this.checkExternals(head,tail)){
            return true;
        }else{
            String headHostName = head.getHostName();
            String tailHostName = tail.getHostName();
            return !(safeEquals(headHostName, tailHostName));            
        }
    }

    /** Get if this edge is cross process
     * @return true if the processes of the edge differ
     */
    public boolean isCrossProcess(){
        IAppMapVertex head = getHeadNode();
        IAppMapVertex tail = getTailNode();
        if(this.checkExternals(head,tail)){
            return true;
        }else{
            String headProcessName = head.getProcessName();
            String tailProcessName = tail.getProcessName();
            return !(safeEquals(headProcessName, tailProcessName));
        }
    }

    /**
     * Null-tolerant equality: both null gives true, and exactly one null gives false.
     */
    private boolean safeEquals(Object first,Object second){
        if(first!=null){
            if(second!=null){
                return first.equals(second);
            }else{
                return false;
            }
        }else{
            return (second==null);
        }
    }

    private boolean checkExternals(IAppMapVertex head,IAppMapVertex tail){
        // The head is checked first. A null vertex type on the head, or on the tail when the head
        // is not External, throws NullPointerException.
        if(head.getVertexType().equals(AAppMapVertex.OutOfTheBoxAppMapVertexType.External)){
            return true;
        }else if(tail.getVertexType().equals(AAppMapVertex.OutOfTheBoxAppMapVertexType.External)){
            return true;
        }else{
            return false;
        }
    }

    public static IAppMapStackCollectDataStructure getNullInstance(){
        return kNullInstance;
    }

    /**
     * Get the secondary head owner from the edge
     * @return the secondary head owner or null
     */
    public IAppMapOwner getSecondaryHeadOwner(){
        return (IAppMapOwner) getProperties().get(OutOfTheBoxAppMapEdgeProperty.HeadOwner);
    }

    /** Get the secondary tail owner from the edge
     * @return the secondary tail owner or null
     */
    public IAppMapOwner getSecondaryTailOwner(){
        return (IAppMapOwner) getProperties().get(OutOfTheBoxAppMapEdgeProperty.TailOwner);
    }

    /**
     * The Date is wrapped without copying, so later changes to the caller's Date show in the
     * stored creation date.
     */
    public void setCreationDate(Date creationDate){
        setCreationDate(new AAppMapDate(creationDate));
    }
}
