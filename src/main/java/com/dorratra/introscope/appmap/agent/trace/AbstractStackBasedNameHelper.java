/*
 * Implements the local owner storage of AbstractNameHelper on a Stack whose top is the current
 * owner. The subclass supplies the stack through getThreadLocalOwnerNameStack. Push and pop work
 * on that stack, and the read methods return null when it is missing or empty.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.List;
import java.util.Stack;

public abstract class AbstractStackBasedNameHelper extends AbstractNameHelper {
    protected IAppMapOwner protectedGetCurrentOwnerName() {
        IAppMapOwner result = null;
        Stack currentApplicationNameStack = getThreadLocalOwnerNameStack();
        if (currentApplicationNameStack != null && !currentApplicationNameStack.isEmpty()) {
            result = (IAppMapOwner)currentApplicationNameStack.peek();
        }
        
        return result;
    }

    protected List protectedGetCurrentOwnerNames() {
        List result = null;
        Stack currentApplicationNameStack = getThreadLocalOwnerNameStack();
        if (currentApplicationNameStack != null && !currentApplicationNameStack.isEmpty()) {
            // Returns the stack itself, so later pushes and pops show in any repository holding
            // this list.
            result = currentApplicationNameStack;
        }
        
        return result;
    }
    
    protected void setCurrentOwnerName(IAppMapOwner owner) {
        Stack currentApplicationNameStack = getThreadLocalOwnerNameStack();
        // Requires getThreadLocalOwnerNameStack to return a stack here; the null check used by the
        // other methods is absent.
        currentApplicationNameStack.push(owner); 
    }
    
    protected IAppMapOwner unsetCurrentOwnerName() {
        IAppMapOwner newCurrentApplicationName = null;
        Stack currentApplicationNameStack = getThreadLocalOwnerNameStack();
        // A missing or empty stack is left alone and null is returned. For [A, B], B is popped and
        // A is returned; for [A], A is popped and null is returned.
        if (currentApplicationNameStack != null && !currentApplicationNameStack.isEmpty()) {
            currentApplicationNameStack.pop();
            if (!currentApplicationNameStack.isEmpty()) {
                newCurrentApplicationName = (IAppMapOwner)currentApplicationNameStack.peek();
            }
        }
        
        return newCurrentApplicationName;
    }    
    
    
    protected abstract Stack getThreadLocalOwnerNameStack();
}
