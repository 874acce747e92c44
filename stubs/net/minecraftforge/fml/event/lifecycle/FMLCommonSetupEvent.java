// Stand-in for the Forge host: the setup event posted on the mod event bus.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent {
}
