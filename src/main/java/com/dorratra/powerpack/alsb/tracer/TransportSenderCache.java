/*
 * Keeps a per-thread map from an integer hash code to an EndpointCache, which holds a
 * business-service name, a URI and an inbound flag. Each thread gets its own HashMap on first
 * access, so threads never share entries and need no locking. removeCache drops the calling
 * thread's map, and the next access creates a fresh one. The single-field setters update an
 * existing entry in place, or else create an entry holding only that field.
 */
package com.dorratra.powerpack.alsb.tracer;

import java.util.HashMap;

/*
 * This class maintains a per-thread cache of 
 * hashcode and transport sender
 */
public class TransportSenderCache {

	/**
	 * initialValue runs on a thread's first get, and again on its next get after remove.
	 */
	private static ThreadLocal<HashMap<Integer,EndpointCache>> thLocal=new ThreadLocal<HashMap<Integer,EndpointCache>>(){
		@Override
		protected synchronized HashMap<Integer,EndpointCache> initialValue()
		{
			HashMap <Integer,EndpointCache> epcache=new HashMap<Integer,EndpointCache>();
			return epcache;
		}
	};
	
	
	private static HashMap<Integer,EndpointCache> getCache(){
		
		return thLocal.get();
	}
	
	public static void setEndpoint(int hashcode,EndpointCache epcache){
		getCache().put(hashcode, epcache);
	}
	
	public static EndpointCache getEndpoint(int hashcode){
		return getCache().get(hashcode);
	}
	
	public static int getSize(){
		return getCache().size();
	}
	
	public static boolean containsHashKey(int hashcode){
		return getCache().containsKey(hashcode);
	}
	
	public static void removeKey(int hashcode){
		getCache().remove(hashcode);
	}
	
	/**
	 * The name, inbound and URI getters read the matching field of the stored entry for that hash
	 * code.
	 */
	public static String getBusinessName(int hashcode){
		
		return getEndpoint(hashcode).getBsname();
	}
	
	public static boolean getInbound(int hashcode){
		
		return getEndpoint(hashcode).isInbound();
	}
	
	public static String getURI(int hashcode){
		
		return getEndpoint(hashcode).getUri();
	}
	
	/**
	 * Merging example: setUri(7, "u") then setBusinessName(7, "b") leaves one entry for 7 holding
	 * both values. A later setEndpoint(7, e) replaces that entry as a whole.
	 */
	public static void setBusinessName(int hashcode,String bsname){
		if(containsHashKey(hashcode))
		{
			getEndpoint(hashcode).setBsname(bsname);
		}
		else
		{
			EndpointCache endpoint=new EndpointCache();
			endpoint.setBsname(bsname);
			setEndpoint(hashcode, endpoint);
			
		}
	}
	
	public static void setUri(int hashcode,String uri){
		if(containsHashKey(hashcode))
		{
			getEndpoint(hashcode).setUri(uri);
		}
		else
		{
			EndpointCache endpoint=new EndpointCache();
			endpoint.setUri(uri);
			setEndpoint(hashcode, endpoint);
			
		}
	}
	
	public static void setInbound(int hashcode,boolean isInbound){
		if(containsHashKey(hashcode))
		{
			getEndpoint(hashcode).setInbound(isInbound);
		}
		else
		{
			EndpointCache endpoint=new EndpointCache();
			endpoint.setInbound(isInbound);
			setEndpoint(hashcode, endpoint);
			
		}
	}
	
	/**
	 * Only the calling thread's map is removed; other threads' maps are untouched.
	 */
	public static void removeCache(){
		thLocal.remove();
	}
}
