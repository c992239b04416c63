package com.dorratra.diagnos.cmp.batch;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.apply.MethodSettingsApplier;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.util.adt.IFlushable;
import com.dorratra.util.adt.NonSyncLRUCache;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

/**
 * Caches, per class name, which tracers matched a class and which were skipped because of their
 * tracer group, so later passes over the same class reuse the answers. Capacity is fixed at
 * construction, and the cache is not synchronized.
 */
public class MethodSpanningCache implements IFlushable {
	private final ICompilerLog fLog;

	private final NonSyncLRUCache fCache;

	private long fHit;
	private long fMiss;
	

	public MethodSpanningCache(ICompilerLog log, int size) {
		fLog = log;
		fCache = new NonSyncLRUCache(size);
		
	}

	/**
	 * The size is read before clearing, so the log reports how many entries were dropped.
	 */
	public void IFlushable_flush() {
		int x = fCache.size();
		fCache.clear();
		fLog.ICompilerLog_logMessage("Method spanning cache was flushed:::" + x + " elements removed");
	}

	/**
	 * we are trying to avoid computing certain expensive method evaluating
	 * scenarios more than once. As a result, as we compute results for each
	 * tracer matcher over the course of the class matching loop, if the
	 * matcher's class matcher matches this class, we record that fact in two
	 * bitmaps (one for a positive match, one for a skipping due to the tracer
	 * groups on that tracer. Once processing is complete for the entire
	 * file(all tracers are processed for matcher matching and the appropriate
	 * tracer groups get "applied" in the compiler loop), we turn that cache
	 * line from 'being built' into a 'final cache line.' We will cache then
	 * right back in the cache at this point.
	 */
	public IMethodSpanningCacheLine getCacheLine(IModeledClass modeledClass,
			int tracerCount) {
		IClassName key = modeledClass.getClassName();
		IMethodSpanningCacheLine cacheLine = (IMethodSpanningCacheLine) fCache
				.get(key);
		String word = "none";
		if (cacheLine == null) {
			fMiss++;
			word = "miss";
			// On a miss, a fresh builder is returned but not stored. It enters the cache only
			// through commitCacheLine.
			cacheLine = new CacheLineBuilder(fLog, modeledClass,tracerCount);
		} else {
			word = "hit";
			fHit++;
		}

		return cacheLine;
	}

	/**
	 * Only a builder needs a commit. A line taken from the cache reports false, so it is not put
	 * back.
	 */
	public void commitCacheLine(IModeledClass modeledClass,IMethodSpanningCacheLine cacheLine) {
		if (cacheLine.needsCommit()) {
			IMethodSpanningCacheLine commitedCopy = cacheLine.commit();
			fCache.put(modeledClass.getClassName(), commitedCopy);
		}
	}
	
	public void invalidateMethodSpanningCache(){
		fCache.clear();
	}

	/**
	 * Records answers as they are computed. After commit its bit sets belong to the finished line
	 * and its own references are cleared, so the builder must not be queried again.
	 */
	private static class CacheLineBuilder implements IMethodSpanningCacheLine {
		private final ICompilerLog fLog;
		private final IModeledClass fModeledClass;

		private BitSet fTracerGroupSkips;

		private BitSet fTracerMatches;

		private final HashMap fMap;
		
		private boolean fCommitted;

		public CacheLineBuilder(ICompilerLog log,IModeledClass targetClass,
				int tracerCount) {
			fLog = log;
			fModeledClass = targetClass;
			fMap = new HashMap();
			
			fTracerGroupSkips = new BitSet(tracerCount);
			fTracerMatches = new BitSet(tracerCount);
		}

		private void cleanupBits(){
			fTracerGroupSkips = null;
			fTracerMatches = null;
		}
		
		public boolean doesTracerMatchClass(MethodTracer tracer, int tracerIndex) {
			Assertion.wilyAssert(false);
			Assertion.wilyAssert(false);

			boolean result = tracer.getClassMatcher().IClassMatcher_matches(fModeledClass);
			if (result) {
				fTracerMatches.set(tracerIndex);
			}
			return result;
		}
		
		public boolean shouldSkipClassForTracerGroup(TracerGroup group, MethodSettingsApplier applier,int tracerIndex) {
			Assertion.wilyAssert(false);
			Assertion.wilyAssert(false);
			
			// Each group's answer is remembered for this class, so the applier runs at most once
			// per group even when several tracers share that group.
			Boolean wrappedResult = (Boolean)fMap.get(group);
			if(wrappedResult == null){
				boolean result = applier.shouldSkipClassForTracerGroup(group);
				wrappedResult = result ? Boolean.TRUE : Boolean.FALSE;
				fMap.put(group,wrappedResult);
			}

			boolean finalAnswer = wrappedResult == Boolean.TRUE; 
			if(finalAnswer){
				fTracerGroupSkips.set(tracerIndex);
			}
			return finalAnswer;
		}

		public boolean needsCommit() {
			return !fCommitted;
		}

		public IMethodSpanningCacheLine commit() {
			// Commit is one-shot; a second call throws.
			if (!needsCommit()) {
				throw new IllegalStateException();
			}
			FinishedCacheLine finishedLine = new FinishedCacheLine(
					fTracerGroupSkips, fTracerMatches,fLog);
			cleanupBits();
			fCommitted = true;
			return finishedLine;
		}
	}

	private static class FinishedCacheLine implements IMethodSpanningCacheLine {
		private final ICompilerLog fLog;

		/**
		 * Shared by every finished line, so identical bit patterns are stored only once. Entries
		 * are only ever added, and a flush does not clear this list.
		 */
		private final static ArrayList fBitSetCache = new ArrayList();

		private static int kHitCount;
		private static int kMissCount;
		
		private final BitSet fTracerGroupSkips;

		private final BitSet fTracerMatches;


		public FinishedCacheLine(BitSet tracerGroupSkips,BitSet tracerMatches,
				ICompilerLog log) {
			Assertion.wilyAssert(false);
			Assertion.wilyAssert(false);
			fLog = log;

			fTracerGroupSkips = retrieveCachedCopyIfExists(tracerGroupSkips);
			fTracerMatches = retrieveCachedCopyIfExists(tracerMatches);
			tracerGroupSkips = null;
			tracerMatches = null;
			
		}

		/**
		 * This is a linear scan using BitSet.equals, which compares only the set bits. For
		 * example, {2,5} built with a tracer count of 8 equals {2,5} built with 64, so both lines
		 * share one instance.
		 */
		BitSet retrieveCachedCopyIfExists(BitSet bits) {
			for (int x = 0; x < fBitSetCache.size(); x++) {
				BitSet cache = (BitSet) fBitSetCache.get(x);
				if (bits.equals(cache)) {
					return cache;
				}
			}

			fBitSetCache.add(bits);
			return bits;
		}


		/**
		 * The tracer argument is ignored. The answer comes only from the bits recorded at commit,
		 * so tracerIndex must be the index used while building.
		 */
		public boolean doesTracerMatchClass(MethodTracer t,int tracerIndex) {
			return fTracerMatches.get(tracerIndex);
		}
		
		/**
		 * The group and applier are ignored, and the stored skip bit for this tracer index is the
		 * whole answer.
		 */
		public boolean shouldSkipClassForTracerGroup(TracerGroup group,MethodSettingsApplier applier,int tracerIndex) {
			return fTracerGroupSkips.get(tracerIndex);
		}

		public boolean needsCommit() {
			return false;
		}

		public IMethodSpanningCacheLine commit() {
			return this;
		}
	}
}
