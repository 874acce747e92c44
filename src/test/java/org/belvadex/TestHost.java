package org.belvadex;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.belvadex.optimization.OptimizationManager;

/**
 * Plays the host's start for tests: the mod is constructed and its setup event posted once per
 * run, as the stand-in server does, and tests wait on its asynchronous work with a generous deadline.
 */
public final class TestHost {
    /**
     * Guarded by the class lock, so concurrent callers construct the mod only once.
     */
    private static boolean started;

    public static synchronized OptimizationManager startMod() {
        if (!started) {
            new BelvaDexMod();
            FMLJavaModLoadingContext.get().getModEventBus().post(new FMLCommonSetupEvent());
            started = true;
        }
        // Checked on every call, not only the first, since setup finishes asynchronously after the
        // event is posted.
        await(() -> BelvaDexMod.isInitialized() && (boolean) read(BelvaDexMod.getOptimizationManager(), "initialized"),
                "the optimization manager to initialize");
        return BelvaDexMod.getOptimizationManager();
    }

    public static void await(BooleanSupplier condition, String what) {
        // Thirty seconds in nanoseconds; nanoTime does not jump when the wall clock is changed.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Reads a private field, for effects that live only in private state. */
    @SuppressWarnings("unchecked")
    public static <T> T read(Object target, String name) {
        try {
            // getDeclaredField sees only fields of the runtime class itself, so an inherited field
            // or an anonymous subclass as target fails.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
