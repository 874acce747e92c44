// Stand-in for the Minecraft host: a piece of display text.
package net.minecraft.network.chat;

public interface Component {
    String getString();
}
