/*
 * A package-private singleton, created when the class loads, whose generateKey delegates on each
 * call to GUIDGenerator's shared instance.
 */
package com.dorratra.powerpack.siteminder.webagenttracer;

import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;

/**
 * Makes the CorGUID of a SiteMinder trace whose request carries none; the keys are those of the
 * agent's GUIDGenerator.
 */
final class GUIDKeyGenerator {
    private static final GUIDKeyGenerator sInstance = new GUIDKeyGenerator();

    private GUIDKeyGenerator() {
    }

    static GUIDKeyGenerator getInstance() {
        return sInstance;
    }

    String generateKey() {
        return GUIDGenerator.getInstance().generateKey();
    }
}
