/*
 * Tests OptimizationManager both through the manager TestHost starts once and through fresh
 * instances. Tests on the shared manager make a server current and post START and END ticks on the
 * Forge bus. They then poll private state until the expected effect appears: entities tracked and
 * still mobs handed to the optimizers, cycles that never overlap, an emergency tick clearing
 * emergency mode, and stale network profiles removed. Fresh instances and private nested classes,
 * built and driven by reflection, cover load reading, batch resizing and shutdown.
 */
package org.belvadex.optimization;

import static org.belvadex.TestHost.await;
import static org.belvadex.TestHost.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.belvadex.TestHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OptimizationManagerTest {
    /**
     * Shared by all tests, so profiles carry over between them; each test looks for its own
     * entities rather than for exact contents.
     */
    private static OptimizationManager manager;

    @BeforeAll
    static void startMod() {
        manager = TestHost.startMod();
    }

    private static MinecraftServer serve(ServerLevel level) {
        MinecraftServer server = new MinecraftServer(level);
        ServerLifecycleHooks.setCurrentServer(server);
        return server;
    }

    /**
     * A full tick: START then END, so every handler registered on the Forge bus sees both phases.
     */
    private static void tick(MinecraftServer server) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
    }

    @Test
    void ticksTrackEveryEntityAndSendStillMobsThroughTheOptimizers() {
        ServerLevel level = new ServerLevel();
        Entity player = new ServerPlayer(level, new Vec3(0, 64, 0), "Alex");
        Entity mob = new Mob(level, new Vec3(5, 64, 5));
        Entity plain = new Entity(level, new Vec3(9, 64, 9));
        MinecraftServer server = serve(level);
        List<UUID> all = List.of(player.m_20148_(), mob.m_20148_(), plain.m_20148_());
        Map<UUID, EntityData> tracked = read(manager, "entityProfiles");
        Map<UUID, ?> synced = read(read(manager, "networkOptimizer"), "networkProfiles");
        Map<UUID, ?> aiProfiles = read(read(manager, "aiOptimizer"), "entityProfiles");
        Map<UUID, ?> behaviour = read(read(manager, "entitySynchronizer"), "syncProfiles");

        await(() -> {
            tick(server);
            return tracked.keySet().containsAll(all) && synced.keySet().containsAll(all)
                    && aiProfiles.containsKey(mob.m_20148_()) && behaviour.containsKey(mob.m_20148_());
        }, "a still mob to reach the optimizers");
        // The player is tracked and network-profiled but must not get an AI profile.
        assertFalse(aiProfiles.containsKey(player.m_20148_()));
    }

    @Test
    void aNewCycleWaitsUntilTheLastOnesBatchesHaveFinished() {
        ServerLevel level = new ServerLevel();
        AtomicInteger inside = new AtomicInteger();
        AtomicInteger mostAtOnce = new AtomicInteger();
        AtomicInteger visits = new AtomicInteger();
        // Only the batch work asks for the block position, and here it takes 50 ms.
        new Entity(level, new Vec3(3, 64, 3)) {
            @Override
            public BlockPos m_20183_() {
                mostAtOnce.accumulateAndGet(inside.incrementAndGet(), Math::max);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                inside.decrementAndGet();
                visits.incrementAndGet();
                return super.m_20183_();
            }
        };
        MinecraftServer server = serve(level);

        await(() -> {
            tick(server);
            return visits.get() >= 3;
        }, "three cycles to reach a slow entity");
        // A maximum of 1 means no two of these 50 ms calls ever overlapped, although ticks kept
        // being posted meanwhile.
        assertEquals(1, mostAtOnce.get());
    }

    @Test
    void systemAnalysisReadsTheMachinesLoadNotItsThreadCount() throws Exception {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        // getSystemLoadAverage is negative where the load is unavailable, which passes this check;
        // otherwise a machine loaded above 60 % of its processors skips the test rather than
        // failing it.
        assumeTrue(os.getSystemLoadAverage() < 0.6 * os.getAvailableProcessors(), "the machine is busy");
        Object monitor = newNested("SystemResourceMonitor");

        call(monitor, "updateMetrics");

        assertTrue((double) call(monitor, "getCpuLoad") < 0.9);
    }

    @Test
    void emergencyTickTakesTheLighterPathAndLeavesItWhenTicksAreFast() {
        ServerLevel level = new ServerLevel();
        Entity unseen = new Mob(level, new Vec3(1, 64, 1));
        MinecraftServer server = serve(level);
        AtomicBoolean emergency = read(manager, "emergencyMode");

        await(() -> {
            // Emergency mode is forced on before every tick, so the loop ends only when a tick
            // itself clears it.
            emergency.set(true);
            tick(server);
            return !emergency.get();
        }, "an emergency tick to leave emergency mode");
        Map<UUID, EntityData> tracked = read(manager, "entityProfiles");
        // The mob lives in the served level, yet the emergency ticks must not have profiled it.
        assertFalse(tracked.containsKey(unseen.m_20148_()), "the emergency path creates no profiles");
    }

    @Test
    void scheduledAnalysisRemovesStaleNetworkProfiles() {
        NetworkOptimizer network = read(manager, "networkOptimizer");
        Entity entity = new Entity(new ServerLevel(), new Vec3(1, 64, 1));
        network.optimizeEntitySync(entity, null);
        Map<UUID, ?> profiles = read(network, "networkProfiles");
        AtomicLong lastActivity = read(profiles.get(entity.m_20148_()), "lastActivity");
        // Back-dates the profile's activity by 301 seconds on the nanoTime clock.
        lastActivity.set(System.nanoTime() - 301_000_000_000L);

        // No tick is posted: the shared manager's own scheduled analysis must drop the profile
        // within TestHost's 30-second wait.
        await(() -> !profiles.containsKey(entity.m_20148_()), "the network analysis to drop a stale profile");
    }

    @Test
    void predictedLoadOfTwoTicksHalvesTheBatchSizeFlooredAt16() throws Exception {
        OptimizationManager fresh = new OptimizationManager();
        Object predictor = newNested("PerformancePredictor");
        call(predictor, "updatePredictions", 100_000_000.0);
        call(predictor, "updatePredictions", 100_000_000.0);
        assertEquals(2.0, call(predictor, "predictNextTickLoad"));

        set(fresh, "performancePredictor", predictor);
        set(fresh, "initialized", true);
        AtomicInteger batch = read(fresh, "adaptiveBatchSize");
        call(fresh, "predictiveOptimization");
        // A load of 2 halves the batch to 32; from 20, half is 10, which the floor raises to 16.
        assertEquals(32, batch.get());
        batch.set(20);
        call(fresh, "predictiveOptimization");
        assertEquals(16, batch.get());
    }

    @Test
    void shutdownTerminatesTheManagersAndTheOptimizersPools() {
        OptimizationManager fresh = new OptimizationManager();
        // Shut down without ever being started; afterwards all five pools, the manager's two and
        // one per optimizer, must report terminated.
        fresh.shutdown();

        List<ExecutorService> pools = List.of(read(fresh, "revolutionaryExecutor"), read(fresh, "adaptiveScheduler"),
                read(read(fresh, "networkOptimizer"), "networkExecutor"), read(read(fresh, "aiOptimizer"), "aiExecutor"),
                read(read(fresh, "entitySynchronizer"), "syncExecutor"));
        for (ExecutorService pool : pools) assertTrue(pool.isTerminated());
    }

    /** Builds one of the manager's private nested classes. */
    private static Object newNested(String name) throws ReflectiveOperationException {
        // Uses the binary name Outer$Inner and a no-argument constructor, so only static nested
        // classes work; an inner class's constructor takes the outer instance.
        var constructor = Class.forName(OptimizationManager.class.getName() + "$" + name).getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        // Takes the first declared method with the name, whatever its parameters, so overloads are
        // not told apart and inherited methods are not searched.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                // Boxed arguments are unboxed to match primitive parameters, such as a Double for
                // a double; exceptions thrown inside arrive wrapped in InvocationTargetException.
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
