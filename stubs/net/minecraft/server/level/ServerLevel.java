// Stand-in for the Minecraft host: a server-side level.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.LevelEntityGetter;

public class ServerLevel extends Level {
    public ServerLevel() {
        super(false);
    }

    public LevelEntityGetter m_142646_() {
        return () -> entities;
    }
}
