/*
 * Passes per-call state from BSStartTracer to BSReturnTracer through one static concurrent map
 * from an integer hash key to a BusinessNameTimeBean. Each setter creates the bean on first use,
 * so the name, the time and the cross-process data can be stored in any order under the same key.
 * The getters return 0 or null when there is no entry. An entry stays until deleteOutid removes
 * it.
 */
package com.dorratra.powerpack.alsb.tracer;

import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;

import java.util.concurrent.ConcurrentHashMap;

public final class IdStore {

	 private static ConcurrentHashMap<Integer,BusinessNameTimeBean> _outId = new ConcurrentHashMap<Integer,BusinessNameTimeBean>();

	public static void time2IdHash(int id,long time ){
		BusinessNameTimeBean _hashvalue=_outId.get(id);
		if(_hashvalue==null){
			_hashvalue=new BusinessNameTimeBean();
			_outId.put(id, _hashvalue);
		}
		_hashvalue.setTime(time);
		
	}
	
	public static void Bsname2IdHash(int id,String name ){
		BusinessNameTimeBean _hashvalue=_outId.get(id);
		if(_hashvalue==null){
			_hashvalue=new BusinessNameTimeBean();
			_outId.put(id, _hashvalue);
		}
		_hashvalue.setName(name);
		
	}
	
	public static void CorId2IdHash(int id,SharedCrossProcessData name ){
		BusinessNameTimeBean _hashvalue=_outId.get(id);
		if(_hashvalue==null){
			_hashvalue=new BusinessNameTimeBean();
			_outId.put(id, _hashvalue);
		}
		_hashvalue.setCorid(name);
		
	}
	
	public static long getTime4mIdHash(int id){
		BusinessNameTimeBean bean=_outId.get(id);
		if(bean!=null)
		return bean.getTime();
		else
			return 0;
	}
	
	public static String getBsName4mIdHash(int id){
		BusinessNameTimeBean bean=_outId.get(id);
		if(bean!=null)
		return bean.getName();
		else
			return null;
	}
	
	
	public static SharedCrossProcessData getCorid4mIdHash(int id){
		BusinessNameTimeBean bean=_outId.get(id);
		if(bean!=null)
		return bean.getCorid();
		else
			return null;
	}
	
	/**
	 * Removing a key that is not present leaves the map unchanged.
	 */
	public static void deleteOutid(int hashcode){
		_outId.remove(hashcode);
		
	}
	
	public static int getSize(){
		return _outId.size();
		
	}
	
}
