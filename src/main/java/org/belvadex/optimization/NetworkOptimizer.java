/*
 * Decides per entity whether each state synchronization is sent or skipped, feeds synced positions
 * into a predictor, replaces packets with null when the entity is within 0.1 of the predicted
 * position, and deflates player packet data at a level kept in that player's profile.
 * optimizeEntitySync creates the NetworkProfile and PacketPredictor entries, keyed by the entity's
 * UUID. optimizePacket, shouldOptimizeAsync and compressPacketData only read those entries, so
 * before that first call they return the packet unchanged, false, or level 3.
 * performNetworkAnalysis periodically runs, on the executor, a global compression toggle,
 * per-profile retuning and removal of idle entries. Caller threads and executor threads share the
 * state, so it sits in atomics, concurrent maps and volatile fields.
 */
package org.belvadex.optimization;

import java.util.Arrays;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.Deflater;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.belvadex.BelvaDexMod;

/**
 * Network optimization system that reduces bandwidth usage through
 * packet management, predictive synchronization, and adaptive
 * compression.
 */
public class NetworkOptimizer {
    
    // Network configuration
    private static final int PACKET_PREDICTION_WINDOW = 16;
    /**
     * Ceiling for the Deflater level that adaptParameters can raise a profile to; the floor there
     * is 1.
     */
    private static final int MAX_COMPRESSION_LEVEL = 6;
    /**
     * canPredict requires accuracy strictly above this value.
     */
    private static final double PREDICTION_ACCURACY_THRESHOLD = 0.85;
    /**
     * Sets the size of each profile's threshold array and also scales a score in [0,1] to an index
     * into it; a score of 1.0 gives 8, which is clamped to 7.
     */
    private static final int ADAPTIVE_SYNC_LEVELS = 8;
    /**
     * Milliseconds, compared against System.currentTimeMillis differences.
     */
    private static final long NETWORK_ANALYSIS_INTERVAL = 5000; // 5 seconds
    
    // Network optimization systems
    private final ConcurrentHashMap<UUID, NetworkProfile> networkProfiles = new ConcurrentHashMap<>();
    /**
     * Shares keys with networkProfiles, but cleanup removes from each map by its own timestamp, so
     * the two entries for an entity can expire separately.
     */
    private final ConcurrentHashMap<UUID, PacketPredictor> packetPredictors = new ConcurrentHashMap<>();
    private final ThreadPoolExecutor networkExecutor;
    /**
     * Counts every packet passed to optimizePacket with a non-null entity, including those whose
     * entity has no predictor.
     */
    private final AtomicLong totalPacketsProcessed = new AtomicLong(0);
    private final AtomicLong packetsOptimized = new AtomicLong(0);
    /**
     * Exponential moving average of compressed/original size, starting at 1.0, meaning no saving;
     * it changes only when a compressed result is actually used.
     */
    private final AtomicReference<Double> compressionRatio = new AtomicReference<>(1.0);
    
    // Predictive algorithms
    private final AtomicInteger activePredictions = new AtomicInteger(0);
    /**
     * Written by the analysis task on an executor thread and read by callers of
     * compressPacketData, hence volatile.
     */
    private volatile boolean adaptiveCompression = true;
    private volatile long lastNetworkAnalysis = 0;
    
    public NetworkOptimizer() {
        // One core thread and a bounded queue of 2000; a ThreadPoolExecutor adds threads beyond
        // the core only when the queue is full, and rejects with RejectedExecutionException once
        // it also reaches the maximum of max(2, processors/4).
        this.networkExecutor = new ThreadPoolExecutor(
            1,
            Math.max(2, Runtime.getRuntime().availableProcessors() / 4),
            60L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(2000),
            r -> {
                Thread t = new Thread(r, "BelvaDex-Network-" + System.nanoTime());
                // Daemon threads do not keep the JVM running at exit.
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }
        );
    }
    
