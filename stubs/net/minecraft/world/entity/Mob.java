// Stand-in for the Minecraft host: a mob with a brain, a navigation and a no-AI flag.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Mob extends LivingEntity {
    private final Brain<Mob> brain = new Brain<>();
    private final PathNavigation navigation = new PathNavigation();
    private volatile boolean noAi;

    public Mob(Level level, Vec3 position) {
        super(level, position);
    }

    public Brain<Mob> m_6274_() {
        return brain;
    }

    public boolean m_21525_() {
        return noAi;
    }

    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    public PathNavigation m_21573_() {
        return navigation;
    }
}
