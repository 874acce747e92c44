/*
 * Checks that the mod, once started through TestHost, reports itself initialized, exposes the very
 * optimization manager TestHost returned, and has an async pool.
 */
package org.belvadex;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BelvaDexModTest {
    @Test
    void setupEventInitializesTheOptimizationManager() {
        var manager = TestHost.startMod();

        assertTrue(BelvaDexMod.isInitialized());
        assertSame(manager, BelvaDexMod.getOptimizationManager());
        assertNotNull(BelvaDexMod.getAsyncPool());
    }
}
