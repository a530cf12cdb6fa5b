/*
 * Vehicle with an inventory of weapon, module and storage slots (saved with the entity, spilled
 * when it is wrecked, opened by sneak-use), night flight, module requests and weapon fire. Fitted
 * module ids are kept as "id,id," in synced data, so hasModule answers on both sides, and mirrored
 * into persistent tn_mods; a module request writes tn_act / tn_act_by, from which serveair's
 * FlightModules fires.
 */
package com.example.serveflight.entity;

import com.example.servearms.proj.Shells;
import com.example.serveflight.Items;
import com.example.serveflight.cobalt.network.NetworkHandler;
import com.example.serveflight.entity.inventory.VehicleInventoryDescription;
import com.example.serveflight.entity.inventory.slots.SlotDescription;
import com.example.serveflight.hangar.Hangar;
import com.example.serveflight.item.ModuleItem;
import com.example.serveflight.item.upgrade.VehicleStat;
import com.example.serveflight.network.s2c.FireResponse;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public abstract class InventoryVehicleEntity extends VehicleEntity {
    /**
     * The list is held comma-terminated, so hasModule can match whole ids and clients see the same
     * list as the server.
     */
    private static final EntityDataAccessor<String> MODULES = SynchedEntityData.defineId(InventoryVehicleEntity.class, EntityDataSerializers.STRING);

    /** 2 weapon, 4 module and 21 storage slots: three chest rows. */
    private static final VehicleInventoryDescription DESCRIPTION = new VehicleInventoryDescription(2, 4, 21);

    /**
     * Slot indices taken from DESCRIPTION.getSlots index into this container: 2 + 4 + 21 = 27
     * slots.
     */
    private final SimpleContainer inventory = new SimpleContainer(DESCRIPTION.getInventorySize());
    /**
     * Ticked only on the server from tick, and shut down when the entity is removed.
     */
    private final NightFlight night = new NightFlight(this);
    /**
     * Set by canFireWeapon and read by fireWeapon, so a shot needs a successful check first; it
     * stays set afterwards, and a later shot is credited to the last approved player.
     */
    private ServerPlayer shooter;
    /**
     * Set to 2 by each shot and lowered by one per server tick; canFireWeapon refuses while it is
     * above 0.
     */
    private int weaponCooldown;

    protected InventoryVehicleEntity(EntityType<? extends InventoryVehicleEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // An empty string means no modules are fitted.
        builder.define(MODULES, "");
    }

    public VehicleInventoryDescription getInventoryDescription() {
        return DESCRIPTION;
    }

    public SimpleContainer getInventory() {
        return inventory;
    }

    public NightFlight night() {
        return night;
    }

    /** Fitted module ids as "id,id,". */
    public String moduleList() {
        return entityData.get(MODULES);
    }

    public void setModuleList(String modules) {
        entityData.set(MODULES, modules);
    }

    public boolean hasModule(VehicleStat stat) {
        // The leading comma makes every id sit between commas. Example: list "ext,chute," checked
        // for "ext" searches ",ext,chute," for ",ext," and matches, while "ex" finds no ",ex," and
        // fails. A stat without a moduleId never matches.
        return stat.moduleId != null && ("," + moduleList()).contains("," + stat.moduleId + ",");
    }

    private String fittedModules() {
        StringBuilder sb = new StringBuilder();
        // Only module slots count, in the description's slot order, so moving a module to another
        // slot changes the string and triggers a resync in tick.
        for (SlotDescription slot : DESCRIPTION.getSlots(VehicleInventoryDescription.MODULE)) {
            if (inventory.getItem(slot.index()).getItem() instanceof ModuleItem module) {
                sb.append(module.moduleId()).append(',');
            }
        }
        return sb.toString();
    }

    public void requestModule(ServerPlayer player, String moduleId) {
        VehicleStat stat = VehicleStat.byModule(moduleId);
        // Unknown ids, riders who are not aboard and modules that are not fitted are ignored
        // without a reply.
        if (stat == null || !hasPassenger(player) || !hasModule(stat)) return;
        if (moduleId.equals("ext")) {
            clearFire();
            player.displayClientMessage(Component.literal("Пожар потушен"), true);
        } else if (moduleId.equals("chute")) {
            // The chute only brakes in the air: slower horizontally and at most 0.15 down.
            if (!onGround()) {
                Vec3 v = getDeltaMovement();
                // Example: motion (1.0, -0.5, 0) becomes (0.6, -0.15, 0), and the fall so far is
                // reset to zero.
                setDeltaMovement(v.x * 0.6, Math.max(v.y, -0.15), v.z * 0.6);
                fallDistance = 0f;
            }
        } else {
            // Any other module id is stored for FlightModules; a newer request overwrites both the
            // id and the requester.
            getPersistentData().putString("tn_act", moduleId);
            getPersistentData().putUUID("tn_act_by", player.getUUID());
        }
    }

    /**
     * A passenger who is not the pilot zooms the camera (the zoom itself is the client's field of
     * view); without the camera module or from the pilot seat the request is refused.
     */
    public void requestCamera(ServerPlayer player, int zoomLevel) {
        // Zoom level 0 is never refused. A non-zero level is refused when the player is not
        // aboard, is the pilot, or the camera module is missing. An accepted request produces no
        // reply from the server.
        if (zoomLevel != 0 && (!hasPassenger(player) || getControllingPassenger() == player
                || !hasModule(VehicleStat.MOD_CAM))) {
            player.displayClientMessage(Component.translatable("serveflight.camera.unavailable"), true);
        }
    }

    public boolean canFireWeapon(ServerPlayer player, int slot, int index) {
        // A shot needs all of these: the player aboard, hangar permission, health above zero and
        // the cooldown spent.
        if (!hasPassenger(player) || !Hangar.mayUse(this, player) || getHealth() <= 0f || weaponCooldown > 0) return false;
        List<SlotDescription> weapons = DESCRIPTION.getSlots(VehicleInventoryDescription.WEAPON);
        if (slot < 0 || slot >= weapons.size() || index < 0) return false;
        // Only a rotary cannon in the chosen weapon slot can fire.
        if (!inventory.getItem(weapons.get(slot).index()).is(Items.ROTARY_CANNON.get())) return false;
        shooter = player;
        return true;
    }

    /** Fires the rotary cannon of a weapon slot along the given direction. */
    public void fireWeapon(int slot, int index, Vector3f direction) {
        if (!(level() instanceof ServerLevel sl) || shooter == null) return;
        Vec3 dir = new Vec3(direction.x, direction.y, direction.z).normalize();
        // The muzzle sits at 60% of the hull height, pushed along the aim by 60% of the width plus
        // half a block; for a width of 2 that is 1.7 blocks out.
        Vec3 muzzle = position().add(0, getBbHeight() * 0.6, 0).add(dir.scale(getBbWidth() * 0.6 + 0.5));
        ServerPlayer owner = shooter;
        // The hit filter skips the vehicle itself, the shooter and anything riding this vehicle.
        Shells.fire(sl, this, owner.getUUID(), muzzle, dir, 6.0, 40, 5f, 0.012, 0.0, true,
                e -> e != this && e != owner && e.getVehicle() != this, null);
        weaponCooldown = 2;
        FireResponse response = new FireResponse(muzzle, dir);
        for (ServerPlayer p : sl.players()) {
            // Only players within 64 blocks, compared as squared distance 4096, are sent the
            // FireResponse.
            if (p.distanceToSqr(this) < 64 * 64) NetworkHandler.sendToPlayer(response, p);
        }
    }

    public Vector3f getForwardDirection() {
        float yaw = (float) Math.toRadians(getYRot());
        float pitch = (float) Math.toRadians(getXRot());
        // Converts degrees to a unit vector: yaw 0 and pitch 0 give (0, 0, 1), yaw 90 gives (-1,
        // 0, 0), and pitch 90 gives (0, -1, 0), so a positive pitch points down.
        return new Vector3f((float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch),
                (float) (Math.cos(yaw) * Math.cos(pitch)));
    }

    @Override
    public void tick() {
        super.tick();
        // The cooldown, module sync and night flight run only on the server; clients get the
        // module list through synced data.
        if (level().isClientSide) return;
        if (weaponCooldown > 0) weaponCooldown--;
        String mods = fittedModules();
        // The synced list and the persistent tn_mods are written only when the fitted set changes,
        // not every tick.
        if (!mods.equals(moduleList())) {
            setModuleList(mods);
            getPersistentData().putString("tn_mods", mods);
        }
        night.tick();
    }

    /** A wrecked vehicle spills its weapons, modules and stored items where it stood. */
    @Override
    protected void destroy() {
        // The contents are dropped before the parent's destroy runs, at the block the vehicle
        // occupies.
        Containers.dropContents(level(), blockPosition(), inventory);
        super.destroy();
    }

    @Override
    public void remove(RemovalReason reason) {
        // Night flight is shut down for every removal reason, not only when the vehicle is
        // wrecked.
        night.shutdown();
        super.remove(reason);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Only a sneak-use opens the inventory; a normal use goes to the parent.
        if (!player.isSecondaryUseActive()) return super.interact(player, hand);
        // The client reports success without opening anything; the server opens the menu.
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (!Hangar.mayUse(this, player)) return InteractionResult.FAIL;
        // ChestMenu.threeRows needs at least 27 slots, which the 2 + 4 + 21 layout fills exactly.
        player.openMenu(new SimpleMenuProvider((id, inv, p) -> ChestMenu.threeRows(id, inv, inventory), getDisplayName()));
        return InteractionResult.CONSUME;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        NonNullList<ItemStack> items = NonNullList.withSize(inventory.getContainerSize(), ItemStack.EMPTY);
        for (int i = 0; i < items.size(); i++) items.set(i, inventory.getItem(i));
        CompoundTag inv = new CompoundTag();
        ContainerHelper.saveAllItems(inv, items, registryAccess());
        tag.put("Inventory", inv);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        NonNullList<ItemStack> items = NonNullList.withSize(inventory.getContainerSize(), ItemStack.EMPTY);
        // A missing Inventory tag reads as an empty compound, which leaves every slot empty;
        // stacks are restored by slot position.
        ContainerHelper.loadAllItems(tag.getCompound("Inventory"), items, registryAccess());
        for (int i = 0; i < items.size(); i++) inventory.setItem(i, items.get(i));
    }
}
