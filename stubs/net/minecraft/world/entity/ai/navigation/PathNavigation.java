// Stand-in for the Minecraft host: a mob's path navigation. The stand-in host computes no paths,
// so stopping leaves nothing to clear.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
    public void m_26573_() {
    }
}
