// Stand-in for the Minecraft host: a level's view of all its entities.
package net.minecraft.world.level.entity;

import net.minecraft.world.entity.Entity;

public interface LevelEntityGetter {
    Iterable<Entity> m_142273_();
}
