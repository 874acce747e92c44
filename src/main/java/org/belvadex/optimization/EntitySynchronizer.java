/*
 * Throttles living entities on the server by scoring each one and applying graded AI and movement
 * reductions. optimizeEntityBehaviorAsync runs optimizeEntityBehavior on a bounded worker pool, or
 * callers invoke it directly. That method finds or creates a per-UUID profile and gathers up to
 * eight nearby players. The profile turns eight features into a score in [0,1], and the resulting
 * decision is queued onto the server thread. Each profile nudges its feature weights every 50
 * calls, while every 1000th pooled task, at least ten seconds apart, the shared timing mean
 * toggles adaptiveMode and profiles idle for ten minutes are dropped.
 */
package org.belvadex.optimization;

import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.belvadex.BelvaDexMod;

/**
 * Entity synchronizer that throttles AI and movement of living entities
 * based on a per-entity weighted score that adapts over time
 */
public class EntitySynchronizer {
    
    /**
     * Caps recentDecisions in each profile; once a sixth decision is offered the oldest is polled
     * off.
     */
    private static final int SYNC_PREDICTION_DEPTH = 5;
    /**
     * Step size of the per-profile effectiveness moving average: each call moves it 2% of the way
     * toward the latest effectiveness.
     */
    private static final double BEHAVIORAL_LEARNING_RATE = 0.02;
    /**
     * Compared with a strict greater-than, so a new task is still accepted while exactly 16 are
     * running.
     */
    private static final int MAX_CONCURRENT_SYNCS = 16;
    /**
     * Used squared, 65536, against the m_20238_ value of each player.
     */
    private static final double PROXIMITY_INFLUENCE_RADIUS = 256.0;
    
