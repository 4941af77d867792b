// Stand-in for Minecraft's ModelLayerLocation (part of the stand-in host, see README).
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public record ModelLayerLocation(ResourceLocation model, String layer) {}
