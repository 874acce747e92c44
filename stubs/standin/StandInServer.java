// Stand-in for the Forge server that loads the mod: it constructs the mod, posts its setup event,
// builds one level from its arguments and runs server ticks at 20 a second, running the tasks handed
// to the server thread while it waits for the next tick.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.belvadex.BelvaDexMod;
import org.belvadex.optimization.OptimizationManager;

public class StandInServer {
    private static final String NUMBER = "(-?\\d+(?:\\.\\d+)?)";
    private static final String TRIPLE = NUMBER + "," + NUMBER + "," + NUMBER;
    private static final Pattern SPEC = Pattern.compile("(player|mob|entity)@" + TRIPLE + "(?:\\+" + TRIPLE + ")?");

    public static void main(String[] args) throws InterruptedException {
        // The host's logging shows INFO lines on the console.
        System.setProperty("org.apache.logging.log4j.level", "INFO");

        List<Matcher> specs = new ArrayList<>();
        int ticks = -1;
        try {
            ticks = Integer.parseInt(args[0]);
            for (int i = 1; i < args.length; i++) {
                Matcher m = SPEC.matcher(args[i]);
                if (!m.matches()) ticks = -1;
                specs.add(m);
            }
        } catch (RuntimeException e) {
            ticks = -1;
        }
        if (ticks < 0 || specs.isEmpty()) {
            System.err.println("usage: TICKS KIND@X,Y,Z[+DX,DY,DZ]... (KIND: player, mob or entity)");
            System.exit(2);
        }

        new BelvaDexMod();
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLCommonSetupEvent());

        ServerLevel level = new ServerLevel();
        List<String> kinds = new ArrayList<>();
        for (Matcher m : specs) {
            Vec3 pos = vec(m, 2);
            Entity entity = switch (m.group(1)) {
                case "player" -> new ServerPlayer(level, pos, "Player" + kinds.size());
                case "mob" -> new Mob(level, pos);
                default -> new Entity(level, pos);
            };
            if (m.group(5) != null) entity.m_20256_(vec(m, 5));
            kinds.add(m.group(1));
        }
        MinecraftServer server = new MinecraftServer(level);
        ServerLifecycleHooks.setCurrentServer(server);

        long next = System.nanoTime();
        for (int tick = 0; tick < ticks; tick++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            for (Entity entity : level.m_142646_().m_142273_()) {
                // Unlike Minecraft's own entity tick, each entity's position here only gains its
                // motion vector once per tick, with no gravity, drag, collision or AI, so the
                // motion never changes after setup unless the mod changes it.
                entity.setPos(entity.m_20182_().m_82549_(entity.m_20184_()));
                entity.f_19797_++;
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            next += 50_000_000L;
            do {
                server.runTasks();
                Thread.sleep(1);
            } while (System.nanoTime() < next);
        }

        int i = 0;
        for (Entity entity : level.m_142646_().m_142273_()) {
            String line = kinds.get(i++) + " pos=" + entity.m_20182_() + " motion=" + entity.m_20184_();
            System.out.println(entity instanceof Mob mob ? line + " noAI=" + mob.m_21525_() : line);
        }

        OptimizationManager manager = BelvaDexMod.getOptimizationManager();
        if (manager != null) manager.shutdown();
        System.exit(0);
    }

    private static Vec3 vec(Matcher m, int group) {
        return new Vec3(Double.parseDouble(m.group(group)), Double.parseDouble(m.group(group + 1)),
                Double.parseDouble(m.group(group + 2)));
    }
}