    public void initialize() {
        // Starts the single core thread now so the first task does not pay thread creation.
        networkExecutor.prestartAllCoreThreads();
        BelvaDexMod.LOGGER.info("Revolutionary Network Optimizer initialized with predictive algorithms");
    }
    
    /**
     * Asynchronously checks if an entity should be optimized for network transmission.
     */
    public CompletableFuture<Boolean> shouldOptimizeAsync(Entity entity, EntityData data) {
        // The count is read before the task increments it, so the cap of 32 is approximate under
        // concurrent calls.
        if (entity == null || activePredictions.get() > 32) {
            return CompletableFuture.completedFuture(false);
        }
        
        // The count covers only the time the task is actually running, not time waiting in the
        // executor queue; a full queue rejects the task, and the answer is then false.
        try {
            // The future completes with shouldOptimizeSync's result on an executor thread.
            return CompletableFuture.supplyAsync(() -> {
                activePredictions.incrementAndGet();
                try {
                    return shouldOptimizeSync(entity, data);
                } finally {
                    // In finally so an exception from the score calculation still releases the
                    // slot.
                    activePredictions.decrementAndGet();
                }
            }, networkExecutor);
        } catch (RejectedExecutionException e) {
            return CompletableFuture.completedFuture(false);
        }
    }
    
    /**
     * Optimizes entity synchronization with intelligent packet management.
     */
    public void optimizeEntitySync(Entity entity, EntityData data) {
        // Returns without doing anything for a null entity or when entity.m_9236_().f_46443_ is
        // true.
        if (entity == null || entity.m_9236_().f_46443_) return;
        
        UUID entityId = entity.m_20148_();
        
        // Get or create network profile
        NetworkProfile profile = networkProfiles.computeIfAbsent(entityId, 
            k -> new NetworkProfile(entity));
        
        // Both per-entity objects are created lazily here and nowhere else.
        PacketPredictor predictor = packetPredictors.computeIfAbsent(entityId, 
            k -> new PacketPredictor());
        
        // Determine if we should skip this sync
        boolean shouldSync = profile.shouldSynchronize(entity, data);
        
        // Only synced states reach the predictor, so its history and prediction follow the
        // positions that were actually sent.
        if (shouldSync) {
            // Update predictor with current state
            predictor.recordSync(entity.m_20182_(), entity.m_146908_(), entity.m_146909_());
            if (data != null) {
                data.resetSyncCounter();
            }
        }
        
        // Update network metrics
        profile.updateMetrics(shouldSync);
    }
    
    /**
     * Intelligently determines if an entity should be optimized for network transmission.
     */
    private boolean shouldOptimizeSync(Entity entity, EntityData data) {
        // Returns false if no profile exists yet or cleanup has already removed it.
        NetworkProfile profile = networkProfiles.get(entity.m_20148_());
        if (profile == null) return false;
        
        // Calculate optimization score based on multiple factors
        double optimizationScore = profile.calculateOptimizationScore(entity, data);
        
        // Optimize if score is above the fixed threshold
        return optimizationScore > 0.6;
    }
    
    /**
     * Packet optimization using predictive algorithms.
     */
    public Packet<?> optimizePacket(Packet<?> originalPacket, Entity entity) {
        // Null inputs pass through unchanged and are not counted.
        if (entity == null || originalPacket == null) return originalPacket;
        
        totalPacketsProcessed.incrementAndGet();
        
        PacketPredictor predictor = packetPredictors.get(entity.m_20148_());
        // Entities never synced through optimizeEntitySync have no predictor and keep their
        // packet.
        if (predictor == null) return originalPacket;
        
        // Check if we can predict this packet
        if (predictor.canPredict(originalPacket)) {
            Packet<?> optimized = predictor.optimizePacket(originalPacket, entity);
            // The predictor returns either the same packet or null, so a null result counts as
            // optimized and null is what the caller receives.
            if (optimized != originalPacket) {
                packetsOptimized.incrementAndGet();
                return optimized;
            }
        }
        
        return originalPacket;
    }
    
