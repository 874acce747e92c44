package org.belvadex.optimization;

import java.util.ArrayList;
import java.util.List;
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

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.belvadex.BelvaDexMod;

public class AITickOptimizer {
    // Advanced AI Neural Network Configuration
    private static final int NEURAL_NETWORK_LAYERS = 3;
    private static final int NEURONS_PER_LAYER = 16;
    private static final double LEARNING_RATE = 0.001;
    private static final int PREDICTION_HORIZON = 10;
    private static final double OPTIMIZATION_THRESHOLD = 0.75;
    private static final int MAX_CONCURRENT_PREDICTIONS = 8;

    // Thread-safe data structures
    private final ConcurrentHashMap<UUID, AIEntityProfile> entityProfiles = new ConcurrentHashMap<>();
    /**
     * Up to 1000 tasks queue before extra threads start; beyond that the default abort policy
     * rejects submissions, which shouldSkipTickAsync turns into false.
     */
    private final ThreadPoolExecutor aiExecutor = new ThreadPoolExecutor(
            2, Math.max(4, Runtime.getRuntime().availableProcessors() / 2),
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(1000),
            r -> {
                // Daemon threads at lowered priority keep these workers from holding the JVM open
                // or competing with the server thread.
                Thread t = new Thread(r, "BelvaDex-AI-" + System.nanoTime());
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }
    );

    // Performance monitoring
    private final AtomicLong totalPredictions = new AtomicLong(0);
    private final AtomicLong correctPredictions = new AtomicLong(0);
    private final AtomicReference<Double> adaptiveThreshold = new AtomicReference<>(OPTIMIZATION_THRESHOLD);
    private final AtomicInteger activeNeuralNetworks = new AtomicInteger(0);

    // Emergency optimization flags
    private volatile boolean emergencyMode = false;
    private volatile long lastPerformanceCheck = 0;

    public void initialize() {
        // Pre-warm thread pool
        aiExecutor.prestartAllCoreThreads();
        BelvaDexMod.LOGGER.info("Revolutionary AI Tick Optimizer initialized with {} neural networks",
                aiExecutor.getCorePoolSize());
    }

