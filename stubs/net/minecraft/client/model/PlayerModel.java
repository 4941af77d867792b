// Stand-in for Minecraft's PlayerModel (part of the stand-in host, see README).
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> {}
