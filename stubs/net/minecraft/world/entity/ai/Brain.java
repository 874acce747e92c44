// Stand-in for the Minecraft host: a mob's brain; m_21968_ holds the activity it runs, if any.
package net.minecraft.world.entity.ai;

import java.util.Optional;

public class Brain<E> {
    private volatile Optional<String> activity = Optional.empty();

    public Optional<String> m_21968_() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = Optional.ofNullable(activity);
    }
}
