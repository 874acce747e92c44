/*
 * Runs a per-tick entity optimization cycle for a Forge server and tunes it from measured tick
 * times. At each server tick END, the server thread copies every level's entities and hands each
 * level to a work-stealing pool. The pool splits them into batches and, per entity, refreshes an
 * EntityData profile, queries three collaborators asynchronously and records chunk activity. Two
 * scheduled threads resize batches, prune profiles and toggle an emergency flag that switches
 * ticks to a synchronous pass over already-profiled entities. Ticks do nothing until initialize()
 * finishes its background setup.
 */
package org.belvadex.optimization;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.belvadex.BelvaDexMod;

/**
 * Its tick handler is an instance method, so initialize() registers the instance on the event bus;
 * a class registration would not reach it.
 */
public class OptimizationManager {

    /**
     * At least four workers even where fewer processors are reported; otherwise one per processor.
     */
    private static final int REVOLUTIONARY_THREAD_COUNT = Math.max(4, Runtime.getRuntime().availableProcessors());
    private static final int ADAPTIVE_BATCH_SIZE_MIN = 16;
    private static final int ADAPTIVE_BATCH_SIZE_MAX = 512;
    private static final double PERFORMANCE_TARGET_TPS = 19.5;
    /**
     * One tick at 20 ticks per second, in nanoseconds; every tick ratio and threshold below is a
     * multiple of it.
     */
    private static final long NANO_PER_TICK = 50_000_000L;
    private static final int PREDICTION_HORIZON = 20;

    /**
     * The final true puts the pool in FIFO async mode, which suits the fire-and-forget tasks
     * submitted here that are never joined; the handler logs errors that escape a worker thread.
     */
    private final ForkJoinPool revolutionaryExecutor = new ForkJoinPool(
        REVOLUTIONARY_THREAD_COUNT,
        ForkJoinPool.defaultForkJoinWorkerThreadFactory,
        (t, e) -> BelvaDexMod.LOGGER.error("Revolutionary executor error", e),
        true
    );