    /**
     * Adaptive compression using the compression level from the player's network profile.
     */
    public byte[] compressPacketData(byte[] data, ServerPlayer player) {
        // Inputs under 64 bytes, or any input while adaptive compression is off, are returned as
        // the same array.
        if (!adaptiveCompression || data.length < 64) {
            return data;
        }
        
        // Get compression level based on network conditions
        NetworkProfile profile = networkProfiles.get(player.m_20148_());
        // Level 3 is used when the player has no profile, matching a new profile's starting level.
        int compressionLevel = profile != null ? profile.getOptimalCompressionLevel() : 3;
        
        try {
            Deflater deflater = new Deflater(compressionLevel);
            deflater.setInput(data);
            deflater.finish();
            
            // The output buffer is exactly the input size; if the deflated stream would be longer,
            // deflate fills the buffer and returns data.length, which then fails the 0.9 test
            // below.
            byte[] compressed = new byte[data.length];
            int compressedLength = deflater.deflate(compressed);
            // Frees the Deflater's native zlib memory.
            deflater.end();
            
            // Only use compression if it's beneficial
            if (compressedLength < data.length * 0.9) {
                // For example, 1000 bytes compressed to 850 passes because 850 < 900, while 950
                // bytes would be discarded.
                updateCompressionMetrics(data.length, compressedLength);
                // Trims the buffer to the bytes actually written.
                return Arrays.copyOf(compressed, compressedLength);
            }
            
        } catch (Exception e) {
            // Fallback to original data if compression fails
            BelvaDexMod.LOGGER.debug("Compression failed for player {}", player.m_7755_().getString());
        }
        
        // Reached when compression saved less than 10% or threw.
        return data;
    }
    
    private void updateCompressionMetrics(int originalSize, int compressedSize) {
        // For example, a current average of 1.0 and a new ratio of 0.5 give 0.95 + 0.025 = 0.975.
        double ratio = (double) compressedSize / originalSize;
        double currentRatio = compressionRatio.get();
        double newRatio = currentRatio * 0.95 + ratio * 0.05; // Exponential moving average
        compressionRatio.set(newRatio);
    }
    
    /**
     * Performs comprehensive network analysis and optimization.
     */
    public void performNetworkAnalysis() {
        long currentTime = System.currentTimeMillis();
        // Skips scheduling when the last run was scheduled under 5000 ms ago; the check and the
        // update are not one atomic step.
        if (currentTime - lastNetworkAnalysis < NETWORK_ANALYSIS_INTERVAL) {
            return;
        }
        
        // The three steps run in this order on one executor thread, so profiles are retuned before
        // stale ones are dropped.
        networkExecutor.execute(() -> {
            analyzeNetworkPerformance();
            optimizeNetworkParameters();
            cleanupStaleProfiles();
        });
        
        // The timestamp is set only after execute returns, so a rejected submission leaves it
        // unchanged.
        lastNetworkAnalysis = currentTime;
    }
    
    private void analyzeNetworkPerformance() {
        long totalPackets = totalPacketsProcessed.get();
        long optimizedPackets = packetsOptimized.get();
        
        // Needs more than 1000 packets; the counters are never reset here, so the rates cover the
        // optimizer's whole lifetime.
        if (totalPackets > 1000) { // Sufficient data for analysis
            double optimizationRate = (double) optimizedPackets / totalPackets;
            // For example, an average ratio of 0.8 reports 20% compression efficiency.
            double compressionEff = 1.0 - compressionRatio.get();
            
            BelvaDexMod.LOGGER.debug("Network performance: {}% packets optimized, {}% compression efficiency",
                Math.round(optimizationRate * 100),
                Math.round(compressionEff * 100));
            
            // Adjust adaptive parameters
            if (optimizationRate < 0.1) {
                // Rates from 0.1 to 0.3 leave the flag as it was, giving a dead band between
                // turning off and turning on.
                adaptiveCompression = false; // Disable if not effective
            } else if (optimizationRate > 0.3) {
                adaptiveCompression = true; // Enable if very effective
            }
        }
    }
    