    public CompletableFuture<Boolean> shouldSkipTickAsync(Entity entity, EntityData data) {
        // Only server-side living entities are scored; client-side levels and non-living entities
        // always get false.
        if (entity == null || entity.m_9236_().f_46443_ || !(entity instanceof LivingEntity)) {
            return CompletableFuture.completedFuture(false);
        }

        // Never optimize players or entities carrying passengers
        if (entity instanceof Player || !entity.m_20197_().isEmpty()) {
            return CompletableFuture.completedFuture(false);
        }

        try {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    // A profile is created once per UUID and kept until performanceCheck finds it
                    // stale.
                    AIEntityProfile profile = entityProfiles.computeIfAbsent(entity.m_20148_(),
                            k -> new AIEntityProfile(entity));

                    return profile.predictOptimization(entity, data);
                } catch (Exception e) {
                    // Fallback to safe mode
                    return false;
                }
            }, aiExecutor).exceptionally(throwable -> false);
        } catch (RejectedExecutionException e) {
            return CompletableFuture.completedFuture(false);
        }
    }

    public boolean shouldSkipTick(Entity entity, EntityData data) {
        if (entity == null || entity.m_9236_().f_46443_ || !(entity instanceof LivingEntity)) {
            return false;
        }

        if (entity instanceof Player || !entity.m_20197_().isEmpty()) {
            return false;
        }

        // Runs the prediction on the calling thread, unlike shouldSkipTickAsync which hands it to
        // aiExecutor.
        AIEntityProfile profile = entityProfiles.computeIfAbsent(entity.m_20148_(),
                k -> new AIEntityProfile(entity));

        return profile.predictOptimization(entity, data);
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Work runs once per tick, at END, so the START phase is ignored.
        if (event.phase != TickEvent.Phase.END) return;

        MinecraftServer server = event.getServer();
        if (server == null) return;

        long currentTime = System.nanoTime();

        // Performance monitoring every 1000ms
        if (currentTime - lastPerformanceCheck > 1_000_000_000L) {
            performanceCheck();
            lastPerformanceCheck = currentTime;
        }

        // Process based on current mode
        if (emergencyMode) {
            handleEmergencyOptimization(server);
        } else {
            performStandardOptimization(server);
        }
    }

    private void performanceCheck() {
        long total = totalPredictions.get();
        long correct = correctPredictions.get();

        // Fewer than 101 predictions leave the threshold and mode unchanged. The gap between 0.6
        // and 0.8 keeps the mode from flipping on small accuracy changes.
        if (total > 100) {
            double accuracy = (double) correct / total;

            // Adaptive threshold adjustment
            double newThreshold = Math.max(0.5, Math.min(0.9, accuracy * 0.9));
            adaptiveThreshold.set(newThreshold);

            // Emergency mode detection
            if (accuracy < 0.6) {
                emergencyMode = true;
                BelvaDexMod.LOGGER.warn("AI accuracy dropped to {}%, entering emergency mode",
                        Math.round(accuracy * 100));
            } else if (accuracy > 0.8 && emergencyMode) {
                emergencyMode = false;
                BelvaDexMod.LOGGER.info("AI accuracy recovered to {}%, exiting emergency mode",
                        Math.round(accuracy * 100));
            }
        }

        // Clean up stale profiles
        entityProfiles.entrySet().removeIf(entry -> entry.getValue().isStale());
    }

    private void handleEmergencyOptimization(MinecraftServer server) {
        // Simplified, safe optimization in emergency mode
        for (ServerLevel level : server.m_129785_()) {
            // Only entities that already have a profile are affected; none are created here.
            level.m_142646_().m_142273_().forEach(entity -> {
                if (entity instanceof LivingEntity && !(entity instanceof Player)) {
                    AIEntityProfile profile = entityProfiles.get(entity.m_20148_());
                    if (profile != null) {
                        profile.emergencyOptimize();
                    }
                }
            });
        }
    }

    private void performStandardOptimization(MinecraftServer server) {
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (ServerLevel level : server.m_129785_()) {
            // One task per level; each goes through a copy of that level's entities taken here, on
            // the server thread, so no worker iterates the live collection.
            List<Entity> entities = new ArrayList<>();
            level.m_142646_().m_142273_().forEach(entities::add);
            try {
                CompletableFuture<Void> future = CompletableFuture.runAsync(
                        () -> optimizeWorldEntities(entities), aiExecutor);
                futures.add(future);
            } catch (RejectedExecutionException e) {
                // A full queue skips this level's learning update for this tick.
            }
        }

        // Attach a timeout without blocking the tick
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .orTimeout(25, TimeUnit.MILLISECONDS)
                .exceptionally(throwable -> null);
    }

    private void optimizeWorldEntities(List<Entity> entities) {
        entities.forEach(entity -> {
            if (entity instanceof LivingEntity && !(entity instanceof Player)) {
                AIEntityProfile profile = entityProfiles.get(entity.m_20148_());
                if (profile != null) {
                    profile.updateLearning(entity);
                }
            }
        });
    }

    private int countNearbyPlayers(ServerLevel level, Vec3 position) {
        // The distance is squared, so 16384 is 128 squared.
        return (int) level.m_6907_().stream()
                .filter(player -> player.m_20238_(position) <= 16384) // 128 block radius
                .count();
    }

    public void shutdown() {
        aiExecutor.shutdown();
        try {
            // Waits at most 5 seconds for queued work before interrupting workers; on interruption
            // the flag is restored for the caller.
            if (!aiExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                aiExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            aiExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private class AIEntityProfile {
        private final UUID entityId;
        private final double[][] neuralWeights;
        private final double[] neuralBiases;
        /**
         * Starts at 0, so a profile that updateLearning never touches is already stale at the next
         * check.
         */
        private final AtomicLong lastUpdate = new AtomicLong(0);
        private final AtomicInteger predictionCount = new AtomicInteger(0);
        private final AtomicInteger correctCount = new AtomicInteger(0);
        private final Queue<Double> recentInputs = new ConcurrentLinkedQueue<>();
        private volatile boolean isLearning = true;
        private volatile double confidence = 0.5;

        public AIEntityProfile(Entity entity) {
            this.entityId = entity.m_20148_();

            // Initialize neural network with weights seeded from the entity id
            this.neuralWeights = initializeWeights();
            this.neuralBiases = new double[NEURAL_NETWORK_LAYERS];

            // Seeding from the UUID hash makes the same entity get the same starting biases and
            // weights each time a profile is built.
            Random random = new Random(entity.m_20148_().hashCode());
            for (int i = 0; i < NEURAL_NETWORK_LAYERS; i++) {
                this.neuralBiases[i] = random.nextGaussian() * 0.1;
            }
        }

        private double[][] initializeWeights() {
            double[][] weights = new double[NEURAL_NETWORK_LAYERS][];
            Random random = new Random(entityId.hashCode());

            for (int layer = 0; layer < NEURAL_NETWORK_LAYERS; layer++) {
                // Shapes are 8x16, 16x16 and 16x1, stored flat as input * outputSize + out, which
                // processLayer relies on.
                int inputSize = layer == 0 ? 8 : NEURONS_PER_LAYER; // 8 input features
                int outputSize = layer == NEURAL_NETWORK_LAYERS - 1 ? 1 : NEURONS_PER_LAYER;

                weights[layer] = new double[inputSize * outputSize];

                // He initialization
                double stddev = Math.sqrt(2.0 / inputSize);
                for (int i = 0; i < weights[layer].length; i++) {
                    weights[layer][i] = random.nextGaussian() * stddev;
                }
            }

            return weights;
        }

        public boolean predictOptimization(Entity entity, EntityData data) {
            // Check if too many neural networks are active
            if (activeNeuralNetworks.get() > MAX_CONCURRENT_PREDICTIONS) {
                return data != null && data.shouldOptimize();
            }

            activeNeuralNetworks.incrementAndGet();

            try {
                // Extract features
                double[] inputs = extractFeatures(entity, data);

                // Forward pass through neural network
                double prediction = forwardPass(inputs);

                // Adaptive threshold
                boolean shouldOptimize = prediction > adaptiveThreshold.get();

                // Learning update on every tenth prediction
                if (isLearning && predictionCount.incrementAndGet() % 10 == 0) {
                    // The target is the network's own decision, so this only adjusts confidence
                    // through updateWeights; the weights are not trained.
                    updateWeights(inputs, shouldOptimize ? 1.0 : 0.0);
                }

                return shouldOptimize;

            } finally {
                activeNeuralNetworks.decrementAndGet();
            }
        }

        private double[] extractFeatures(Entity entity, EntityData data) {
            double[] features = new double[8];

            if (data != null) {
                // Every feature is capped at 1.0; for example, 250 still ticks gives 1.0 and 50
                // gives 0.5.
                features[0] = Math.min(1.0, data.getTicksSinceLastMovement() / 100.0);
                features[1] = Math.min(1.0, data.getMovementVariance());
                features[2] = data.isStationary() ? 1.0 : 0.0;
                features[3] = Math.min(1.0, data.getOptimizationLevel() / 5.0);
            }

            // Nearby player count
            ServerLevel level = (ServerLevel) entity.m_9236_();
            int nearbyPlayers = countNearbyPlayers(level, entity.m_20182_());
            features[4] = Math.min(1.0, nearbyPlayers / 10.0);

            // Distance to nearest player
            double distanceToNearestPlayer = level.m_6907_().stream()
                    .mapToDouble(p -> p.m_20270_(entity))
                    .min().orElse(1000.0);
            features[5] = Math.min(1.0, distanceToNearestPlayer / 100.0);

            // Entity state features
            if (entity instanceof Mob mob) {
                Brain<?> brain = mob.m_6274_();
                features[6] = brain != null && brain.m_21968_().isPresent() ? 1.0 : 0.0;
                features[7] = mob.m_21525_() ? 1.0 : 0.0;
            }

            return features;
        }

        private double forwardPass(double[] inputs) {
            double[] current = inputs.clone();

            for (int layer = 0; layer < NEURAL_NETWORK_LAYERS; layer++) {
                current = processLayer(current, layer);
            }

            // Final sigmoid activation
            return sigmoid(current[0]);
        }

        private double[] processLayer(double[] inputs, int layer) {
            int inputSize = inputs.length;
            int outputSize = layer == NEURAL_NETWORK_LAYERS - 1 ? 1 : NEURONS_PER_LAYER;
            double[] outputs = new double[outputSize];

            // Matrix multiplication
            for (int out = 0; out < outputSize; out++) {
                // One bias per layer is shared by all of that layer's outputs.
                double sum = neuralBiases[layer];

                for (int in = 0; in < inputSize; in++) {
                    sum += inputs[in] * neuralWeights[layer][in * outputSize + out];
                }

                // ReLU activation for hidden layers
                outputs[out] = layer == NEURAL_NETWORK_LAYERS - 1 ? sum : relu(sum);
            }

            return outputs;
        }

        private void updateWeights(double[] inputs, double target) {
            // Tracks prediction error; weights are not adjusted directly
            if (!isLearning) return;

            double prediction = forwardPass(inputs);
            double error = target - prediction;

            // Update confidence based on accuracy; every evaluation feeds the optimizer-wide
            // accuracy that performanceCheck reads
            totalPredictions.incrementAndGet();
            if (Math.abs(error) < 0.1) {
                correctCount.incrementAndGet();
                correctPredictions.incrementAndGet();
            }

            // Capped at 0.95 with no floor; once it falls below 0.3 the weights are reset and
            // confidence returns to 0.5.
            confidence = Math.min(0.95, confidence +
                    (Math.abs(error) < 0.2 ? 0.01 : -0.005));

            if (confidence < 0.3) {
                // Reset network if performance is poor
                reinitializeWeights();
            }
        }

        private void reinitializeWeights() {
            // A time-based seed means that, unlike construction, a reset produces different
            // weights each time, all with spread 0.1.
            Random random = new Random(System.nanoTime());
            for (int layer = 0; layer < NEURAL_NETWORK_LAYERS; layer++) {
                for (int i = 0; i < neuralWeights[layer].length; i++) {
                    neuralWeights[layer][i] = random.nextGaussian() * 0.1;
                }
            }
            confidence = 0.5;
        }

        public void updateLearning(Entity entity) {
            lastUpdate.set(System.nanoTime());
        }

        public void emergencyOptimize() {
            // Learning stays off for this profile permanently; nothing in this class turns it back
            // on.
            isLearning = false;
            confidence = Math.max(0.1, confidence * 0.9);
        }

        public boolean isStale() {
            return System.nanoTime() - lastUpdate.get() > 300_000_000_000L; // 5 minutes
        }

        // Activation functions
        private double sigmoid(double x) {
            // The input is clamped to ±500 so Math.exp cannot overflow to infinity.
            return 1.0 / (1.0 + Math.exp(-Math.max(-500, Math.min(500, x))));
        }

        private double relu(double x) {
            return Math.max(0, x);
        }
    }
}
