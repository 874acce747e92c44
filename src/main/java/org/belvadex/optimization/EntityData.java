package org.belvadex.optimization;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityData {
    // Advanced movement prediction constants
    private static final double MOVEMENT_THRESHOLD = 0.0625;
    private static final double ROTATION_THRESHOLD = 2.8125;
    private static final int PREDICTION_WINDOW = 8;
    /**
     * No code here reads this value; the stale checks use their own 30-second nanosecond literal.
     */
    private static final long STALE_DATA_THRESHOLD = 30000;

    // Atomic fields for thread safety
    private final AtomicReference<Vec3> lastPosition = new AtomicReference<>(Vec3.f_82478_);
    private final AtomicReference<Vec3> velocity = new AtomicReference<>(Vec3.f_82478_);
    private final AtomicReference<Vec3> acceleration = new AtomicReference<>(Vec3.f_82478_);
    private final AtomicInteger ticksSinceMovement = new AtomicInteger(0);
    private final AtomicInteger ticksSinceSync = new AtomicInteger(0);
    private final AtomicLong lastUpdateTime = new AtomicLong(0);

    // Rotation tracking
    private volatile float lastYRot;
    private volatile float lastXRot;
    /**
     * Holds 8 yaw/pitch pairs, one pair per position-history slot.
     */
    private final AtomicReference<float[]> rotationHistory = new AtomicReference<>(new float[PREDICTION_WINDOW * 2]);

    // Performance tracking
    private volatile double movementVariance = 0.0;
    private volatile boolean isStationary = false;
    private volatile int optimizationLevel = 0; // 0-5, higher = more optimization

    // Position history for prediction
    private final AtomicReference<Vec3[]> positionHistory = new AtomicReference<>(new Vec3[PREDICTION_WINDOW]);
    private final AtomicInteger historyIndex = new AtomicInteger(0);

    public EntityData() {
        // Initialize position history
        Vec3[] positions = new Vec3[PREDICTION_WINDOW];
        for (int i = 0; i < PREDICTION_WINDOW; i++) {
            positions[i] = Vec3.f_82478_;
        }
        positionHistory.set(positions);
    }

    public void update(Entity entity) {
        long currentTime = System.nanoTime();
        Vec3 currentPos = entity.m_20182_();
        Vec3 prevPos = lastPosition.get();

        // Update position history
        updatePositionHistory(currentPos);

        // Calculate velocity and acceleration
        updateVelocityAndAcceleration(currentPos, prevPos, currentTime);

        // Update rotations
        updateRotationHistory(entity.m_146908_(), entity.m_146909_());

        // Enhanced movement detection
        boolean hasMoved = calculateMovement(currentPos, prevPos);

        if (hasMoved) {
            ticksSinceMovement.set(0);
            isStationary = false;
            // Each tick of movement drops the level by 1, with a minimum of 0.
            optimizationLevel = Math.max(0, optimizationLevel - 1);
        } else {
            int stillTicks = ticksSinceMovement.incrementAndGet();

            // Gradual optimization increase for stationary entities
            if (stillTicks > 100) {
                isStationary = true;
                optimizationLevel = Math.min(5, optimizationLevel + 1);
            }
        }

        ticksSinceSync.incrementAndGet();
        lastPosition.set(currentPos);
        lastYRot = entity.m_146908_();
        lastXRot = entity.m_146909_();
        lastUpdateTime.set(currentTime);

        // Calculate movement variance for prediction
        calculateMovementVariance();
    }

    private void updatePositionHistory(Vec3 position) {
        Vec3[] history = positionHistory.get();
        // After about 2^31 updates the counter overflows and goes negative, making this index
        // negative.
        int index = historyIndex.getAndIncrement() % PREDICTION_WINDOW;
        history[index] = position;
    }

    private void updateVelocityAndAcceleration(Vec3 currentPos, Vec3 prevPos, long currentTime) {
        if (!prevPos.equals(Vec3.f_82478_)) {
            Vec3 newVelocity = currentPos.m_82546_(prevPos);
            Vec3 oldVelocity = velocity.get();
            Vec3 newAcceleration = newVelocity.m_82546_(oldVelocity);

            velocity.set(newVelocity);
            acceleration.set(newAcceleration);
        }
    }

    private void updateRotationHistory(float yRot, float xRot) {
        float[] rotHistory = rotationHistory.get();
        // Called after updatePositionHistory has incremented the counter, so this writes the slot
        // for the next position rather than the current one.
        int baseIndex = (historyIndex.get() % PREDICTION_WINDOW) * 2;

        rotHistory[baseIndex] = yRot;
        rotHistory[baseIndex + 1] = xRot;
    }

    private boolean calculateMovement(Vec3 current, Vec3 previous) {
        if (previous.equals(Vec3.f_82478_)) return false;

        double distanceSq = current.m_82557_(previous);
        return distanceSq > (MOVEMENT_THRESHOLD * MOVEMENT_THRESHOLD);
    }

    private void calculateMovementVariance() {
        Vec3[] history = positionHistory.get();
        double totalDistance = 0.0;
        int validSamples = 0;

        // Pairs are taken in write order from the oldest slot, so no pair joins the newest sample
        // to the oldest.
        int oldest = historyIndex.get() % PREDICTION_WINDOW;
        for (int i = 1; i < PREDICTION_WINDOW; i++) {
            Vec3 current = history[(oldest + i) % PREDICTION_WINDOW];
            Vec3 previous = history[(oldest + i - 1) % PREDICTION_WINDOW];
            if (!current.equals(Vec3.f_82478_) && !previous.equals(Vec3.f_82478_)) {
                totalDistance += current.m_82554_(previous);
                validSamples++;
            }
        }

        movementVariance = validSamples > 0 ? totalDistance / validSamples : 0.0;
    }

    public Vec3 predictNextPosition() {
        Vec3 currentPos = lastPosition.get();
        Vec3 currentVel = velocity.get();
        Vec3 currentAcc = acceleration.get();

        // Simple physics prediction
        return currentPos.m_82549_(currentVel).m_82549_(currentAcc.m_82490_(0.5));
    }

    public boolean shouldOptimize() {
        // Data with no update for 30 seconds counts as optimizable; a fresh instance (time 0) is
        // stale right away.
        return isStationary || optimizationLevel > 2 ||
                System.nanoTime() - lastUpdateTime.get() > 30_000_000_000L; // 30 seconds
    }

    // Getters and sync counter reset
    public int getOptimizationLevel() { return optimizationLevel; }
    public double getMovementVariance() { return movementVariance; }
    public boolean isStationary() { return isStationary; }
    public int getTicksSinceLastMovement() { return ticksSinceMovement.get(); }
    public int getTicksSinceLastSync() { return ticksSinceSync.get(); }
    public void resetSyncCounter() { ticksSinceSync.set(0); }
    public Vec3 getVelocity() { return velocity.get(); }
    public Vec3 getAcceleration() { return acceleration.get(); }
    public boolean isStale() { return System.nanoTime() - lastUpdateTime.get() > 30_000_000_000L; }
}
