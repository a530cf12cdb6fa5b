/* Stand-in for Minecraft 1.21.1's Player (stubs/): profile, inventory and menus, abilities and game mode,
   permission level, chat/action-bar messages recorded in a list and printed, and sneaking out of a vehicle. */
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    /** One recorded chat or action-bar message. */
    public record Message(Component text, boolean actionBar) {}

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private int containerCounter;
    private int permissionLevel;
    private boolean spectator;
    public final List<Message> messages = new ArrayList<>();

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return switch (pose) {
            case SWIMMING -> EntityDimensions.scalable(0.6f, 0.6f).withEyeHeight(0.4f);
            case CROUCHING -> EntityDimensions.scalable(0.6f, 1.5f).withEyeHeight(1.27f);
            case DYING -> EntityDimensions.fixed(0.2f, 0.2f).withEyeHeight(1.62f);
            default -> super.getDimensions(pose);
        };
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public ItemCooldowns getCooldowns() { return cooldowns; }

    // --- game mode and permissions --------------------------------------------------------------
    /** Host call: sets the game mode flags (creative gives instabuild, flight and invulnerability). */
    public void setGameMode(boolean creative, boolean spectator) {
        this.spectator = spectator;
        abilities.instabuild = creative;
        abilities.mayfly = creative || spectator;
        abilities.invulnerable = creative || spectator;
        abilities.mayBuild = !spectator;
        // Spectator mode leaves flying unchanged, unlike Minecraft, which turns flying on for
        // spectators.
        if (!abilities.mayfly) abilities.flying = false;
    }
    public boolean isCreative() { return abilities.instabuild && !spectator; }
    @Override public boolean isSpectator() { return spectator; }
    public void setPermissionLevel(int level) { this.permissionLevel = level; }
    public int getPermissionLevel() { return permissionLevel; }
    public boolean hasPermissions(int level) { return permissionLevel >= level; }
    public boolean canUseGameMasterBlocks() { return abilities.instabuild && hasPermissions(2); }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    /**
     * Ignores position, face and stack, whereas Minecraft also allows use when mayBuild is false
     * if the stack's can-place-on rules permit it.
     */
    public boolean mayUseItemAt(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face, ItemStack stack) { return abilities.mayBuild; }
    public boolean isLocalPlayer() { return false; }
    @Override public boolean isPushable() { return !spectator; }
    @Override public boolean isPickable() { return !spectator; }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // While abilities.invulnerable is set, every damage type except GENERIC_KILL is blocked,
        // unlike Minecraft, which lets any type in the bypasses-invulnerability tag through.
        return super.isInvulnerableTo(source) || abilities.invulnerable
                && !source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL);
    }

    // --- messages --------------------------------------------------------------------------------
    public void sendSystemMessage(Component message) { record(message, false); }

    public void sendSystemMessage(Component message, boolean actionBar) { record(message, actionBar); }

    public void displayClientMessage(Component message, boolean actionBar) { record(message, actionBar); }

    protected void record(Component message, boolean actionBar) {
        messages.add(new Message(message, actionBar));
        System.out.println("[" + (actionBar ? "actionbar" : "chat") + " -> " + gameProfile.getName() + "] " + message.getString());
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    // --- equipment through the inventory ---------------------------------------------------------
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    /** Throws the stack into the world as an item entity in front of the player. */
    public ItemEntity drop(ItemStack stack, boolean includeThrower) {
        if (stack.isEmpty()) return null;
        ItemEntity e = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        // Uses the 10-tick delay with no throw motion or thrower, unlike Minecraft's 40-tick
        // delay, forward throw and optional thrower.
        e.setDefaultPickUpDelay();
        if (!level().isClientSide) level().addFreshEntity(e);
        return e;
    }

    // --- menus -----------------------------------------------------------------------------------
    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        // No PlayerContainerEvent.Open is posted, unlike NeoForge's server player.
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** NeoForge's form with extra data for the client menu; in one process the menu is made directly. */
    public OptionalInt openMenu(MenuProvider provider, java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        return openMenu(provider);
    }

    public void closeContainer() {
        // No PlayerContainerEvent.Close is posted, unlike NeoForge.
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /** On the server a sneaking rider leaves its vehicle instead of riding on, as the game's shift key does. */
    @Override
    public void rideTick() {
        if (!level().isClientSide && isShiftKeyDown() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
            return;
        }
        super.rideTick();
    }

    /** NeoForge posts PlayerTickEvent.Pre and Post around each player tick, on both sides. */
    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        cooldowns.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    // --- death ------------------------------------------------------------------------------------
    @Override
    protected void collectDrops(DamageSource source, List<ItemEntity> drops) {
        if (level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;
        // Curse of vanishing items are not destroyed first, and drops get no spread or pickup
        // delay, unlike Minecraft's dropAll.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack st = inventory.removeItemNoUpdate(i);
            if (!st.isEmpty()) drops.add(new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), st));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saves only these flags, unlike Minecraft, which also saves the inventory, abilities and
        // game type.
        tag.putBoolean("Creative", abilities.instabuild);
        tag.putBoolean("Spectator", spectator);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setGameMode(tag.getBoolean("Creative"), tag.getBoolean("Spectator"));
    }
}
