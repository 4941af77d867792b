// Stand-in for Forge's FMLClientSetupEvent (part of the stand-in host, see README).
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {}
