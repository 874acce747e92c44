/*
 * Feeds EntityData one entity's positions and checks what it derives: still ticks that turn the
 * entity stationary and raise its optimization level, and velocity, acceleration, prediction and
 * movement variance from a short path.
 */
package org.belvadex.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class EntityDataTest {
    private final Entity entity = new Entity(new ServerLevel(), new Vec3(10, 64, 10));
    private final EntityData data = new EntityData();

    @Test
    void stillEntityTurnsStationaryAndOptimizableAndMovingResetsItsStillTicks() {
        // 100 still updates are not yet enough; the 101st crosses into stationary and optimizable,
        // and ten more give level 5.
        for (int i = 0; i < 100; i++) data.update(entity);
        assertFalse(data.isStationary());
        assertFalse(data.shouldOptimize());

        data.update(entity);
        assertTrue(data.isStationary());
        assertTrue(data.shouldOptimize());
        for (int i = 0; i < 10; i++) data.update(entity);
        assertEquals(5, data.getOptimizationLevel());

        // One block of movement resets the still ticks and the stationary flag but only lowers the
        // level by one, from 5 to 4.
        entity.setPos(new Vec3(11, 64, 10));
        data.update(entity);
        assertEquals(0, data.getTicksSinceLastMovement());
        assertFalse(data.isStationary());
        assertEquals(4, data.getOptimizationLevel());
    }

    @Test
    void predictionFollowsPositionVelocityAndHalfTheAcceleration() {
        // The constructor's x = 10 is never recorded, since the data only sees positions on
        // update.
        for (double x : new double[] {1, 2, 4}) {
            entity.setPos(new Vec3(x, 64, 10));
            data.update(entity);
        }

        assertEquals(new Vec3(2, 0, 0), data.getVelocity());
        assertEquals(new Vec3(1, 0, 0), data.getAcceleration());
        // Steps of 1 then 2 give velocity 2 and acceleration 1, so the prediction on x is 4 + 2 +
        // 0.5 × 1 = 6.5; 1.5 equals the mean of the two steps.
        assertEquals(new Vec3(6.5, 64, 10), data.predictNextPosition());
        assertEquals(1.5, data.getMovementVariance());

        // Eight more steps of one block fill the ring; no pair may join its newest and oldest.
        for (double x = 5; x <= 12; x++) {
            entity.setPos(new Vec3(x, 64, 10));
            data.update(entity);
        }
        assertEquals(1.0, data.getMovementVariance());
    }
}