    // Per-entity sync profiles and the worker pool
    private final ConcurrentHashMap<UUID, AdvancedSyncProfile> syncProfiles = new ConcurrentHashMap<>();
    /**
     * Two core threads and at most max(4, processors / 3) in total; 12 processors give 4 and 24
     * give 8. Threads beyond the core start only once the 500-slot queue is full, and those idle
     * for 30 seconds exit.
     */
    private final ThreadPoolExecutor syncExecutor = new ThreadPoolExecutor(
        2, Math.max(4, Runtime.getRuntime().availableProcessors() / 3),
        30L, TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(500),
        r -> {
            // Daemon threads do not keep the JVM alive if shutdown is never called.
            Thread t = new Thread(r, "BelvaDex-Sync-" + System.nanoTime());
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    );
    
    // Performance metrics
    private final AtomicInteger activeSyncs = new AtomicInteger(0);
    /**
     * Counts finished pooled tasks only; direct calls to optimizeEntityBehavior never reach
     * updateSyncMetrics. It drives the 1000-task cadence.
     */
    private final AtomicLong totalSyncOperations = new AtomicLong(0);
    /**
     * Mean task time in nanoseconds, read by optimizeSyncParameters against the 0.5 ms and 1 ms
     * thresholds.
     */
    private final AtomicReference<Double> averageSyncTime = new AtomicReference<>(0.0);
    
    // Adaptive parameters
    private volatile boolean adaptiveMode = true;
    /**
     * System.nanoTime of the last parameter pass, used to keep passes at least ten seconds apart.
     */
    private volatile long lastOptimizationCycle = 0L;
    
    /**
     * Prestarts both core threads so the first tasks need not create them; the log reports the
     * core size, not the maximum.
     */
    public void initialize() {
        // Pre-warm thread pool
        syncExecutor.prestartAllCoreThreads();
        BelvaDexMod.LOGGER.info("Advanced Entity Synchronizer initialized with {} sync threads", 
            syncExecutor.getCorePoolSize());
    }
    
    /**
     * Schedules entity optimization on the sync thread pool
     */
    public CompletableFuture<Void> optimizeEntityBehaviorAsync(Entity entity, EntityData data) {
        // activeSyncs counts only tasks already running, since the increment happens inside the
        // task, so queued tasks do not count toward this cap.
        if (!(entity instanceof LivingEntity) || entity.m_9236_().f_46443_ || 
            activeSyncs.get() > MAX_CONCURRENT_SYNCS) {
            return CompletableFuture.completedFuture(null);
        }
        
        // With 500 queued tasks and all threads busy the executor's default policy rejects the
        // task; the entity is then skipped, as at the concurrency cap above.
        try {
            return CompletableFuture.runAsync(() -> {
                // Incremented here rather than at submission, so the counter reflects running work
                // only.
                activeSyncs.incrementAndGet();
                long startTime = System.nanoTime();
                
                try {
                    optimizeEntityBehavior(entity, data);
                } finally {
                    // Runs even if optimizeEntityBehavior throws, so the counter cannot drift
                    // upward; the exception then completes the returned future exceptionally.
                    activeSyncs.decrementAndGet();
                    
                    // Update performance metrics
                    long duration = System.nanoTime() - startTime;
                    updateSyncMetrics(duration);
                }
            }, syncExecutor);
        } catch (RejectedExecutionException e) {
            return CompletableFuture.completedFuture(null);
        }
    }
    
    /**
     * Synchronous optimization for immediate processing
     */
    public void optimizeEntityBehavior(Entity entity, EntityData data) {
        // Same guard as the async path, so direct callers skip the same entities.
        if (!(entity instanceof LivingEntity) || entity.m_9236_().f_46443_) {
            return;
        }
        
        UUID entityId = entity.m_20148_();
        // One profile per UUID, created on first sight and kept until optimizeSyncParameters finds
        // it obsolete.
        AdvancedSyncProfile profile = syncProfiles.computeIfAbsent(entityId,
            k -> new AdvancedSyncProfile((LivingEntity) entity));
        
        ServerLevel level = (ServerLevel) entity.m_9236_();
        // The player list feeds both the features and the player count given to updateLearning
        // below.
        List<Player> nearbyPlayers = findInfluentialPlayers(level, entity.m_20182_());
        
        // Sync decision making
        SyncDecision decision = profile.calculateOptimalSync((LivingEntity) entity, data, nearbyPlayers);
        
        // Apply optimizations based on decision. Entity state belongs to the server thread: the
        // server runs this at once there, and from a sync thread it queues it for that thread.
        ServerLifecycleHooks.getCurrentServer().execute(
            () -> applySyncDecision((LivingEntity) entity, decision, profile));
        
        // Update learning model
        profile.updateLearning(decision, nearbyPlayers.size());
    }
    
    /**
     * Find players that meaningfully influence entity behavior
     */
    private List<Player> findInfluentialPlayers(ServerLevel level, Vec3 position) {
        // Keeps players within the radius, sorts them by m_20238_ ascending and keeps at most
        // eight; an empty list means none are in range.
        return level.m_6907_().stream()
        .filter(player -> player.m_20238_(position) <= PROXIMITY_INFLUENCE_RADIUS * PROXIMITY_INFLUENCE_RADIUS)
        .sorted((p1, p2) -> Double.compare(
            p1.m_20238_(position), 
            p2.m_20238_(position)))
        .limit(8) // Only consider 8 nearest players max
        .collect(Collectors.toList());
    }
    
    /**
     * Apply synchronization decision to entity
     */
    private void applySyncDecision(LivingEntity entity, SyncDecision decision, AdvancedSyncProfile profile) {
        // AI throttling with granular control
        if (entity instanceof Mob mob) {
            applyMobOptimizations(mob, decision, profile);
        }
        
        // Movement optimization
        applyMovementOptimizations(entity, decision);
        
        // Behavior sync optimization  
        applyBehaviorOptimizations(entity, decision);
    }
    
    private void applyMobOptimizations(Mob mob, SyncDecision decision, AdvancedSyncProfile profile) {
        // A null brain skips every level below, including the level-0 restore.
        Brain<?> brain = mob.m_6274_();
        if (brain == null) return;
        
        // Levels map from the score as (int) min(3, score * 4): below 0.25 gives 0, 0.25 to under
        // 0.5 gives 1, 0.5 to under 0.75 gives 2, and 0.75 or more gives 3.
        switch (decision.aiOptimizationLevel) {
            // The m_21525_ flag checked here and in case 3 is also feature 7 of the next score.
            case 0 -> {
                // Full AI capabilities
                if (mob.m_21525_()) {
                    mob.m_21557_(false);
                }
                profile.restoreFullCapabilities();
            }
            case 1 -> {
                // Reduced AI frequency
                profile.reduceAIFrequency(0.8);
            }
            // Here m_26573_ runs only when the score is above 0.7, so only scores from just above
            // 0.7 to under 0.75 reach it at this level.
            case 2 -> {
                // Significant AI reduction
                profile.reduceAIFrequency(0.5);
                if (decision.shouldDisablePathfinding) {
                    mob.m_21573_().m_26573_();
                }
            }
            case 3 -> {
                // Minimal AI
                profile.reduceAIFrequency(0.2);
                // Level 3 calls m_26573_ every time, unlike level 2.
                mob.m_21573_().m_26573_();
                if (!mob.m_21525_()) {
                    mob.m_21557_(true);
                }
            }
        }
    }
    
    private void applyMovementOptimizations(LivingEntity entity, SyncDecision decision) {
        // Set for scores above 0.6; a score of 0.7 scales the m_20184_ vector by 1 - 0.56 = 0.44.
        if (decision.shouldReduceMovement) {
            Vec3 currentMovement = entity.m_20184_();
            entity.m_20256_(currentMovement.m_82490_(decision.movementReductionFactor));
        }
        
        // Runs after the scaling, so on a matching tick the zero vector replaces the scaled one; a
        // score of 0.85 gives an interval of 3, matching every third f_19797_ value.
        if (decision.shouldFreezePosition && entity.f_19797_ % decision.freezeInterval == 0) {
            entity.m_20256_(Vec3.f_82478_);
        }
    }
    
    private void applyBehaviorOptimizations(LivingEntity entity, SyncDecision decision) {
        // Reduce update frequency for distant or irrelevant entities
        if (decision.shouldReduceUpdates && entity.f_19797_ % decision.updateInterval != 0) {
            // Skip this tick for non-critical updates
            return;
        }
    }
    
    /**
     * Update global sync performance metrics
     */
    private void updateSyncMetrics(long duration) {
        // The running mean is weighted by the count: at 3 operations with mean 2000 ns and a new
        // 5000 ns, (2000 * 2 + 5000) / 3 = 3000 ns.
        long operations = totalSyncOperations.incrementAndGet();
        
        // Running mean of all sync durations
        double currentAvg = averageSyncTime.get();
        double newAvg = (currentAvg * (operations - 1) + duration) / operations;
        averageSyncTime.set(newAvg);
        
        // Periodic optimization of sync parameters
        if (operations % 1000 == 0) {
            long currentTime = System.nanoTime();
            // Both conditions must hold: a 1000th task arriving within ten seconds of the last
            // pass is skipped and the next chance comes 1000 tasks later.
            if (currentTime - lastOptimizationCycle > 10_000_000_000L) { // 10 seconds
                optimizeSyncParameters();
                lastOptimizationCycle = currentTime;
            }
        }
    }
    
    /**
     * Adaptive optimization of sync parameters based on performance data
     */
    private void optimizeSyncParameters() {
        // Between 0.5 ms and 1 ms the flag keeps its value, which gives hysteresis. Obsolete
        // profiles are removed only here, so cleanup also follows the 1000-task cadence.
        double avgTime = averageSyncTime.get();
        
        // Adjust behavior based on performance
        if (avgTime > 1_000_000) { // > 1ms average
            adaptiveMode = true;
            BelvaDexMod.LOGGER.warn("High sync times detected ({}ns), enabling adaptive mode", Math.round(avgTime));
        } else if (avgTime < 500_000 && adaptiveMode) { // < 0.5ms average
            adaptiveMode = false;
            BelvaDexMod.LOGGER.info("Sync performance optimal ({}ns), disabling adaptive mode", Math.round(avgTime));
        }
        
        // Clean up old profiles
        syncProfiles.entrySet().removeIf(entry -> 
            entry.getValue().isObsolete());
    }
    
    /**
     * Cleanup and shutdown
     */
    public void shutdown() {
        // Queued tasks may still run during the three-second wait; shutdownNow then interrupts
        // running ones and discards the rest.
        syncExecutor.shutdown();
        try {
            if (!syncExecutor.awaitTermination(3, TimeUnit.SECONDS)) {
                syncExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            syncExecutor.shutdownNow();
            // Restores the interrupt flag for the caller after forcing the pool down.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Per-entity synchronization profile with adaptive feature weights
     */
    private static class AdvancedSyncProfile {
        /**
         * Kept so the profile knows its entity; the random seed in the constructor is derived from
         * it.
         */
        private final UUID entityId;
        /**
         * Zero until the first updateLearning; optimizeEntityBehavior calls that right after each
         * decision, so isObsolete measures time since the last decision.
         */
        private final AtomicLong lastUpdate = new AtomicLong(0);
        private final AtomicInteger learningCycles = new AtomicInteger(0);
        private final AtomicReference<Double> behaviorPredictability = new AtomicReference<>(0.5);
        private final AtomicReference<Double> optimizationEffectiveness = new AtomicReference<>(0.5);
        private final Queue<SyncDecision> recentDecisions = new ConcurrentLinkedQueue<>();
        /**
         * One weight per feature; seeded around 0.5 and kept within [0.1, 1.0] once
         * adaptBehaviorWeights runs.
         */
        private volatile double[] behaviorWeights = new double[8]; // 8-dimensional feature space
        private volatile boolean fullCapabilities = true;
        /**
         * 1 means no reduction; reduceAIFrequency stores the truncated reciprocal of its factor,
         * so 0.5 gives 2.
         */
        private volatile int aiFrequencyReduction = 1;
        
        public AdvancedSyncProfile(LivingEntity entity) {
            this.entityId = entity.m_20148_();
            // Initialize weights with slight randomization to avoid all entities behaving identically
            Random random = new Random(entityId.hashCode());
            for (int i = 0; i < behaviorWeights.length; i++) {
                behaviorWeights[i] = 0.5 + random.nextGaussian() * 0.1;
            }
        }
        
        /**
         * Calculate sync decision from a weighted score of behavior features
         */
        public SyncDecision calculateOptimalSync(LivingEntity entity, EntityData data, List<Player> nearbyPlayers) {
            // Feature extraction
            double[] features = extractBehaviorFeatures(entity, data, nearbyPlayers);
            
            // Prediction based on learned weights
            double optimizationScore = calculateOptimizationScore(features);
            
            // Generate decision based on score
            SyncDecision decision = new SyncDecision();
            // Every other field is derived from this one score. For 0.55: AI level 2, movement
            // factor 0.56 with reduction off, freeze off, update interval 5, pathfinding kept.
            decision.optimizationScore = optimizationScore;
            decision.aiOptimizationLevel = (int) Math.min(3, optimizationScore * 4);
            decision.shouldReduceMovement = optimizationScore > 0.6;
            decision.movementReductionFactor = Math.max(0.1, 1.0 - (optimizationScore * 0.8));
            decision.shouldFreezePosition = optimizationScore > 0.8;
            // The floor of 2 matters near a score of 1, where 20 * (1 - score) truncates to 0 or
            // 1.
            decision.freezeInterval = Math.max(2, (int)(20 * (1.0 - optimizationScore)));
            decision.shouldReduceUpdates = optimizationScore > 0.4;
            decision.updateInterval = Math.max(1, (int)(10 * optimizationScore));
            decision.shouldDisablePathfinding = optimizationScore > 0.7;
            
            // Offer before poll keeps the newest five decisions.
            recentDecisions.offer(decision);
            if (recentDecisions.size() > SYNC_PREDICTION_DEPTH) {
                recentDecisions.poll();
            }
            
            return decision;
        }
        
        /**
         * Each feature lies in [0,1]; features left unset stay 0, as do features 2 to 5 when data
         * is null and 6 and 7 for non-Mob entities.
         */
        private double[] extractBehaviorFeatures(LivingEntity entity, EntityData data, List<Player> nearbyPlayers) {
            double[] features = new double[8];
            
            // Player proximity features
            features[0] = nearbyPlayers.isEmpty() ? 1.0 : Math.min(1.0, 1.0 / nearbyPlayers.size());
            // The smallest m_20270_ over the listed players, divided by 100 and capped at 1; a
            // value of 30 gives 0.3, and an empty list gives 1.0.
            features[1] = nearbyPlayers.isEmpty() ? 1.0 : Math.min(1.0, nearbyPlayers.stream()
                .mapToDouble(p -> p.m_20270_(entity))
                .min().orElse(1000.0) / 100.0);
            
            // Movement features
            if (data != null) {
                // 100 ticks without movement gives 0.5; 200 or more saturates at 1.
                features[2] = Math.min(1.0, data.getTicksSinceLastMovement() / 200.0);
                features[3] = data.isStationary() ? 1.0 : 0.0;
                features[4] = Math.min(1.0, data.getMovementVariance());
                features[5] = Math.min(1.0, data.getOptimizationLevel() / 5.0);
            }
            
            // Entity type features
            if (entity instanceof Mob mob) {
                Brain<?> brain = mob.m_6274_();
                features[6] = brain != null && brain.m_21968_().isPresent() ? 0.0 : 1.0;
                features[7] = mob.m_21525_() ? 1.0 : 0.0;
            }
            
            return features;
        }
        
        /**
         * Dividing the weighted sum by 8 keeps a typical score near 0.5: all features at 1 and
         * weights near 0.5 give about 4 / 8. The clamp covers unclamped starting weights above 1.
         */
        private double calculateOptimizationScore(double[] features) {
            double score = 0.0;
            for (int i = 0; i < Math.min(features.length, behaviorWeights.length); i++) {
                score += features[i] * behaviorWeights[i];
            }
            return Math.max(0.0, Math.min(1.0, score / behaviorWeights.length));
        }
        
        /**
         * Update learning model based on decision effectiveness
         */
        public void updateLearning(SyncDecision decision, int playerCount) {
            lastUpdate.set(System.nanoTime());
            // The cycle count decides when weights adapt, independent of elapsed time.
            int cycles = learningCycles.incrementAndGet();
            
            // Calculate effectiveness
            double effectiveness = calculateEffectiveness(decision, playerCount);
            
            // Update effectiveness moving average
            double currentEffectiveness = optimizationEffectiveness.get();
            // From 0.5, an effectiveness of 1.0 moves the average to 0.5 + 0.02 * 0.5 = 0.51.
            double newEffectiveness = currentEffectiveness + 
                BEHAVIORAL_LEARNING_RATE * (effectiveness - currentEffectiveness);
            optimizationEffectiveness.set(newEffectiveness);
            
            // Adapt weights periodically
            if (cycles % 50 == 0) {
                // Adaptation uses the latest effectiveness, not the moving average.
                adaptBehaviorWeights(effectiveness);
            }
        }
        
        /**
         * Score 0.9 with no players gives 1.08, clamped to 1.0; with five players it gives 0.72.
         * One to three players leave the score unchanged.
         */
        private double calculateEffectiveness(SyncDecision decision, int playerCount) {
            // Higher effectiveness if optimizations are applied when no players nearby
            double baseEffectiveness = decision.optimizationScore;
            
            // Bonus for optimizing distant entities
            if (playerCount == 0) {
                baseEffectiveness *= 1.2;
            }
            // Penalty for optimizing near many players
            else if (playerCount > 3) {
                baseEffectiveness *= 0.8;
            }
            
            return Math.max(0.0, Math.min(1.0, baseEffectiveness));
        }
        
        private void adaptBehaviorWeights(double effectiveness) {
            Random random = new Random();
            for (int i = 0; i < behaviorWeights.length; i++) {
                // Adjust weights based on effectiveness
                double adjustment = (effectiveness - 0.5) * 0.02; // Small adjustments
                behaviorWeights[i] = Math.max(0.1, Math.min(1.0, 
                    behaviorWeights[i] + adjustment + random.nextGaussian() * 0.01));
            }
        }
        
        /**
         * Called from level 0 in applyMobOptimizations; it undoes what reduceAIFrequency set.
         */
        public void restoreFullCapabilities() {
            fullCapabilities = true;
            aiFrequencyReduction = 1;
        }
        
        public void reduceAIFrequency(double factor) {
            fullCapabilities = false;
            // Factor 0.8 gives 1 after truncation, so level 1 records no reduction in this field.
            aiFrequencyReduction = Math.max(1, (int)(1.0 / factor));
        }
        
        public boolean isObsolete() {
            // 600 billion nanoseconds is ten minutes since the last updateLearning.
            return System.nanoTime() - lastUpdate.get() > 600_000_000_000L; // 10 minutes
        }
    }
    
    /**
     * Synchronization decision data structure
     */
    private static class SyncDecision {
        /**
         * Filled once by calculateOptimalSync and then only read by the apply methods on the
         * server thread.
         */
        double optimizationScore;
        int aiOptimizationLevel;
        boolean shouldReduceMovement;
        double movementReductionFactor;
        boolean shouldFreezePosition;
        int freezeInterval;
        boolean shouldReduceUpdates;
        int updateInterval;
        boolean shouldDisablePathfinding;
    }
}