    private void optimizeNetworkParameters() {
        // Analyze all entity profiles and adjust parameters
        networkProfiles.values().parallelStream().forEach(profile -> {
            // Runs on the common fork-join pool; each profile is adapted by one thread.
            profile.adaptParameters();
        });
    }
    
    private void cleanupStaleProfiles() {
        // Uses nanoTime because both lastActivity and lastPrediction are stored as nanoTime
        // values.
        long currentTime = System.nanoTime();
        // 300,000,000,000 ns is 300 seconds.
        long staleThreshold = 300_000_000_000L; // 5 minutes
        
        // Profile activity is refreshed on every shouldSynchronize call.
        networkProfiles.entrySet().removeIf(entry -> 
            currentTime - entry.getValue().getLastActivity() > staleThreshold);
        
        // Predictor time is refreshed only when a sync is recorded, so a predictor can expire
        // while its profile stays.
        packetPredictors.entrySet().removeIf(entry -> 
            currentTime - entry.getValue().getLastPrediction() > staleThreshold);
    }
    
    public void shutdown() {
        // Stops accepting tasks, waits up to 3 seconds for queued ones, then interrupts the rest.
        networkExecutor.shutdown();
        try {
            if (!networkExecutor.awaitTermination(3, TimeUnit.SECONDS)) {
                networkExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            networkExecutor.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Network profiling for individual entities.
     */
    private static class NetworkProfile {
        private final UUID entityId;
        /**
         * nanoTime based, compared against cleanup's five-minute limit.
         */
        private final AtomicLong lastActivity = new AtomicLong(System.nanoTime());
        private final AtomicInteger syncCount = new AtomicInteger(0);
        private final AtomicInteger skipCount = new AtomicInteger(0);
        private final AtomicReference<Double> averageDistance = new AtomicReference<>(0.0);
        private final AtomicInteger compressionLevel = new AtomicInteger(3);
        /**
         * Trimmed to about 20 entries by shouldSynchronize.
         */
        private final Queue<Long> syncTimes = new ConcurrentLinkedQueue<>();
        /**
         * Starts as eight values in [0.1, 0.5); a Random seeded with the UUID hash gives the same
         * values for the same entity every time.
         */
        private volatile double[] adaptiveThresholds = new double[ADAPTIVE_SYNC_LEVELS];
        /**
         * Zero makes the first check with data see a huge interval, so that check always syncs.
         */
        private volatile long lastSyncTime = 0;
        
        public NetworkProfile(Entity entity) {
            this.entityId = entity.m_20148_();
            
            // Initialize adaptive thresholds, seeded by the entity id
            Random random = new Random(entityId.hashCode());
            for (int i = 0; i < ADAPTIVE_SYNC_LEVELS; i++) {
                adaptiveThresholds[i] = 0.1 + (random.nextDouble() * 0.4);
            }
        }
        
        public boolean shouldSynchronize(Entity entity, EntityData data) {
            lastActivity.set(System.nanoTime());
            
            // Without data the entity always syncs, and lastSyncTime and syncTimes stay unchanged.
            if (data == null) return true;
            
            // Calculate dynamic threshold based on various factors
            double optimizationScore = calculateOptimizationScore(entity, data);
            // For example, a score of 0.55 gives 4.4, truncated to index 4.
            int thresholdIndex = Math.min(ADAPTIVE_SYNC_LEVELS - 1, 
                (int)(optimizationScore * ADAPTIVE_SYNC_LEVELS));
            double threshold = adaptiveThresholds[thresholdIndex];
            
            long currentTime = System.currentTimeMillis();
            long timeSinceLastSync = currentTime - lastSyncTime;
            
            // A low score syncs when it falls under the threshold; otherwise the time limit
            // applies. For example, with score 0.7 and threshold 0.3, a sync happens only once 50
            // + 665 = 715 ms have passed.
            boolean shouldSync = optimizationScore < threshold || 
                timeSinceLastSync > getMaxSyncInterval(optimizationScore);
            
            if (shouldSync) {
                lastSyncTime = currentTime;
                syncTimes.offer(currentTime);
                
                // Keep only recent sync times for analysis
                if (syncTimes.size() > 20) {
                    syncTimes.poll();
                }
            }
            
            return shouldSync;
        }
        
        public double calculateOptimizationScore(Entity entity, EntityData data) {
            double score = 0.0;
            
            if (data != null) {
                // Time since last movement factor
                score += Math.min(1.0, data.getTicksSinceLastMovement() / 100.0) * 0.3;
                
                // Stationary factor
                score += data.isStationary() ? 0.4 : 0.0;
                
                // Movement variance factor
                score += Math.min(1.0, data.getMovementVariance()) * 0.2;
            }
            
            // Distance from players factor
            double nearestPlayerDistance = entity.m_9236_().m_6907_().stream()
                .mapToDouble(p -> p.m_20270_(entity))
                .min()
                .orElse(1000.0);
            
            // With no players the distance defaults to 1000, which earns the full 0.1.
            score += Math.min(1.0, nearestPlayerDistance / 200.0) * 0.1;
            
            // Clamped to [0,1] so thresholdIndex stays inside the array.
            return Math.max(0.0, Math.min(1.0, score));
        }
        
        private long getMaxSyncInterval(double optimizationScore) {
            // More optimized entities can have longer sync intervals
            return (long)(50.0 + optimizationScore * 950.0); // 50ms to 1000ms
        }
        
        public void updateMetrics(boolean synced) {
            if (synced) {
                syncCount.incrementAndGet();
            } else {
                skipCount.incrementAndGet();
            }
        }
        
        /**
         * Counts accumulate and are never reset, so the skip ratio covers the profile's lifetime
         * once more than 100 operations exist.
         */
        public void adaptParameters() {
            int syncs = syncCount.get();
            int skips = skipCount.get();
            int totalOps = syncs + skips;
            if (totalOps > 100) {
                double skipRatio = (double) skips / totalOps;
                
                // Adjust thresholds based on performance
                for (int i = 0; i < ADAPTIVE_SYNC_LEVELS; i++) {
                    // For example, a skip ratio of 0.9 adds 0.002 per run; higher thresholds make
                    // score < threshold more likely, so syncs increase, while a ratio of 0.5
                    // subtracts 0.002.
                    double adjustment = (skipRatio - 0.7) * 0.01; // Target 70% skip rate
                    // Thresholds stay in [0.05, 0.95].
                    adaptiveThresholds[i] = Math.max(0.05, Math.min(0.95, 
                        adaptiveThresholds[i] + adjustment));
                }
                
                // Adjust compression level
                if (skipRatio > 0.8) {
                    // High skip rate, increase compression
                    compressionLevel.set(Math.min(MAX_COMPRESSION_LEVEL, compressionLevel.get() + 1));
                } else if (skipRatio < 0.5) {
                    // Low skip rate, decrease compression
                    compressionLevel.set(Math.max(1, compressionLevel.get() - 1));
                }
            }
        }
        
        /**
         * Read by compressPacketData for the player whose UUID matches this profile.
         */
        public int getOptimalCompressionLevel() {
            return compressionLevel.get();
        }
        
        public long getLastActivity() {
            return lastActivity.get();
        }
    }
    
    /**
     * Predictive packet optimization based on recent position and rotation history.
     */
    private static class PacketPredictor {
        /**
         * Both histories are capped at PACKET_PREDICTION_WINDOW, which is 16 entries.
         */
        private final Queue<Vec3> positionHistory = new ConcurrentLinkedQueue<>();
        private final Queue<Float> rotationHistory = new ConcurrentLinkedQueue<>();
        private final AtomicLong lastPrediction = new AtomicLong(System.nanoTime());
        private final AtomicInteger correctPredictions = new AtomicInteger(0);
        private final AtomicInteger totalPredictions = new AtomicInteger(0);
        /**
         * Starts at Vec3.f_82478_ until three positions have been recorded.
         */
        private volatile Vec3 predictedPosition = Vec3.f_82478_;
        private volatile float predictedRotation = 0.0f;
        
        public void recordSync(Vec3 position, float yRot, float xRot) {
            lastPrediction.set(System.nanoTime());
            
            // Once a prediction exists, the new position settles it by the same 0.1-block test
            // that optimizePacket uses
            if (positionHistory.size() >= 3) {
                // Each recorded sync after the third counts as one prediction, scored by the 0.1
                // test.
                totalPredictions.incrementAndGet();
                if (predictedPosition.m_82554_(position) < 0.1) {
                    correctPredictions.incrementAndGet();
                }
            }
            
            // Update history
            positionHistory.offer(position);
            rotationHistory.offer(yRot);
            
            // Keep only recent history
            if (positionHistory.size() > PACKET_PREDICTION_WINDOW) {
                // Removing after adding keeps the newest 16 entries.
                positionHistory.poll();
            }
            if (rotationHistory.size() > PACKET_PREDICTION_WINDOW) {
                rotationHistory.poll();
            }
            
            // Update predictions
            updatePredictions();
        }
        
        private void updatePredictions() {
            if (positionHistory.size() >= 3) {
                // Works on an array snapshot so indexes stay stable while other threads add to the
                // queue.
                Vec3[] positions = positionHistory.toArray(new Vec3[0]);
                int len = positions.length;
                
                // Extrapolate from the last velocity and acceleration
                Vec3 velocity = positions[len - 1].m_82546_(positions[len - 2]);
                // Velocity uses the two newest entries and acceleration the three newest; the size
                // guard above makes the len >= 3 branch the expected one.
                Vec3 acceleration = len >= 3 ? 
                    positions[len - 1].m_82546_(positions[len - 2])
                        .m_82546_(positions[len - 2].m_82546_(positions[len - 3])) : 
                    Vec3.f_82478_;
                
                predictedPosition = positions[len - 1]
                    .m_82549_(velocity)
                    .m_82549_(acceleration.m_82490_(0.5));
            }
            
            if (rotationHistory.size() >= 2) {
                Float[] rotations = rotationHistory.toArray(new Float[0]);
                int len = rotations.length;
                
                // For example, rotations 10 then 15 predict 20.
                float rotVelocity = rotations[len - 1] - rotations[len - 2];
                predictedRotation = rotations[len - 1] + rotVelocity;
            }
        }
        
        public boolean canPredict(Packet<?> packet) {
            // Needs three recorded positions and accuracy strictly above 0.85.
            return positionHistory.size() >= 3 && 
                   getAccuracy() > PREDICTION_ACCURACY_THRESHOLD;
        }
        
        public Packet<?> optimizePacket(Packet<?> packet, Entity entity) {
            // Each packet attempt also counts toward accuracy, alongside the checks in recordSync.
            totalPredictions.incrementAndGet();
            
            // Check if prediction is accurate enough to skip packet
            Vec3 actualPos = entity.m_20182_();
            double predictionError = predictedPosition.m_82554_(actualPos);
            
            if (predictionError < 0.1) { // 10cm accuracy threshold
                correctPredictions.incrementAndGet();
                // Null signals that the packet is dropped and the receiver relies on the
                // prediction.
                return null; // Skip this packet
            }
            
            return packet; // Send original packet
        }
        
        private double getAccuracy() {
            int total = totalPredictions.get();
            int correct = correctPredictions.get();
            // The accuracy is reported as 0.5 until more than 10 predictions exist. canPredict
            // needs more than 0.85, so it refuses until recordSync has settled that many.
            return total > 10 ? (double) correct / total : 0.5;
        }
        
        public long getLastPrediction() {
            // nanoTime of the last recordSync, used by cleanupStaleProfiles.
            return lastPrediction.get();
        }
    }
}
