/*
 * Keeps a process-wide static map from an integer hash key to a proxy name, shared by every
 * thread. Hashtable synchronizes each single call, but a containsHashKey check followed by
 * setProxyName is two separate calls.
 */
package com.dorratra.powerpack.alsb.tracer;

import java.util.Hashtable;

/*
 * This class maintains a cache of 
 * hashcode and proxy name
 */
public class ProxyCache {

	/**
	 * Entries stay until remove is called for their key. Hashtable rejects null keys and values,
	 * so put throws NullPointerException on a null name.
	 */
	private static Hashtable<Integer,String> proxyMap=new Hashtable<Integer,String>();
	
	private static Hashtable<Integer,String> getCache(){
		return proxyMap;
	}
	
	public static void setProxyName(int hashKey,String proxyName){
		getCache().put(hashKey, proxyName);
	}
	
	public static String getProxyName(int hashKey){
		return getCache().get(hashKey);
	}
	
	public static boolean containsHashKey(int hashKey){
		return getCache().containsKey(hashKey);
	}
	
	public static void remove(int hashKey){
		getCache().remove(hashKey);
	}
	
	public static int getSize(){
		return getCache().size();
	}
}