    /**
     * Daemon threads, so the periodic jobs never keep the JVM alive; the priority works out to 9,
     * and the nanoTime suffix keeps thread names distinct.
     */
    private final ScheduledExecutorService adaptiveScheduler = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "BelvaDex-Adaptive-" + System.nanoTime());
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY + 4);
        return t;
    });

    /**
     * Per-entity profiles keyed by UUID, created lazily during batch processing and pruned once a
     * second when stale.
     */
    private final ConcurrentHashMap<UUID, EntityData> entityProfiles = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<ChunkPos, ChunkOptimizationProfile> chunkProfiles = new ConcurrentHashMap<>();
    private final PriorityBlockingQueue<OptimizationTask> taskQueue = new PriorityBlockingQueue<>(1000);
    private final AtomicLong totalOptimizations = new AtomicLong(0);
    /**
     * Exponential average of tick duration in nanoseconds, seeded at exactly one tick so the first
     * tuning pass sees a ratio of 1.0 and leaves the batch size alone.
     */
    private final AtomicReference<Double> averageTickTime = new AtomicReference<>((double) NANO_PER_TICK);
    /**
     * Entities per batch; starts at 64, every path that lowers it floors at 16, and growth caps at
     * 512.
     */
    private final AtomicInteger adaptiveBatchSize = new AtomicInteger(64);
    /**
     * Set by slow ticks, failed cycles and resource pressure; cleared by the emergency pass or a
     * calm resource reading.
     */
    private final AtomicBoolean emergencyMode = new AtomicBoolean(false);
    private final AtomicLong lastPerformanceAnalysis = new AtomicLong(0);
    /**
     * World tasks and batches dispatched and not yet finished; the timeouts do not stop them.
     */
    private final AtomicInteger pendingOptimizationTasks = new AtomicInteger(0);

    private final NetworkOptimizer networkOptimizer = new NetworkOptimizer();
    private final AITickOptimizer aiOptimizer = new AITickOptimizer();
    private final EntitySynchronizer entitySynchronizer = new EntitySynchronizer();

    /**
     * Written by the setup task on a pool thread and read by the server thread and the scheduler
     * threads, hence volatile.
     */
    private volatile boolean initialized = false;
    private volatile long serverTickStart = 0;
    private volatile PerformancePredictor performancePredictor;
    private volatile SystemResourceMonitor resourceMonitor;
    private volatile AdaptiveLoadBalancer loadBalancer;

    /**
     * Returns at once while setup runs on the pool. The initialized flag flips only after
     * listeners are registered and periodic jobs scheduled, so until then ticks and jobs return
     * early. A setup failure is logged and leaves initialized false.
     */
    public void initialize() {
        if (initialized) {
            return;
        }

        CompletableFuture.runAsync(() -> {
            try {
                performancePredictor = new PerformancePredictor();
                resourceMonitor = new SystemResourceMonitor();
                loadBalancer = new AdaptiveLoadBalancer();

                networkOptimizer.initialize();
                aiOptimizer.initialize();
                entitySynchronizer.initialize();
                // Once registered, START phases already record tick start times, but END phases
                // still return early until initialized is set below.
                MinecraftForge.EVENT_BUS.register(this);
                MinecraftForge.EVENT_BUS.register(aiOptimizer);

                startAdaptiveOptimization();

                initialized = true;
                BelvaDexMod.LOGGER.info("Revolutionary Optimization Manager initialized with {} threads", REVOLUTIONARY_THREAD_COUNT);
            } catch (Exception e) {
                BelvaDexMod.LOGGER.error("Failed to initialize optimization manager", e);
            }
        }, revolutionaryExecutor);
    }

    private void startAdaptiveOptimization() {
        // The analysis job is polled every 100 ms but throttles itself to once a second; tuning
        // runs each second and prediction every five, all starting immediately.
        adaptiveScheduler.scheduleAtFixedRate(this::performSystemAnalysis, 0, 100, TimeUnit.MILLISECONDS);
        adaptiveScheduler.scheduleAtFixedRate(this::adaptiveParameterTuning, 0, 1, TimeUnit.SECONDS);
        adaptiveScheduler.scheduleAtFixedRate(this::predictiveOptimization, 0, 5, TimeUnit.SECONDS);
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // The START phase only marks when the server's tick body begins.
        if (event.phase == TickEvent.Phase.START) {
            serverTickStart = System.nanoTime();
        }
        if (event.phase != TickEvent.Phase.END || !initialized) {
            return;
        }

        // The tick is timed from its START phase, or from here if that was not seen.
        final long tickStart = serverTickStart != 0 ? serverTickStart : System.nanoTime();
        final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        try {
            // Emergency mode replaces the parallel dispatch with a lighter synchronous pass for
            // the whole tick.
            if (emergencyMode.get()) {
                performEmergencyOptimization(server);
            } else {
                performRevolutionaryOptimization(server);
            }
        } catch (Exception e) {
            BelvaDexMod.LOGGER.error("Critical error in optimization cycle", e);
            // Any exception escaping the cycle forces emergency mode for the following ticks.
            emergencyMode.set(true);
        } finally {
            // Measured in finally so a failing cycle still feeds the average; the duration covers
            // the server's tick body and the dispatch on this thread, not the asynchronous world
            // work.
            final long tickDuration = System.nanoTime() - tickStart;
            updatePerformanceMetrics(tickDuration);
        }
    }

    private void performRevolutionaryOptimization(MinecraftServer server) {
        // A timeout below does not stop the work it gives up on, so a new cycle starts only once
        // every task of the last one has finished; the same entities are never processed twice
        // at once.
        if (pendingOptimizationTasks.get() > 0) return;

        List<CompletableFuture<Void>> optimizationFutures = new ArrayList<>();

        // One pool task per level; the 40 ms orTimeout only completes the returned future
        // exceptionally and leaves the task running.
        for (ServerLevel level : server.m_129785_()) {
            final List<Entity> entities = new ArrayList<>();
            // Entities are copied into a list here, on the server thread, so no pool thread
            // iterates the live level collection.
            level.m_142646_().m_142273_().forEach(entities::add);
            // Counted before submission, so the guard above already sees this level's work before
            // the task is even scheduled.
            pendingOptimizationTasks.incrementAndGet();
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                try {
                    optimizeWorldRevolutionary(level, entities);
                } finally {
                    pendingOptimizationTasks.decrementAndGet();
                }
            }, revolutionaryExecutor).orTimeout(40, TimeUnit.MILLISECONDS);

            optimizationFutures.add(future);
        }

        // Nothing waits on the combined future: the server thread returns immediately, and a
        // timeout or failure only produces a warning.
        CompletableFuture.allOf(optimizationFutures.toArray(new CompletableFuture[0]))
            .exceptionally(throwable -> {
                BelvaDexMod.LOGGER.warn("Some optimization tasks timed out or failed");
                return null;
            });
    }

    /**
     * Runs on a pool thread. The batch size is read once, so concurrent tuning cannot change it
     * mid-partition. With 150 entities and size 64, this dispatches batches of 64, 64 and 22; no
     * entities means no batches.
     */
    private void optimizeWorldRevolutionary(ServerLevel level, List<Entity> entities) {
        final int batchSize = adaptiveBatchSize.get();
        final List<List<Entity>> batches = partitionEntities(entities, batchSize);

        List<CompletableFuture<Void>> batchFutures = new ArrayList<>();

        for (List<Entity> batch : batches) {
            // Incremented before the enclosing world task decrements in its finally, so the
            // pending count stays above zero until the level's last batch ends.
            pendingOptimizationTasks.incrementAndGet();
            CompletableFuture<Void> batchFuture = CompletableFuture.runAsync(() -> {
                try {
                    processBatchRevolutionary(batch, level);
                } finally {
                    pendingOptimizationTasks.decrementAndGet();
                }
            }, revolutionaryExecutor);

            batchFutures.add(batchFuture);
        }

        // The 35 ms limit and the swallowed exceptions mean a slow batch is neither waited for nor
        // reported.
        CompletableFuture.allOf(batchFutures.toArray(new CompletableFuture[0]))
            .orTimeout(35, TimeUnit.MILLISECONDS)
            .exceptionally(throwable -> null);
    }

    /**
     * Each entity's profile is fetched or created, then updated. For flagged entities, three
     * collaborator calls start together; the sync call and the counter run only if all three
     * complete normally within 10 ms, otherwise nothing more happens for that entity. Unflagged
     * entities get the sync call directly. A failure is logged at debug level and the loop
     * continues with the next entity.
     */
    private void processBatchRevolutionary(List<Entity> entities, ServerLevel level) {
        for (Entity entity : entities) {
            try {
                final EntityData data = entityProfiles.computeIfAbsent(entity.m_20148_(), k -> new EntityData());
                data.update(entity);

                if (data.shouldOptimize()) {
                    final CompletableFuture<Boolean> aiDecision = aiOptimizer.shouldSkipTickAsync(entity, data);
                    final CompletableFuture<Void> syncOptimization = entitySynchronizer.optimizeEntityBehaviorAsync(entity, data);
                    final CompletableFuture<Boolean> networkDecision = networkOptimizer.shouldOptimizeAsync(entity, data);

                    CompletableFuture.allOf(aiDecision, syncOptimization, networkDecision)
                        .orTimeout(10, TimeUnit.MILLISECONDS)
                        .thenRun(() -> {
                            networkOptimizer.optimizeEntitySync(entity, data);
                            totalOptimizations.incrementAndGet();
                        })
                        .exceptionally(throwable -> null);
                } else {
                    networkOptimizer.optimizeEntitySync(entity, data);
                }

                // Chunk activity is recorded for every entity, whichever branch ran.
                updateChunkProfile(entity, level);

            } catch (Exception e) {
                BelvaDexMod.LOGGER.debug("Entity optimization error: {}", e.getMessage());
            }
        }
    }

    private void updateChunkProfile(Entity entity, ServerLevel level) {
        // Profiles are created on first use per chunk position; each recording refreshes the
        // activity time that keeps the profile from being pruned.
        final ChunkPos chunkPos = new ChunkPos(entity.m_20183_());
        final ChunkOptimizationProfile profile = chunkProfiles.computeIfAbsent(chunkPos, k -> new ChunkOptimizationProfile());
        profile.recordEntityActivity(entity);
    }

    /**
     * Full batches are copied before the working list is cleared, and the final partial batch is
     * added as is; an empty input yields an empty list.
     */
    private List<List<Entity>> partitionEntities(Collection<Entity> entities, int batchSize) {
        List<List<Entity>> batches = new ArrayList<>();
        List<Entity> currentBatch = new ArrayList<>();

        for (Entity entity : entities) {
            currentBatch.add(entity);
            if (currentBatch.size() >= batchSize) {
                batches.add(new ArrayList<>(currentBatch));
                currentBatch.clear();
            }
        }

        if (!currentBatch.isEmpty()) {
            batches.add(currentBatch);
        }

        return batches;
    }

    /**
     * Runs on the server thread every emergency tick and uses only existing profiles, so entities
     * first seen during emergency mode are skipped; the warning is logged on each such tick.
     */
    private void performEmergencyOptimization(MinecraftServer server) {
        BelvaDexMod.LOGGER.warn("Emergency optimization mode active");

        for (ServerLevel level : server.m_129785_()) {
            level.m_142646_().m_142273_().forEach(entity -> {
                final EntityData data = entityProfiles.get(entity.m_20148_());
                if (data != null && data.shouldOptimize()) {
                    networkOptimizer.optimizeEntitySync(entity, data);
                }
            });
        }

        // Exits once the average drops below 1.2 ticks, that is 60 ms. Because the average moves
        // only 5% per tick, leaving can take many ticks.
        if (averageTickTime.get() < NANO_PER_TICK * 1.2) {
            emergencyMode.set(false);
            BelvaDexMod.LOGGER.info("Exiting emergency optimization mode");
        }
    }

    private void updatePerformanceMetrics(long tickDuration) {
        double currentAvg = averageTickTime.get();
        // The new sample weighs 0.05: an average of 50 ms and a 150 ms tick give 47.5 + 7.5 = 55
        // ms.
        double newAvg = currentAvg * 0.95 + tickDuration * 0.05;
        averageTickTime.set(newAvg);

        // A single tick longer than two ticks (100 ms) enters emergency mode at once, whatever the
        // average says.
        if (tickDuration > NANO_PER_TICK * 2) {
            emergencyMode.set(true);
        }
    }

    /**
     * Called every 100 ms but proceeds at most once per second. The timestamp is stored only after
     * success, so a failed analysis is retried on the next 100 ms call.
     */
    private void performSystemAnalysis() {
        if (!initialized) return;

        final long currentTime = System.nanoTime();
        if (currentTime - lastPerformanceAnalysis.get() < 1_000_000_000L) {
            return;
        }

        try {
            resourceMonitor.updateMetrics();

            // The predictor is fed the smoothed average rather than the raw tick, so its history
            // is a series of averages.
            performancePredictor.updatePredictions(averageTickTime.get());

            final double memoryPressure = resourceMonitor.getMemoryPressure();
            final double cpuLoad = resourceMonitor.getCpuLoad();

            // Enters emergency mode above 80% heap use or 0.9 load, and leaves it only below 60%
            // and 0.7. Between these bands the flag keeps its state, so readings near one
            // threshold do not flip it back and forth. This check can also clear a flag that a
            // slow tick set.
            if (memoryPressure > 0.8 || cpuLoad > 0.9) {
                emergencyMode.set(true);
            } else if (memoryPressure < 0.6 && cpuLoad < 0.7) {
                emergencyMode.set(false);
            }

            lastPerformanceAnalysis.set(currentTime);
        } catch (Exception e) {
            BelvaDexMod.LOGGER.debug("System analysis error: {}", e.getMessage());
        }
    }

    /**
     * Compares the smoothed tick to one tick. At 60 ms the ratio is 1.2, and a batch of 64 becomes
     * 57; at 30 ms the ratio is 0.6, and 64 becomes 67.
     */
    private void adaptiveParameterTuning() {
        if (!initialized) return;

        final double avgTick = averageTickTime.get();
        final double targetRatio = avgTick / NANO_PER_TICK;

        final int currentBatch = adaptiveBatchSize.get();
        final int newBatch;

        // Above 1.1 ticks the batch shrinks by 10%, floored at 16; below 0.8 it grows by 5%, at
        // least by one so that a size below 20 still grows, capped at 512.
        if (targetRatio > 1.1) {
            newBatch = Math.max(ADAPTIVE_BATCH_SIZE_MIN, (int)(currentBatch * 0.9));
        } else if (targetRatio < 0.8) {
            newBatch = Math.min(ADAPTIVE_BATCH_SIZE_MAX, Math.max(currentBatch + 1, (int)(currentBatch * 1.05)));
        } else {
            newBatch = currentBatch;
        }

        adaptiveBatchSize.set(newBatch);

        // Pruning runs here once per second, alongside tuning; chunk profiles drop after 300 s
        // without recorded activity.
        entityProfiles.entrySet().removeIf(entry -> entry.getValue().isStale());
        chunkProfiles.entrySet().removeIf(entry -> entry.getValue().isInactive());
        networkOptimizer.performNetworkAnalysis();
    }

    /**
     * A predicted load above 1.5 means the recent averages exceed 75 ms, and the batch is halved:
     * 64 becomes 32, and 20 stops at the floor of 16. This runs every five seconds, independent of
     * the one-second tuning that can grow the batch back slowly.
     */
    private void predictiveOptimization() {
        if (!initialized || performancePredictor == null) return;

        try {
            final double predictedLoad = performancePredictor.predictNextTickLoad();
            if (predictedLoad > 1.5) {
                adaptiveBatchSize.set(Math.max(ADAPTIVE_BATCH_SIZE_MIN, adaptiveBatchSize.get() / 2));
                BelvaDexMod.LOGGER.debug("Predictive optimization: reducing batch size due to predicted load: {}", predictedLoad);
            }
        } catch (Exception e) {
            BelvaDexMod.LOGGER.debug("Predictive optimization error: {}", e.getMessage());
        }
    }

    /**
     * Both pools stop taking new work first; the pool then gets 5 s and the scheduler 3 s to drain
     * before being forced. An interrupt forces both and restores the thread's interrupt flag,
     * after which the collaborators are shut down.
     */
    public void shutdown() {
        revolutionaryExecutor.shutdown();
        adaptiveScheduler.shutdown();

        try {
            if (!revolutionaryExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                revolutionaryExecutor.shutdownNow();
            }
            if (!adaptiveScheduler.awaitTermination(3, TimeUnit.SECONDS)) {
                adaptiveScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            revolutionaryExecutor.shutdownNow();
            adaptiveScheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }

        if (networkOptimizer != null) {
            networkOptimizer.shutdown();
        }
        if (aiOptimizer != null) {
            aiOptimizer.shutdown();
        }
        if (entitySynchronizer != null) {
            entitySynchronizer.shutdown();
        }
    }


    /**
     * Orders higher priority first and, at equal priority, the earlier-created task first; a
     * priority-5 task leaves the priority queue before a priority-3 one.
     */
    private static class OptimizationTask implements Comparable<OptimizationTask> {
        final Runnable task;
        final int priority;
        final long timestamp;

        OptimizationTask(Runnable task, int priority) {
            this.task = task;
            this.priority = priority;
            this.timestamp = System.nanoTime();
        }

        @Override
        public int compareTo(OptimizationTask other) {
            // The arguments are swapped so that priority sorts in descending order.
            int priorityCompare = Integer.compare(other.priority, this.priority);
            return priorityCompare != 0 ? priorityCompare : Long.compare(this.timestamp, other.timestamp);
        }
    }

    /**
     * Tracks when a chunk last had an entity recorded in it. The entity count rises on every
     * recording, so it counts recordings across cycles, not distinct entities.
     */
    private static class ChunkOptimizationProfile {
        private final AtomicInteger entityCount = new AtomicInteger(0);
        private final AtomicLong lastActivity = new AtomicLong(System.nanoTime());
        private final AtomicReference<Double> optimizationScore = new AtomicReference<>(0.5);

        void recordEntityActivity(Entity entity) {
            lastActivity.set(System.nanoTime());
            entityCount.incrementAndGet();
        }

        boolean isInactive() {
            // 300 seconds expressed in nanoseconds.
            return System.nanoTime() - lastActivity.get() > 300_000_000_000L;
        }
    }

    private static class PerformancePredictor {
        private final Queue<Double> tickTimeHistory = new ConcurrentLinkedQueue<>();
        private final AtomicReference<Double> predictedLoad = new AtomicReference<>(1.0);

        /**
         * The oldest entry is dropped only when more than 20 are held, before the new one is
         * added, so the history tops out at 21 entries. Offering before averaging keeps the stream
         * non-empty, so getAsDouble cannot fail.
         */
        void updatePredictions(double averageTickTime) {
            if (tickTimeHistory.size() > PREDICTION_HORIZON) {
                tickTimeHistory.poll();
            }
            tickTimeHistory.offer(averageTickTime);
            // The load is the mean kept tick time in ticks: 1.0 at exactly 50 ms.
            predictedLoad.set(tickTimeHistory.stream().mapToDouble(Double::doubleValue).average()
                    .getAsDouble() / NANO_PER_TICK);
        }

        double predictNextTickLoad() {
            return predictedLoad.get();
        }
    }

    private static class SystemResourceMonitor {
        private final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        private final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        private final AtomicReference<Double> memoryPressure = new AtomicReference<>(0.0);
        private final AtomicReference<Double> cpuLoad = new AtomicReference<>(0.0);

        void updateMetrics() {
            long usedMemory = memoryBean.getHeapMemoryUsage().getUsed();
            long maxMemory = memoryBean.getHeapMemoryUsage().getMax();
            // Heap in use as a fraction of the maximum heap.
            memoryPressure.set((double)usedMemory / maxMemory);

            // The load figure is the system load average per processor, capped at 1.0; where no
            // load average is available it reads negative, so it never counts as high.
            cpuLoad.set(Math.min(1.0, osBean.getSystemLoadAverage() / osBean.getAvailableProcessors()));
        }

        double getMemoryPressure() { return memoryPressure.get(); }
        double getCpuLoad() { return cpuLoad.get(); }
    }

    private static class AdaptiveLoadBalancer {
        private final AtomicInteger currentStrategy = new AtomicInteger(0);

        void balanceLoad() {
        }
    }

}
