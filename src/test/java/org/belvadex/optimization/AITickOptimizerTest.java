/*
 * Drives AITickOptimizer directly and reads its private state through TestHost.read. One test
 * gives shouldSkipTick entities it must refuse: null, a player, a plain entity, a mob carrying a
 * passenger and a client-side mob. None of these may leave a profile. The test then gives it a mob
 * kept still long enough to count as stationary. The other test piles up evaluations for a mob
 * with a fixed id, then lets one END-phase server tick adapt the threshold.
 */
package org.belvadex.optimization;

import static org.belvadex.TestHost.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

class AITickOptimizerTest {
    private final AITickOptimizer optimizer = new AITickOptimizer();
    private final ServerLevel level = new ServerLevel();

    @Test
    void skipDecisionRefusesWhatMustNotBeSkippedAndKeepsAProfileForAStillMob() {
        Mob rider = new Mob(level, new Vec3(3, 64, 3));
        // The passenger list is the entity's live list here, so adding to it makes rider carry a
        // passenger.
        rider.m_20197_().add(new Mob(level, new Vec3(3, 65, 3)));

        assertFalse(optimizer.shouldSkipTick(null, null));
        assertFalse(optimizer.shouldSkipTick(new ServerPlayer(level, new Vec3(0, 64, 0), "Alex"), null));
        assertFalse(optimizer.shouldSkipTick(new Entity(level, new Vec3(1, 64, 1)), null));
        assertFalse(optimizer.shouldSkipTick(rider, null));
        assertFalse(optimizer.shouldSkipTick(new Mob(new Level(true), new Vec3(2, 64, 2)), null));
        Map<UUID, ?> profiles = read(optimizer, "entityProfiles");
        assertTrue(profiles.isEmpty());

        Mob still = new Mob(level, new Vec3(8, 64, 8));
        EntityData data = new EntityData();
        // 102 updates pass the 101 that EntityDataTest shows are needed to turn an entity
        // stationary.
        for (int i = 0; i < 102; i++) data.update(still);
        boolean answer = optimizer.shouldSkipTick(still, data);

        // Whatever the answer is, asking again with unchanged state must give the same one and
        // keep a single profile under the mob's id.
        assertEquals(answer, optimizer.shouldSkipTick(still, data));
        assertEquals(Set.of(still.m_20148_()), profiles.keySet());
    }

    @Test
    void fewCloseEvaluationsLowerTheThresholdAndEnterEmergencyMode() {
        // This id seeds a network whose outputs stay far from its own decisions.
        UUID id = new UUID(0, 1);
        Mob mob = new Mob(level, new Vec3(5, 64, 5)) {
            @Override
            public UUID m_20148_() {
                return id;
            }
        };
        // Every tenth prediction is evaluated: 1010 give 101 evaluations.
        for (int i = 0; i < 1010; i++) optimizer.shouldSkipTick(mob, null);

        // This END-phase tick is where the accumulated evaluations are expected to drop the
        // threshold to 0.5 and set emergency mode.
        optimizer.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END, new MinecraftServer(level)));

        AtomicReference<Double> threshold = read(optimizer, "adaptiveThreshold");
        assertEquals(0.5, threshold.get());
        assertTrue((boolean) read(optimizer, "emergencyMode"));
    }
}
