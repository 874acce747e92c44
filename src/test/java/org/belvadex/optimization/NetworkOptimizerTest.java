/*
 * Exercises NetworkOptimizer. A stationary entity's sync counter resets at once and is then held
 * until its longest interval passes. Entity packets are dropped (returned as null) or passed
 * through unchanged. Packet data is deflated only when that pays. An analysis after many
 * unoptimized packets turns compression off.
 */
package org.belvadex.optimization;

import static org.belvadex.TestHost.await;
import static org.belvadex.TestHost.read;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class NetworkOptimizerTest {
    private final NetworkOptimizer optimizer = new NetworkOptimizer();
    private final ServerLevel level = new ServerLevel();
    private final Packet<?> packet = new Packet<>() { };

    private static byte[] repetitive() {
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 4);
        return data;
    }

    @Test
    void syncResetsTheCounterThenAStillFarEntityWaitsForItsLongestInterval() throws InterruptedException {
        Entity still = new Entity(level, new Vec3(4, 64, 4));
        EntityData data = new EntityData();
        // 102 updates make the entity stationary, as EntityDataTest shows 101 suffice.
        for (int i = 0; i < 102; i++) data.update(still);

        optimizer.optimizeEntitySync(still, data);
        assertEquals(0, data.getTicksSinceLastSync());

        // The update raises the counter to 1; a call right after leaves it there because the
        // interval has not passed.
        data.update(still);
        optimizer.optimizeEntitySync(still, data);
        assertEquals(1, data.getTicksSinceLastSync());

        // The longest interval is at most 1000 ms.
        Thread.sleep(1100);
        optimizer.optimizeEntitySync(still, data);
        assertEquals(0, data.getTicksSinceLastSync());
    }

    @Test
    void stillEntityHasItsPacketDroppedOnceItsPredictionsProveAccurate() {
        Entity still = new Entity(level, new Vec3(4, 64, 4));
        assertSame(packet, optimizer.optimizePacket(packet, still));

        // Three syncs make a prediction; each of the next eleven settles one.
        for (int i = 0; i < 14; i++) optimizer.optimizeEntitySync(still, null);

        assertNull(optimizer.optimizePacket(packet, still));
    }

    @Test
    void unpredictableEntityKeepsItsPacketAndNullsPassThrough() {
        Entity wanderer = new Entity(level, new Vec3(4, 64, 4));
        Random random = new Random(7);
        // Seed 7 makes the jumps across a 100 × 100 area repeatable; none of them may have its
        // packet dropped.
        for (int i = 0; i < 30; i++) {
            wanderer.setPos(new Vec3(random.nextDouble() * 100, 64, random.nextDouble() * 100));
            optimizer.optimizeEntitySync(wanderer, null);
            assertSame(packet, optimizer.optimizePacket(packet, wanderer));
        }
        // A null packet stays null, and a packet with no entity passes through as the same object.
        assertNull(optimizer.optimizePacket(null, wanderer));
        assertSame(packet, optimizer.optimizePacket(packet, null));
    }

    @Test
    void compressionDeflatesRepetitiveDataAndLeavesTheRestUnchanged() throws DataFormatException {
        ServerPlayer player = new ServerPlayer(level, new Vec3(0, 64, 0), "Alex");
        byte[] data = repetitive();
        byte[] compressed = optimizer.compressPacketData(data, player);
        assertTrue(compressed.length < 900);
        // A default Inflater expects a zlib header, so the result must be zlib-wrapped deflate,
        // and inflating it must restore all 1000 bytes exactly.
        Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        byte[] restored = new byte[data.length];
        assertEquals(data.length, inflater.inflate(restored));
        assertArrayEquals(data, restored);

        // 63 bytes come back as the same array, and so does random data, which deflate does not
        // shrink.
        byte[] small = new byte[63];
        assertSame(small, optimizer.compressPacketData(small, player));
        byte[] noise = new byte[1000];
        new Random(3).nextBytes(noise);
        assertSame(noise, optimizer.compressPacketData(noise, player));
    }

    @Test
    void analysisTurnsCompressionOffWhenFewPacketsAreOptimized() {
        Entity entity = new Entity(level, new Vec3(4, 64, 4));
        // The entity is never synced, so none of these 1001 packets should count as optimized.
        for (int i = 0; i < 1001; i++) optimizer.optimizePacket(packet, entity);

        optimizer.performNetworkAnalysis();

        // The analysis finishes off the test thread, so the flag is polled rather than checked
        // right away.
        await(() -> !(boolean) read(optimizer, "adaptiveCompression"), "the analysis to turn compression off");
        byte[] data = repetitive();
        assertSame(data, optimizer.compressPacketData(data, new ServerPlayer(level, Vec3.f_82478_, "Alex")));
    }
}
