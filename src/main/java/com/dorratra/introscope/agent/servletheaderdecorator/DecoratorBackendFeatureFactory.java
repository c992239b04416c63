/*
 * Supplies the blame stack with one DecoratorBackendFeature per thread through a ThreadLocal.
 * newFeature ignores its stack argument, so every stack on a thread shares the same instance that
 * ServletHeaderDecorator reads with getFeatureForCurrentThread.
 */
package com.dorratra.introscope.agent.servletheaderdecorator;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureFactory;

/**
 * Hands out one DecoratorBackendFeature per thread.
 */
public class DecoratorBackendFeatureFactory implements IBlameStackFeatureFactory {

    private static ThreadLocal featureLocal = new ThreadLocal () {
        protected Object initialValue() {
            return new DecoratorBackendFeature();
        }
    };
    
    public IBlameStackFeature newFeature(BlameStackFeatureBlameStack stack) {
        return getFeatureForCurrentThread();
    }
    
    /**
     * The cast is safe because initialValue only ever stores DecoratorBackendFeature objects.
     */
    public static DecoratorBackendFeature getFeatureForCurrentThread() {
        return (DecoratorBackendFeature)featureLocal.get();
    }
}
