// Stand-in for Forge's FMLCommonSetupEvent (part of the stand-in host, see README).
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {}
