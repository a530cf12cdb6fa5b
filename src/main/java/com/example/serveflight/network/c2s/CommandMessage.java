/*
 * Carries one client command to the server as a Key plus three doubles. Receiving runs only while
 * the sender's root vehicle is a VehicleEntity. DISMOUNT unseats the player and, if they were the
 * driver, applies client-sent motion capped by the vehicle's current speed. Other keys become a
 * barrel roll, a named module request, a camera choice, light or NVG toggles, afterburner or
 * boost, each guarded by its own vehicle-type and controller checks.
 */
package com.example.serveflight.network.c2s;

import com.example.serveflight.cobalt.network.Message;
import com.example.serveflight.entity.AirplaneEntity;
import com.example.serveflight.entity.InventoryVehicleEntity;
import com.example.serveflight.entity.VehicleEntity;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class CommandMessage extends Message {
    public static final StreamCodec<RegistryFriendlyByteBuf, CommandMessage> STREAM_CODEC = StreamCodec.ofMember(CommandMessage::encode, CommandMessage::new);
    public static final CustomPacketPayload.Type<CommandMessage> TYPE = Message.createType("command");

    @Override
    public CustomPacketPayload.Type<CommandMessage> type() {
        return TYPE;
    }

    /**
     * Keys travel as their ordinal, so client and server must list these constants in the same
     * order.
     */
    public enum Key {
        DISMOUNT, BOOST, DAMAGE, FLARE, ATGM, ARM, ROLL_LEFT, ROLL_RIGHT, GUN, NAR, AAM, EXTINGUISH, CHUTE, CAM, AFTERBURNER, HEADLIGHT, NVG
    }

    private final Key key;
    /**
     * DISMOUNT uses all three as the requested exit velocity and CAM uses fx as a camera index;
     * other keys ignore them.
     */
    private final double fx, fy, fz;

    public CommandMessage(Key key, Vec3 motion) {
        this.key = key;
        this.fx = motion.x;
        this.fy = motion.y;
        this.fz = motion.z;
    }

    public CommandMessage(RegistryFriendlyByteBuf buffer) {
        // Fields are read in the order encode writes them, an int then three doubles; an ordinal
        // outside the enum fails decoding instead of indexing past the array.
        int ordinal = buffer.readInt();
        Key[] values = Key.values();
        if (ordinal < 0 || ordinal >= values.length) {
            throw new DecoderException("bad command key " + ordinal);
        }
        this.key = values[ordinal];
        this.fx = buffer.readDouble();
        this.fy = buffer.readDouble();
        this.fz = buffer.readDouble();
    }

    @Override
    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeInt(key.ordinal());
        buffer.writeDouble(fx);
        buffer.writeDouble(fy);
        buffer.writeDouble(fz);
    }

    @Override
    public void receiveServer(ServerPlayer player) {
        // The root vehicle is used, so commands work from nested seats, but roll and afterburner
        // check the player's direct vehicle instead.
        if (player.getRootVehicle() instanceof VehicleEntity vehicle) {
            if (key == Key.DISMOUNT) {
                // Captured before stopRiding, because after dismounting the player is no longer
                // the controller.
                boolean dismountController = vehicle.getControllingPassenger() == player;
                player.stopRiding();
                player.setJumping(false);
                if (dismountController) {
                    vehicle.chill();
                    Vec3 velocity = vehicle.getDeltaMovement();
                    Vec3 motion = new Vec3(fx, fy, fz);
                    // If any component is NaN or infinite, the velocity is not changed at all.
                    if (Double.isFinite(fx) && Double.isFinite(fy) && Double.isFinite(fz)) {
                        // Example: a vehicle moving at 1.2 gives a cap of 1.7, so a requested
                        // motion of length 3.4 is scaled down to length 1.7 in the same direction.
                        double maxSpeed = velocity.length() + 0.5;
                        if (motion.length() > maxSpeed) {
                            motion = motion.normalize().scale(maxSpeed);
                        }
                        vehicle.setDeltaMovement(motion);
                    }
                }
            } else {
                if ((key == Key.ROLL_LEFT || key == Key.ROLL_RIGHT) && player.getVehicle() instanceof AirplaneEntity airplane
                        && airplane.getControllingPassenger() == player) {
                    airplane.startBarrelRoll(key == Key.ROLL_LEFT ? -1 : 1);
                } else if ((key == Key.FLARE || key == Key.ATGM || key == Key.ARM || key == Key.GUN || key == Key.NAR || key == Key.AAM || key == Key.EXTINGUISH || key == Key.CHUTE) && vehicle instanceof InventoryVehicleEntity inventoryVehicle) {
                    // The outer condition admits only these eight keys, so the default arm is
                    // reached only by CHUTE.
                    String moduleId = switch (key) {
                        case FLARE -> "ltc";
                        case ATGM -> "atgm";
                        case ARM -> "arm";
                        case GUN -> "gun";
                        case NAR -> "nar";
                        case AAM -> "aam";
                        case EXTINGUISH -> "ext";
                        default -> "chute";
                    };
                    inventoryVehicle.requestModule(player, moduleId);
                } else if (key == Key.CAM && vehicle instanceof InventoryVehicleEntity inventoryVehicle) {
                    // fx is rounded to the nearest int, so 2.6 requests camera 3.
                    inventoryVehicle.requestCamera(player, (int) Math.round(fx));
                } else if (key == Key.HEADLIGHT && vehicle instanceof InventoryVehicleEntity inventoryVehicle) {
                    inventoryVehicle.night().toggleLights(player);
                } else if (key == Key.NVG && vehicle instanceof InventoryVehicleEntity inventoryVehicle) {
                    inventoryVehicle.night().toggleNvg(player);
                } else if (key == Key.AFTERBURNER && player.getVehicle() instanceof AirplaneEntity airplane
                        && airplane.getControllingPassenger() == player) {
                    airplane.requestAfterburner(player);
                } else if (key == Key.BOOST && vehicle.getControllingPassenger() == player && vehicle.canBoost()) {
                    vehicle.boost();
                }
            }
        }
    }
}
