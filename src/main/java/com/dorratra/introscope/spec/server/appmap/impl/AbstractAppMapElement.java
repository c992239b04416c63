package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.spec.server.appmap.IAppMapEdge;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.introscope.spec.server.appmap.IAppMapProperty;
import com.dorratra.introscope.spec.server.appmap.IAppMapVertex;
import com.dorratra.introscope.spec.server.appmap.IMetricPath;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * AbstractAppMapElement
 * The abstraction of the various application map entities.
 * It holds a map of common properties and a map of user defined properties.
 */
public class AbstractAppMapElement implements Externalizable,
		Cloneable {

	/**
	 * Implemented by the NoInfo singletons so that the shared instance
	 * can be restored after deserialization.
	 */
	public interface INoInfo {
		/**
		 * Must return the class's shared instance, not this object, so that readExternal can swap
		 * a deserialized copy for the singleton.
		 */
		public Object getNoInfoInstance();
	}
	
	/** A default AAppMapDate - NoInfo */
	public static final AAppMapDate NOINFO_DATE = NoInfoDate.getInstance();
	/** A default String - NoInfo */
	public static final String NOINFO_STRING = new String("NO INFO STRING");
	
	
	/** A default IAppMapEdgeOwnerType - NoInfo */
	public static final IAppMapEdge.IAppMapEdgeOwnerType NOINFO_EDGE_OWNER_TYPE = NoInfoAppMapEdgeOwnerType.getInstance();
	/** A default IAppMapOwner interface for an app map edge owner - NoInfo*/
	public static final IAppMapOwner NOINFO_EDGE_OWNER = NoInfoAppMapOwner.getInstance();
	/** A default IAppMapVertexType - NoInfo */
	public static final IAppMapVertex.IAppMapVertexType NOINFO_VERTEX_TYPE = NoInfoAppMapVertexType.getInstance();
	/** A default IAppMapVertexHierarchyLevel - NoInfo */
	public static final IAppMapVertex.IAppMapVertexHierarchyLevel NOINFO_VERTEX_HIERARCHY_LEVEL = NoInfoAppMapVertexHierarchyLevel.getInstance();
	/** A default IAppMapVertexAbstractionLevel - NoInfo */
	public static final IAppMapVertex.IAppMapVertexAbstractionLevel NOINFO_VERTEX_ABSTRACTION_LEVEL = NoInfoAppMapVertexAbstractionLevel.getInstance();
	
    
	/**
	 * A default set of metrics - NoInfo
	 */
    public static final Set<IMetricPath>  NOINFO_METRICS = NoInfoMetrics.getInstance();	
	
	/** 
	 * NO Info vertex, a single shared instance used wherever a vertex
	 * has no identifying information.
	 */
	public static final IAppMapVertex NOINFO_VERTEX = NoInfoAppMapVertex.getInstance();

	/**
	 * A class that inherits from an AbstractAppMapDate
	 * and encapsulates NoInfo capabilities.
	 */
	public static final class NoInfoDate extends AAppMapDate implements INoInfo {
	    /** No-arg constructor used for deserialization */
        public NoInfoDate() { }
        private NoInfoDate(long time) { super(time); }
        /**
         * The public no-arg constructor lets deserialization build a fresh copy; readExternal then
         * replaces that copy with this instance, so identity tests against NOINFO_DATE keep
         * working.
         */
        private static final NoInfoDate kInstance = new NoInfoDate(0L);

        public String toString() { return "NO INFO DATE"; }
        /** AbstractAppMapElement.INoInfo interface method */
        public Object getNoInfoInstance() { return kInstance; }
    
        /**
         * @return An instance of a NoInfo element for this type of appMapDate.
         */
        public static NoInfoDate getInstance() { return kInstance; }
	}
	
	/**
	 * A class that implements an IAppMapOwner with NoInfo capabilities.
	 */
	public static final class NoInfoAppMapOwner extends ANoInfo implements IAppMapOwner, INoInfo {
        private static final NoInfoAppMapOwner kInstance = new NoInfoAppMapOwner();

        /** AbstractAppMapElement.INoInfo interface method */
        public Object getNoInfoInstance() { return kInstance; }
    
        /**
         * @return An instance of a NoInfo element for this type of owner.
         */
        public static NoInfoAppMapOwner getInstance() { return kInstance; }
        
        public String toString() { return "NO INFO OWNER TYPE"; }

        /** IAppMapOwner interface method - Always 0 for NoInfoAppMapOwner */
        public long getId() { return 0L; }
        /** IAppMapOwner interface method - Always toString for NoInfoAppMapOwner*/
        public String getName() { return toString(); }
    	/** IAppMapOwner interface method - Always true for NoInfoAppMapOwner */
    	public boolean isNullInstance() { return true; }

    	/** Util method - Always FALSE for NoInfoAppMapOwner */
        public boolean isDelayedInstance() { return false; }
	}
	
	/**
	 * A class that implements an IAppMapEdgeOwnerType with NoInfo capabilities.
	 */
	public static final class NoInfoAppMapEdgeOwnerType extends ANoInfo implements IAppMapEdge.IAppMapEdgeOwnerType, INoInfo {
	    private static final NoInfoAppMapEdgeOwnerType kInstance = new NoInfoAppMapEdgeOwnerType();

        /** INoInfo interface method */
        public Object getNoInfoInstance() { return kInstance; }
    
        /**
         * @return An instance of a NoInfo element for this type of owner type.
         */
        public static NoInfoAppMapEdgeOwnerType getInstance() { return kInstance; }
        
        public String toString() { return "NO INFO EDGE OWNER TYPE"; }
	}

	/**
	 * A class that implements an IAppMapVertexType with NoInfo capabilities.
	 */
	public static final class NoInfoAppMapVertexType extends ANoInfo implements IAppMapVertex.IAppMapVertexType, INoInfo {
        private static final NoInfoAppMapVertexType kInstance = new NoInfoAppMapVertexType();

        /** INoInfo interface method */
        public Object getNoInfoInstance() { return kInstance; }
    
        /**
         * @return An instance of a NoInfo element for this type of vertex type.
         */
        public static NoInfoAppMapVertexType getInstance() { return kInstance; }
        
        public String toString() { return "NO INFO VERTEX TYPE"; }
	}

	/**
	 * A class that implements an IAppMapVertexHierarchyLevel with NoInfo capabilities.
	 */
	public static final class NoInfoAppMapVertexHierarchyLevel extends ANoInfo implements IAppMapVertex.IAppMapVertexHierarchyLevel, INoInfo {
        private static final NoInfoAppMapVertexHierarchyLevel kInstance = new NoInfoAppMapVertexHierarchyLevel();

        /** INoInfo interface method */
        public Object getNoInfoInstance() { return kInstance; }
    
        /**
         * @return An instance of a NoInfo element for this type of hierarchy level.
         */
        public static NoInfoAppMapVertexHierarchyLevel getInstance() { return kInstance; }

        public String toString() { return "NO INFO HIERARCHY LEVEL"; }

		/** IAppMapVertexHierarchyLevel interface - never a parent */
        public boolean isParentOf(IAppMapVertex.IAppMapVertexHierarchyLevel candidateChild) { return false;}
	}

	/**
	 * A class that implements an IAppMapVertexAbstractionLevel with NoInfo capabilities.
	 */
	public static final class NoInfoAppMapVertexAbstractionLevel extends ANoInfo implements IAppMapVertex.IAppMapVertexAbstractionLevel, INoInfo {
        private static final NoInfoAppMapVertexAbstractionLevel kInstance = new NoInfoAppMapVertexAbstractionLevel();

        /** INoInfo interface method */
        public Object getNoInfoInstance() { return kInstance; }
    
        /**
         * @return An instance of a NoInfo element for this type of abstraction level type.
         */
        public static NoInfoAppMapVertexAbstractionLevel getInstance() { return kInstance; }
        
        public String toString() { return "NO INFO ABSTRACTION LEVEL"; }
	}

	/**
	 * A vertex with NoInfo capabilities.
	 */	
	public static final class NoInfoAppMapVertex extends AAppMapVertex implements INoInfo {
        /**
         * Every NoInfo vertex shares the one NoInfoMetrics set. NOINFO_METRICS is declared before
         * NOINFO_VERTEX in the enclosing class, so it is already set when the shared vertex is
         * built through that field; keep that order.
         */
        public NoInfoAppMapVertex() {
            super();
            fMetrics = NOINFO_METRICS;
        }
        
        private static final NoInfoAppMapVertex kInstance = new NoInfoAppMapVertex();
        
        /** AbstractAppMapElement.INoInfo interface method */
        public Object getNoInfoInstance() { return kInstance; }
    
        /**
         * @return An instance of a NoInfo element for this type of appMapElement.
         */
        public static NoInfoAppMapVertex getInstance() { return kInstance; }

        public String toString() { return "NO INFO VERTEX"; }        
	}
   
   /**
    * The metrics set of the NoInfoAppMapVertex.
    */
   public static final class NoInfoMetrics extends HashSet<IMetricPath> implements INoInfo {
       
       /**
        * Starts empty. HashSet.equals compares contents, so any empty metrics set equals this one;
        * use == to detect the marker.
        */
       private static final NoInfoMetrics kInstance = new NoInfoMetrics();
       
       /**
        * INoInfo interface method
        * @return NO INFO METRICS as a constant object.
        */
       public Object getNoInfoInstance() { return kInstance; }
       
       public static NoInfoMetrics getInstance() { return kInstance; }
       
       public String toString() { return "NO INFO METRICS"; }
   }
	
	/**
	 * The properties common to all app map elements.
	 */
	public static class CommonAppMapProperties extends AAppMapPropertyEnum implements IAppMapProperty {

        /**
         * This constructor is only for serialization. 
         * To be instantiated only via the public fields.
         */
        public CommonAppMapProperties() { }
        
		private CommonAppMapProperties(String name) { super(name); }
		
		/**
		 * After readExternal the map keys are deserialized copies, so get(Label) and the other
		 * lookups find them only if AAppMapPropertyEnum's equals and hashCode match these by value
		 * rather than by identity.
		 */
		static public IAppMapProperty Label = new CommonAppMapProperties("Label");
		static public IAppMapProperty CreationDate = new CommonAppMapProperties("CreationDate");
		static public IAppMapProperty UpdateDate = new CommonAppMapProperties("UpdateDate");
		static public IAppMapProperty LastReportedDate = new CommonAppMapProperties("LastReportedDate");
	}
	
	/**
	 * Definition of all properties that are tied to the
	 * appmapelement
	 */
	private Map<IAppMapProperty, Object> fProperties = new HashMap<IAppMapProperty, Object>();

    /**
     * User defined properties tied to this application map element, be it a node or an edge.
     */
    private Map<String, String> fUserProperties = new HashMap<String, String>();

	/**
	 * Creation Date of this AppMapElement as specified by <code>IAppMapElement</code>
	 */
	public Date getCreationDate() {
		// The CreationDate property must be present and hold an AAppMapDate. A missing entry
		// throws NullPointerException. NOINFO_DATE satisfies the cast.
		return ((AAppMapDate) getProperties().get(CommonAppMapProperties.CreationDate)).getDateObject();
	}

	/**
	 * Properties of this AbstractAppMapElement as specified by <code>IAppMapElement</code>
	 * @return All properties of this element
	 */
	public Map<IAppMapProperty, Object> getProperties() { 
        // Returns the live map, so callers' changes write straight into this element. After
        // readExternal or setProperties it is the new map.
        return fProperties;
    }

    /** 
     * The method exposing the user defined properties of the application map element.
     * @return A map of user defined properties.
     */
    public Map<String, String> getUserDefinedProperties() {
        return fUserProperties;    
    }

	/**
	 * Replaces the properties map of this element.
	 */
	protected final void setProperties(Map<IAppMapProperty, Object> properties) { 
        // Stores the given reference, not a copy; later changes the caller makes to the map show
        // up here.
        fProperties = properties; 
    }
	
	/**
	 * Returns the date of the last update of this AppMapElement as specified by <code>IAppMapElement</code>
	 */
	public Date getUpdateDate() {
		// Same rule as getCreationDate: UpdateDate must hold an AAppMapDate.
		return ((AAppMapDate) getProperties().get(CommonAppMapProperties.UpdateDate)).getDateObject();
	}

	/**
	 * Returns the date of the last reporting of this AppMapElement
	 * as specified by <code>IAppMapElement</code>
	 */
	public Date getLastReportedDate() {
		// Same rule as getCreationDate: LastReportedDate must hold an AAppMapDate.
		return ((AAppMapDate) getProperties().get(CommonAppMapProperties.LastReportedDate)).getDateObject();
	}

	/**
	 * @return the label of this AppMapElement, or null if no label property is set.
	 */		
	public String getLabel() {
		return (String) getProperties().get(CommonAppMapProperties.Label);
	}

	/**
	 * Externalizable Interface Method
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Must read in the same order writeExternal writes: properties first, then user
		// properties.
		fProperties = (Map<IAppMapProperty, Object>) in.readObject();
		
		// Detect and resolve NO INFO singletons
		Iterator i = fProperties.entrySet().iterator();
		while(i.hasNext()) {
			Map.Entry<IAppMapProperty, Object> entry = (Map.Entry<IAppMapProperty, Object>) i.next();
			if (entry.getValue() != null &&
				entry.getValue() instanceof INoInfo) {
				// setValue does not change the map's structure, so it is allowed during iteration.
				// getNoInfoInstance returns the static singleton, so values compare == to the
				// NOINFO_* constants again.
				entry.setValue(((INoInfo)entry.getValue()).getNoInfoInstance());
			} else {
				// Any string equal to the marker text is swapped for NOINFO_STRING itself, so
				// identity checks hold after a round trip.
				if (entry.getValue() instanceof String &&
						entry.getValue().equals(NOINFO_STRING)) {
					entry.setValue(NOINFO_STRING);
				}
			}
		}
		
        fUserProperties = (Map<String, String>) in.readObject();
	}


	/**
	 * Externalizable Interface Method
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// The order here is the order readExternal reads in; change both together.
		out.writeObject(fProperties);
        out.writeObject(fUserProperties);
	}


	/**
	 * Cloneable Interface Method
	 */
	public Object clone() { 
		try {
			// Shallow copy: the clone shares fProperties and fUserProperties with the original, so
			// edits to either map show in both.
			return super.clone();
		} catch (CloneNotSupportedException impossible) {
			// Cannot happen, because this class implements Cloneable.
			throw new InternalError(impossible.toString());
		}
	}
}
