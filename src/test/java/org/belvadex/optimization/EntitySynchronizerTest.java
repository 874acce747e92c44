/*
 * Checks how EntitySynchronizer handles mobs. A no-AI mob with an active brain and players nearby
 * gets its AI back and keeps its motion. The async path leaves that change to the server thread. A
 * saturated pool hands back a finished future instead of throwing. Client-side and non-living
 * entities are neither changed nor profiled.
 */
package org.belvadex.optimization;

import static org.belvadex.TestHost.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EntitySynchronizerTest {
    private final EntitySynchronizer synchronizer = new EntitySynchronizer();
    private final ServerLevel level = new ServerLevel();
    private final Vec3 motion = new Vec3(0.3, 0, 0);
    /**
     * Built by the thread that creates this test instance, which becomes the server thread: tasks
     * handed over from the test run at once, and tasks from pool threads wait for runTasks.
     */
    private final MinecraftServer server = new MinecraftServer(level);

    @BeforeEach
    void serve() {
        ServerLifecycleHooks.setCurrentServer(server);
    }

    /**
     * Four players within a few blocks, and a mob with its no-AI flag set and a brain activity
     * running.
     */
    private Mob busyMobAmongPlayers() {
        for (int i = 0; i < 4; i++) new ServerPlayer(level, new Vec3(i, 64, 0), "Player" + i);
        Mob mob = new Mob(level, new Vec3(1, 64, 1));
        mob.m_21557_(true);
        mob.m_6274_().setActivity("work");
        return mob;
    }

    @Test
    void busyMobAmongPlayersGetsItsAIBack() {
        Mob mob = busyMobAmongPlayers();
        mob.m_20256_(motion);
        EntityData data = new EntityData();
        // Two updates one motion step apart give the data a velocity equal to the mob's motion.
        data.update(mob);
        mob.setPos(mob.m_20182_().m_82549_(motion));
        data.update(mob);

        synchronizer.optimizeEntityBehavior(mob, data);

        assertFalse(mob.m_21525_());
        assertEquals(motion, mob.m_20184_());
    }

    @Test
    void asyncDecisionIsAppliedOnTheServerThread() {
        Mob mob = busyMobAmongPlayers();

        // join waits for the pool thread, but that thread is not the server thread, so its change
        // to the mob stays queued until runTasks.
        synchronizer.optimizeEntityBehaviorAsync(mob, null).join();
        assertTrue(mob.m_21525_(), "a sync thread must leave the mob's state to the server thread");

        server.runTasks();
        assertFalse(mob.m_21525_());
    }

    @Test
    void fullQueueSkipsTheEntityInsteadOfThrowing() {
        CountDownLatch release = new CountDownLatch(1);
        // Any worker that reads this mob's position blocks until release is counted down, which
        // keeps the pool saturated.
        Mob stuck = new Mob(level, new Vec3(1, 64, 1)) {
            @Override
            public Vec3 m_20182_() {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.m_20182_();
            }
        };
        try {
            // The busy workers and the 500 queue slots hold all calls but the last.
            ThreadPoolExecutor pool = read(synchronizer, "syncExecutor");
            CompletableFuture<Void> last = null;
            // The <= makes the count one past what workers and queue hold; that last call must
            // come back completed rather than throw.
            for (int i = 0; i <= pool.getMaximumPoolSize() + 500; i++) {
                last = synchronizer.optimizeEntityBehaviorAsync(stuck, null);
            }
            assertTrue(last.isDone());
        } finally {
            // Releasing first lets the blocked workers return, so shutdown can stop the pool.
            release.countDown();
            synchronizer.shutdown();
        }
    }

    @Test
    void clientSideAndNonLivingEntitiesAreLeftAlone() {
        Mob clientMob = new Mob(new Level(true), new Vec3(1, 64, 1));
        clientMob.m_21557_(true);
        clientMob.m_20256_(motion);
        Entity plain = new Entity(level, new Vec3(2, 64, 2));
        plain.m_20256_(motion);

        // Neither call may touch the client-side mob's flag or motion, or the plain entity's
        // motion, nor create a sync profile.
        synchronizer.optimizeEntityBehavior(clientMob, null);
        synchronizer.optimizeEntityBehavior(plain, null);

        assertTrue(clientMob.m_21525_());
        assertEquals(motion, clientMob.m_20184_());
        assertEquals(motion, plain.m_20184_());
        Map<UUID, ?> profiles = read(synchronizer, "syncProfiles");
        assertEquals(Set.of(), profiles.keySet());
    }
}
