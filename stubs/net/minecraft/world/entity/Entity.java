// Stand-in for the Minecraft host: an entity in a level, with position, rotation, motion and
// passengers. It adds itself to its level.
package net.minecraft.world.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final Level level;
    private final List<Entity> passengers = new CopyOnWriteArrayList<>();
    private volatile Vec3 position;
    private volatile Vec3 motion = Vec3.f_82478_;
    private volatile float yRot;
    private volatile float xRot;
    public volatile int f_19797_;

    public Entity(Level level, Vec3 position) {
        this.level = level;
        this.position = position;
        // Adds itself to its level, unlike Minecraft's entity constructor, which adds it to no
        // level.
        level.addEntity(this);
    }

    public UUID m_20148_() {
        return uuid;
    }

    public Vec3 m_20182_() {
        return position;
    }

    public void setPos(Vec3 position) {
        this.position = position;
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public Level m_9236_() {
        return level;
    }

    /**
     * Returns the mutable live list, so callers can add passengers directly; Minecraft's passenger
     * list is immutable.
     */
    public List<Entity> m_20197_() {
        return passengers;
    }

    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(position.x()), (int) Math.floor(position.y()), (int) Math.floor(position.z()));
    }

    public Vec3 m_20184_() {
        return motion;
    }

    public void m_20256_(Vec3 motion) {
        this.motion = motion;
    }

    public double m_20238_(Vec3 point) {
        return position.m_82557_(point);
    }

    public float m_20270_(Entity other) {
        return (float) position.m_82554_(other.position);
    }
}
