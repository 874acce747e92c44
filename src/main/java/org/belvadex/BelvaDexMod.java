package org.belvadex;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.belvadex.optimization.OptimizationManager;

@Mod("sync_fix")
public class BelvaDexMod {
    public static final String MOD_ID = "sync_fix";
    public static final Logger LOGGER = LogManager.getLogger();

    /**
     * Written from a pool thread inside setup and read from other threads, so volatile makes the
     * finished instance visible once assigned.
     */
    private static volatile OptimizationManager optimizationManager;
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    // Dedicated thread pool for async operations
    private static final ForkJoinPool asyncPool = new ForkJoinPool(
            Math.max(2, Runtime.getRuntime().availableProcessors() / 4),
            ForkJoinPool.defaultForkJoinWorkerThreadFactory,
            null,
            true
    );

    public BelvaDexMod() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        modEventBus.addListener(this::setup);
        MinecraftForge.EVENT_BUS.register(this);
    }

    private void setup(final FMLCommonSetupEvent event) {
        // compareAndSet lets only the first setup event start initialization; a failure clears the
        // flag so a later setup call can retry.
        if (initialized.compareAndSet(false, true)) {
            CompletableFuture.runAsync(() -> {
                try {
                    // Published only once initialize() has returned, so no other thread gets a
                    // manager before that, and a failed one is never published.
                    OptimizationManager manager = new OptimizationManager();
                    manager.initialize();
                    optimizationManager = manager;
                    LOGGER.info("BelvaDex revolutionary optimization system initialized with {} threads",
                            asyncPool.getParallelism());
                } catch (Exception e) {
                    LOGGER.error("Failed to initialize optimization system", e);
                    initialized.set(false);
                }
            }, asyncPool);
        }
    }

    public static OptimizationManager getOptimizationManager() {
        return optimizationManager;
    }

    public static ForkJoinPool getAsyncPool() {
        return asyncPool;
    }

    /**
     * Both checks are needed: the flag is set before the async work finishes, so it alone does not
     * mean the manager exists.
     */
    public static boolean isInitialized() {
        return initialized.get() && optimizationManager != null;
    }
}
