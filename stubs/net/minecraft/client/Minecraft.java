// Stand-in for Minecraft's client, Minecraft (part of the stand-in host, see README).
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public final Options f_91066_ = new Options();
    public Screen f_91080_;
    public final GameRenderer f_91063_ = new GameRenderer();
    public final Font f_91062_ = new Font();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    /**
     * These dispatchers and the item renderer are built with no arguments here, while the real
     * client builds them from its texture manager, model set and other parts.
     */
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ResourceManager resourceManager = new ResourceManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private float frameTime;

    public Minecraft() { instance = this; }

    /** getInstance. */
    public static Minecraft m_91087_() { return instance; }

    /** getEntityRenderDispatcher. */
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }

    /** getItemRenderer. */
    public ItemRenderer m_91291_() { return itemRenderer; }

    /** getBlockRenderer. */
    public BlockRenderDispatcher m_91289_() { return blockRenderer; }

    /** getResourceManager. */
    public ResourceManager m_91098_() { return resourceManager; }

    /** getEntityModels. */
    public EntityModelSet m_167973_() { return entityModels; }

    /** renderBuffers. */
    public RenderBuffers m_91269_() { return renderBuffers; }

    /** getFrameTime: the partial tick of the frame being drawn. */
    public float m_91296_() { return frameTime; }

    /** Host side: the partial tick of the next frame. */
    public void setFrameTime(float partialTick) { frameTime = partialTick; }
}
