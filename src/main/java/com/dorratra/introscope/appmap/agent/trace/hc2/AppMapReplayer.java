/*
 * Replays app map tracers recorded on ancestor invocations onto an app map stack, so that later
 * work (the subclass's executeAppMap or a socket helper) runs while those tracers are active. Each
 * entry point checks the stack parent and finds IAppMapReplayerTracer tracers by walking up from
 * it. It starts them with replay_startTrace, runs the work, and then stops them through a linked
 * chain of callbacks that call replay_shutdown. Application name tracers are started from the
 * outermost ancestor inward, together with at most one other tracer: the first one, searching
 * outward from the stack parent, whose start returns true. Any Throwable except ThreadDeath is
 * caught and reported to the feedback channel when one exists.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.probe.net.ManagedSocketMapHelper;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SafeFeedbackWrapper;

import java.util.Stack;

public abstract class AppMapReplayer
{
    private final static Module kModule = new Module("AppMapReplayer");
    /**
     * Null when the agent or its feedback channel is unavailable; every report below checks for
     * null before using it.
     */
    private final static IModuleFeedbackChannel fFeedback;
    
	static {
	    // Builds the channel in a local first so the final field is assigned once, after the try;
	    // an AgentNotAvailableException leaves it null.
	    IModuleFeedbackChannel workFeedback = null;
	    try {
		        IAgent agent = AgentShim.getAgent();
		        if (agent != null) {
		            final IModuleFeedbackChannel nativeFeedback = AgentShim.getAgent().IAgent_getModuleFeedback();
		            if (nativeFeedback != null) {
		                // Wraps the agent's channel together with its guaranteed counter; the
		                // anonymous subclass leaves doOnMaxError empty.
		                workFeedback = new SafeFeedbackWrapper(nativeFeedback, agent.IAgent_getGuaranteedCounter(), 20)
		                {
		                    public void doOnMaxError(int kMaxReportedErrors) {
		                    }
		                };
		            }
		        }
	    } catch (AgentNotAvailableException e) {
	    }
	    
	    fFeedback = workFeedback;
	}

    
	/**
	 * Called by replayAppMapOnStack after the replayed tracers are started and before their
	 * callbacks are shut down, so they are active on fStack for this work.
	 */
	abstract public void executeAppMap(IAppMapStack fStack);
	
    /**
     * Delegates with substractLastParentTracerData false, so the full search for a previous
     * non-name tracer runs.
     */
    public void replayAppMapOnStack(final IStackType fStackType, InvocationData fStackParent, int index) {
        try {
        	replayAppMapOnStack(fStackType, fStackParent, index, false);
        } catch (ThreadDeath e) {
            throw e; 
        } catch (Throwable t) {
            if (fFeedback != null) {
                fFeedback.error(kModule, "Error while replying app map " + t.getMessage());
                fFeedback.debug(kModule, "Error while replying app map", t);
            }
        }
    }

	
	/**
	 * Does nothing when there is no stack parent or its transaction was aborted. When
	 * substractLastParentTracerData is true only application name tracers are replayed; otherwise
	 * one non-name tracer found before index is replayed with them.
	 */
	public void replayAppMapOnStack(final IStackType fStackType, InvocationData fStackParent, int index, boolean substractLastParentTracerData) {
	    try {
	        if(fStackParent == null || fStackParent.isTransactionAborted()){
	            return;
	        }
	        final IAppMapStack fStack = AppMapService.getStack(fStackType);
	        //Search for previous tracer 
	        AppMapReplayerTracerCallback callback = searchPreviousTracerAndExecute(fStackType, fStack, fStackParent, index,
	        		substractLastParentTracerData);
	        executeAppMap(fStack);
	        if(callback != null) {
	            // Stops the started tracers in chain order: the non-name tracer first, then the
	            // name tracers in the order they started.
	            callback.shutdown();
	        }
	    } catch (ThreadDeath e) {
	        throw e; 
	    } catch (Throwable t) {
	        if (fFeedback != null) {
	            fFeedback.error(kModule, "Error while replying app map " + t.getMessage());
	            fFeedback.debug(kModule, "Error while replying app map", t);
	        }
	    }
	}
	
	private static AppMapReplayerTracerCallback searchPreviousTracerAndExecuteOld(final IStackType fStackType,
			final IAppMapStack fStack, InvocationData fStackParent, final int index) {
	    InvocationData pivot = fStackParent;
		AppMapReplayerTracerCallback result = null;
		boolean isCurrentData = index >= 0;
		while(pivot != null) {
		    final ITracer tracers[]= pivot.getTracersByType( iAppMapReplayerTracerClass == null ? iAppMapReplayerTracerClass = classForName( "com.dorratra.introscope.appmap.agent.trace.hc2.IAppMapReplayerTracer" ) : iAppMapReplayerTracerClass );
	        for(int i=0; i < (isCurrentData ? index : tracers.length); i++){
	            if(tracers[i] != null){
	                IAppMapReplayerTracer previousAppMapTracer = (IAppMapReplayerTracer)tracers[i];
	                if (previousAppMapTracer.actsOnStack(fStackType)) {
	                    if(!previousAppMapTracer.isAppMapNameTracer()) {
	                    	AppMapReplayerTracerCallback appmapnamecallbacks = doAppNamesReplay(fStackParent, fStackType, fStack);
	                    	if(previousAppMapTracer.replay_startTrace(i, pivot, fStack)){
	                    	    final int j = i;
	                    	    final InvocationData previousData = pivot;
	                    	    final IAppMapReplayerTracer pt = previousAppMapTracer;
	                    	    result = new AppMapReplayerTracerCallback(){
									void doShutdown() {
										pt.replay_shutdown(j, previousData, fStack);
									}
	                    	    };
	                    	    result.nextCallback = appmapnamecallbacks;
	                    	    break;
	                    	} else {
	                    		if (appmapnamecallbacks != null) {
	                    			appmapnamecallbacks.shutdown();
	                    		}	                    		
	                    	}
	                    }
	                }
	            }
	        }
	        pivot = getParent(pivot);
    	    isCurrentData = false;
		}
		 if(result == null) {
	    	  return doAppNamesReplay(fStackParent, fStackType, fStack);
	     }
		return result;
	}
	
	/**
	 * Returns the nearest ancestor of cursor, never cursor itself, that is an InvocationData
	 * carrying the IAppMapReplayerTracer factory class, skipping other stack elements; null when
	 * the chain ends. Each step counts, and going past StackRecursionHelper.kMaxRecursive throws
	 * TransactionTransitionException, so a cyclic parent chain cannot loop forever.
	 */
	private static InvocationData getParent(InvocationData cursor) 
	{
	        int stackRecursionCounter = 0;
	        Object pivot = cursor;
	        do
	        {
	        	Object parent = ((IStackElement)pivot).getParent();
	        	if (parent != null && parent instanceof InvocationData && ((InvocationData)parent).hasTraceFactoryClass(iAppMapReplayerTracerClass == null ? iAppMapReplayerTracerClass = classForName( "com.dorratra.introscope.appmap.agent.trace.hc2.IAppMapReplayerTracer" ) : iAppMapReplayerTracerClass)) {
	        		return (InvocationData)parent;
	        	}
	            if( stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive ) {
	                throw new TransactionTransitionException("Exceeded depth of stack, most likely because the stack is corrupted.");
	            }
	            pivot = parent;
	        } while( pivot != null );
	        return null;
	 }
	
	
	/**
	 * Follows getAppMapParent links rather than stack parents and returns the first one carrying
	 * the IAppMapReplayerTracer factory class, or null; unlike getParent it has no depth limit.
	 */
	private static InvocationData getAppMapParent(InvocationData cursor) 
	{
	        InvocationData pivot = cursor;
	        do
	        {
	        	pivot = pivot.getAppMapParent();
		        if (pivot != null && pivot.hasTraceFactoryClass(iAppMapReplayerTracerClass == null ? iAppMapReplayerTracerClass = classForName( "com.dorratra.introscope.appmap.agent.trace.hc2.IAppMapReplayerTracer" ) : iAppMapReplayerTracerClass )) {
		        	return pivot;
		        }
	        } while( pivot != null );
	        return null;
	 }
	
	/**
	 * With revertLatestTracer true, only application name tracers are replayed. Otherwise pivots
	 * go from fStackParent outward through getParent; for each non-name candidate acting on
	 * fStackType, the whole ancestor chain is replayed outermost first, starting name tracers and
	 * starting the candidate when its own slot is reached. If the candidate's start fails, its
	 * name tracers are shut down and the next candidate is tried; if none succeeds,
	 * doAppNamesReplay is the fallback.
	 */
	private static AppMapReplayerTracerCallback searchPreviousTracerAndExecute(final IStackType fStackType, final IAppMapStack fStack, 
			InvocationData fStackParent, final int index, final boolean revertLatestTracer) {
		if (revertLatestTracer) {
			return doAppNamesReplay(fStackParent, fStackType, fStack);
		}
	    InvocationData pivot = fStackParent;
		AppMapReplayerTracerCallback result = null;
		// Example: with index 3, fStackParent's slots 0 to 2 are candidates; with index -1 the
		// flag is false and all slots are. The flag is cleared after the first pivot.
		boolean isCurrentData = index >= 0;
		while(pivot != null) {
		     final ITracer tracers[]= pivot.getTracersByType( iAppMapReplayerTracerClass == null ? iAppMapReplayerTracerClass = classForName( "com.dorratra.introscope.appmap.agent.trace.hc2.IAppMapReplayerTracer" ) : iAppMapReplayerTracerClass );
	         for(int i=0; i < (isCurrentData ? index : tracers.length); i++){
	        	 if(tracers[i] != null){
	                IAppMapReplayerTracer previousAppMapTracer = (IAppMapReplayerTracer)tracers[i];
	                if (previousAppMapTracer.actsOnStack(fStackType)) {
	                    if(!previousAppMapTracer.isAppMapNameTracer()) {
	                    	// Rebuilt for each candidate because the previous attempt popped it
	                    	// empty.
	                    	final Stack stack = getReverseStackOnCursor(fStackParent);
	                    	InvocationData cursorForApplicationNameTracers = null;
	                    	AppMapReplayerTracerCallback appMapApplicationNameTracersCallback = null;
	    	    			while(!stack.empty()) {
	    	    				cursorForApplicationNameTracers = (InvocationData)stack.pop();
	    	    				final ITracer appMapReplayerTracers[]= cursorForApplicationNameTracers.getTracersByType( iAppMapReplayerTracerClass == null ? iAppMapReplayerTracerClass = classForName( "com.dorratra.introscope.appmap.agent.trace.hc2.IAppMapReplayerTracer" ) : iAppMapReplayerTracerClass );
		    	    			for(int k = 0; k < appMapReplayerTracers.length; k++){
		    	    				//Start the previous tracer once its position on the stack is reached
		    	    				if (cursorForApplicationNameTracers == pivot && k == i && result == null && previousAppMapTracer.replay_startTrace(i, pivot, fStack)) {
		                        	    final int j = i;
		                        	    final InvocationData previousData = pivot;
		                        	    final IAppMapReplayerTracer pt = previousAppMapTracer;
		                        	    result = new AppMapReplayerTracerCallback(){
											void doShutdown() {
												pt.replay_shutdown(j, previousData, fStack);
											}
		                        	    };
		                        	    // If name tracers already started, the candidate becomes
		                        	    // the head pointing at their chain; otherwise it becomes
		                        	    // the head itself and later name tracers are appended
		                        	    // after it. Either way result stops the candidate first,
		                        	    // then the name tracers in start order.
		                        	    if(appMapApplicationNameTracersCallback != null) {
		                        	    	result.nextCallback = appMapApplicationNameTracersCallback;
		                        	    } else {
		                        	    	appMapApplicationNameTracersCallback = result;
		                        	    }
		    	    				}
	                    	    	// On fStackParent only slots below index, or below i when
	                    	    	// index is negative, are replayed; on outer invocations every
	                    	    	// slot is. Example: index 2 replays name tracers in slots 0
	                    	    	// and 1 of fStackParent only.
	                    	    	if(appMapReplayerTracers[k] != null && 
	                    	    			    ((cursorForApplicationNameTracers != fStackParent) ||
			    	    				        (cursorForApplicationNameTracers == fStackParent && index >= 0 && k < index) ||
			    	    				        (cursorForApplicationNameTracers == fStackParent && index < 0 && k < i))) {
			    	    				IAppMapReplayerTracer appMapApplicationNameTracer = (IAppMapReplayerTracer)appMapReplayerTracers[k]; 
									    		if(appMapApplicationNameTracer.actsOnStack(fStackType) && appMapApplicationNameTracer.isAppMapNameTracer()) {
									    		    // The start result is ignored; a shutdown callback
									    		    // is queued either way.
									    		    appMapApplicationNameTracer.replay_startTrace(k, cursorForApplicationNameTracers, fStack);
									    	    	final int finalIndex = k;
									    	    	final InvocationData finalData = cursorForApplicationNameTracers;
									    	    	final IAppMapReplayerTracer finalTracer = appMapApplicationNameTracer;
									    	    	if(appMapApplicationNameTracersCallback == null) {
									    	    		appMapApplicationNameTracersCallback = new AppMapReplayerTracerCallback() {
									    	    			void doShutdown() {
									    	    				finalTracer.replay_shutdown(finalIndex, finalData, fStack);
									    	    			}
									    	    		};
									    	    	} else {
									    	    		appendCallback(appMapApplicationNameTracersCallback, new AppMapReplayerTracerCallback() {
									    	    			void doShutdown() {
									    	    				finalTracer.replay_shutdown(finalIndex, finalData, fStack);
									    	    			}
									    	    		});
									    	    	}
							    		    	}
			                       	    	}
				    	    			}
	    	    				}
								// A failed candidate leaves no tracer running: name tracers
								// started during this walk are shut down before the next
								// candidate; on success the break leaves the slot loop and the
								// check below leaves the pivot loop.
								if(result == null) {
	      	                    	if (appMapApplicationNameTracersCallback != null) {
	      	                    		appMapApplicationNameTracersCallback.shutdown();
	      	                    	}	                    		
	                        	} else {
	                        		break;
	                        	}
	    	    			}
	                    }      
	                }
	            }
	            if(result!= null) {
	        		break;
	        	} else {
	        		// From the next ancestor on, every slot is a candidate.
	        		pivot = getParent(pivot);
		    	    isCurrentData = false;
	        	}
	        }
		 	if(result == null) {
		    	  // No non-name tracer could start anywhere, so only the name tracers of the whole
		    	  // chain are replayed.
		    	  return doAppNamesReplay(fStackParent, fStackType, fStack);
		     }
			return result;
	}
	
	/**
	 * Starts every application name tracer acting on fStackType on cursor and its ancestors,
	 * outermost invocation first and lowest slot first, with no index limit on cursor. Returns the
	 * head of a chain that shuts them down in that same order, or null when none was found.
	 */
	private static AppMapReplayerTracerCallback doAppNamesReplay(InvocationData cursor, final IStackType fStackType, final IAppMapStack fStack) {
		final Stack stack = getReverseStackOnCursor(cursor);
    	InvocationData cursorForApplicationNameTracers = null;
    	AppMapReplayerTracerCallback appMapApplicationNameTracersCallback = null;
    	//Execute all parents appmaps tracers
		while(!stack.empty()) {
			cursorForApplicationNameTracers = (InvocationData)stack.pop();
			final ITracer appMapReplayerTracers[]= cursorForApplicationNameTracers.getTracersByType( iAppMapReplayerTracerClass == null ? iAppMapReplayerTracerClass = classForName( "com.dorratra.introscope.appmap.agent.trace.hc2.IAppMapReplayerTracer" ) : iAppMapReplayerTracerClass );
	    	for(int k = 0; k < appMapReplayerTracers.length; k++){
	    		if(appMapReplayerTracers[k] != null) {
	 		       IAppMapReplayerTracer appMapApplicationNameTracer = (IAppMapReplayerTracer)appMapReplayerTracers[k]; 
	    		   if(appMapApplicationNameTracer.actsOnStack(fStackType) && appMapApplicationNameTracer.isAppMapNameTracer()) {
	    		    appMapApplicationNameTracer.replay_startTrace(k, cursorForApplicationNameTracers, fStack);
	    	    	final int finalIndex = k;
	    	    	final InvocationData finalData = cursorForApplicationNameTracers;
	    	    	final IAppMapReplayerTracer finalTracer = appMapApplicationNameTracer;
	    	    	if(appMapApplicationNameTracersCallback == null) {
	    	    		appMapApplicationNameTracersCallback = new AppMapReplayerTracerCallback() {
	    	    			void doShutdown() {
	    	    				finalTracer.replay_shutdown(finalIndex, finalData, fStack);
	    	    			}
	    	    		};
	    	    	} else {
	    	    		// appendCallback walks to the tail each time, so building a chain of n
	    	    		// callbacks takes on the order of n squared steps.
	    	    		appendCallback(appMapApplicationNameTracersCallback, new AppMapReplayerTracerCallback() {
	    	    			void doShutdown() {
	    	    				finalTracer.replay_shutdown(finalIndex, finalData, fStack);
	    	    			}
	    	    		});
	    	    	}
	    		   }
	    		}
			}
    	}
    	return appMapApplicationNameTracersCallback;
	}

	/**
	 * Links callback at the end of the chain that starts at head.
	 */
	private static void appendCallback(AppMapReplayerTracerCallback head, AppMapReplayerTracerCallback callback) {
		while (head.nextCallback != null) {
			head = head.nextCallback;
		}
		head.nextCallback = callback;
	}


	/**
	 * Pushes cursor first and then each ancestor found by getParent, so popping yields the
	 * outermost ancestor first and cursor last. Example: cursor C under B under A pops A, B, C.
	 */
	private static Stack getReverseStackOnCursor(InvocationData pivot) {
		Stack stack = new Stack();
		//We need to obtain the latest tracers on stack, reverse
		while(pivot != null) {
			stack.push(pivot);
	        pivot = getParent(pivot);
		}
		return stack;
	}
	
	/**
	 * Replays the app map tracers found on the ancestors of the stack parent and lets the socket helper act on the resulting stack.
	 * @param fOwner owner of the socket, used with fLevel to obtain the stack type
	 * @param fLevel level of the stack
	 * @param fStackParent stack parent whose ancestors are searched for app map tracers
	 * @param tracerIndex index of the current tracer in fStackParent
	 * @param fSocketHelperReplayer callback executed on the app map stack
	 */
	public static void replayForSockets(final String fOwner,
            final String fLevel, final InvocationData fStackParent, final Integer tracerIndex,
            ManagedSocketMapHelper.ManagedSocketHelperReplayer fSocketHelperReplayer) {
        try {
        	if(fStackParent == null || fStackParent.isTransactionAborted()){
        	    return;
        	}
        	// The stack type is derived from level and owner instead of being passed in.
        	final IStackType fStackType = AppMapService.getStackType(fLevel, fOwner);
        	final IAppMapStack fStack = AppMapService.getStack(fStackType);
        	// The full previous-tracer search always runs here, since revertLatestTracer is false.
        	AppMapReplayerTracerCallback callback = searchPreviousTracerAndExecute(fStackType, fStack, fStackParent, tracerIndex, false);
        	fSocketHelperReplayer.executeOnStack(fStack);
        	if(callback != null) {
        	    callback.shutdown();
        	}
        } catch (ThreadDeath e) {
            throw e; 
        } catch (Throwable t) {
            if (fFeedback != null) {
                fFeedback.error(kModule, "Error while replying app map " + t.getMessage());
                fFeedback.debug(kModule, "Error while replying app map", t);
            }
        }
    }
	
	/**
	 * Collects app map invocations from the top of VirtualStack outward through getAppMapParent
	 * links, then visits them outermost first, ensuring each has a cross-process cache and letting
	 * each application name tracer write into cache via replay_crossProcess. Unlike the other
	 * replays, tracers are not filtered by stack type and nothing is started or shut down.
	 */
	public static void replayAppNamesCrossProcess(IAgent fAgent, SharedCrossProcessData cache) {
		 try {
			 InvocationData pivot = VirtualStack.peekAppMap();
			 	Stack stack = new Stack();
		    	//We need to obtain the latest tracers on stack, reverse
				while(pivot != null) {
					stack.push(pivot);
			        pivot = getAppMapParent(pivot);    			
				}
				if(!stack.isEmpty()) {
					// The agent triplet is pushed only when at least one app map invocation was
					// found, before any name tracer replays.
					AppMapApplicationNameTracer.pushAgentTriplet(fAgent, cache);
				}
				InvocationData cursor = null;
		    	while(!stack.empty()) {
		    		cursor = (InvocationData)stack.pop();
		    		cursor.ensureCrossProcessCache();
				    final ITracer tracers[]= cursor.getTracersByType( iAppMapReplayerTracerClass == null ? iAppMapReplayerTracerClass = classForName( "com.dorratra.introscope.appmap.agent.trace.hc2.IAppMapReplayerTracer" ) : iAppMapReplayerTracerClass );
			    	for(int i=0; i < tracers.length; i++){
			    		if(tracers[i] != null){
			    			IAppMapReplayerTracer appMapApplicationNameTracer = (IAppMapReplayerTracer)tracers[i]; 
			    		    if(appMapApplicationNameTracer.isAppMapNameTracer()) {
			    		    	// Name tracers are replayed through AppMapApplicationNameTracer,
			    		    	// the class that provides replay_crossProcess.
			    		    	AppMapApplicationNameTracer tracer = (AppMapApplicationNameTracer)appMapApplicationNameTracer;    		    
			    		    	tracer.replay_crossProcess(cursor, cache);
			    		 	}
			    		}
					}
		    	}
				} catch (ThreadDeath e) {
					throw e; 
				} catch (Throwable t) {
					if (fFeedback != null) {
						fFeedback.error(kModule, "Error while replying app map " + t.getMessage());
						fFeedback.debug(kModule, "Error while replying app map", t);
					}
				}
	}
	
	
	/**
	 * Singly linked list of stop actions; shutdown runs this node's doShutdown and then recurses
	 * into nextCallback, so recursion depth grows with chain length and an exception from one node
	 * stops the rest.
	 */
	abstract static class AppMapReplayerTracerCallback {
	
		AppMapReplayerTracerCallback nextCallback;
	
		abstract void doShutdown();
		
		void shutdown() {
			doShutdown();
			if(nextCallback != null) {
				nextCallback.shutdown();	
			}
		}
	}


	/**
	 * Lazily cached Class of IAppMapReplayerTracer, filled by the ternaries at each use; it is not
	 * synchronized, so concurrent first uses may each load it before storing.
	 */
	static Class iAppMapReplayerTracerClass;


	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError carrying it as cause,
	 * so the lazy lookups can sit inside expressions.
	 */
	static Class classForName(final String pClass)
	{
	  try
	  {
	    return Class.forName( pClass );
	  }
	  catch( ClassNotFoundException e )
	  {
	    final NoClassDefFoundError ncdfe = new NoClassDefFoundError();
	    throw (NoClassDefFoundError)ncdfe.initCause( e );
	  }
	}
}
