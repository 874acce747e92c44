// Stand-in for the Minecraft host: a player connected to the server, with its name.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    private final String name;

    public ServerPlayer(Level level, Vec3 position, String name) {
        super(level, position);
        this.name = name;
    }

    public Component m_7755_() {
        return () -> name;
    }
}
