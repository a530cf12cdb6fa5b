/* Stand-in for the vanilla server commands the mods run as a player (stubs/) and a player sets a scene with:
   tp <location> | <target> <destination>, setblock <pos> <block>, kick <target> [reason], give <target> <item> [count],
   effect give <target> <effect> [seconds] [amplifier] [hideParticles], weather clear|rain|thunder. Registered by Commands
   like the game's own command classes. */
package net.minecraft.server.commands;

import java.util.Locale;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

public final class VanillaCommands {
    private VanillaCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("tp").requires(s -> s.hasPermission(2))
                .then(Commands.argument("location", Vec3Argument.vec3()).executes(VanillaCommands::tp))
                .then(Commands.argument("target", EntityArgument.player())
                        .then(Commands.argument("destination", EntityArgument.player()).executes(c -> {
                            ServerPlayer t = EntityArgument.getPlayer(c, "target");
                            ServerPlayer to = EntityArgument.getPlayer(c, "destination");
                            t.teleportTo(to.serverLevel(), to.getX(), to.getY(), to.getZ(), to.getYRot(), to.getXRot());
                            c.getSource().sendSuccess(() -> Component.literal("Teleported " + t.getGameProfile().getName()
                                    + " to " + to.getGameProfile().getName()), true);
                            return 1;
                        }))));
        d.register(Commands.literal("setblock").requires(s -> s.hasPermission(2))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("block", ResourceLocationArgument.id()).executes(VanillaCommands::setblock))));
        d.register(Commands.literal("weather").requires(s -> s.hasPermission(2))
                .then(Commands.literal("clear").executes(c -> weather(c, false, false)))
                .then(Commands.literal("rain").executes(c -> weather(c, true, false)))
                .then(Commands.literal("thunder").executes(c -> weather(c, true, true))));
        d.register(Commands.literal("kick").requires(s -> s.hasPermission(3))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(c -> kick(c, "Kicked by an operator"))
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                .executes(c -> kick(c, StringArgumentType.getString(c, "reason"))))));
        d.register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .then(Commands.argument("target", EntityArgument.player())
                        .then(Commands.argument("item", ResourceLocationArgument.id())
                                .executes(c -> give(c, 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        d.register(Commands.literal("effect").requires(s -> s.hasPermission(2))
                .then(Commands.literal("give").then(Commands.argument("target", EntityArgument.player())
                        .then(Commands.argument("effect", ResourceLocationArgument.id())
                                .executes(c -> effect(c, 30, 0, false))
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1))
                                        .executes(c -> effect(c, IntegerArgumentType.getInteger(c, "seconds"), 0, false))
                                        .then(Commands.argument("amplifier", IntegerArgumentType.integer(0, 255))
                                                .executes(c -> effect(c, IntegerArgumentType.getInteger(c, "seconds"),
                                                        IntegerArgumentType.getInteger(c, "amplifier"), false))
                                                .then(Commands.argument("hideParticles", BoolArgumentType.bool())
                                                        .executes(c -> effect(c, IntegerArgumentType.getInteger(c, "seconds"),
                                                                IntegerArgumentType.getInteger(c, "amplifier"),
                                                                BoolArgumentType.getBool(c, "hideParticles"))))))))));
    }

    /** The source's player to the position; it lands standing (no vertical motion or fall carried over). */
    private static int tp(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // The position form moves only the source's player, failing for any other source, where
        // the game's /tp moves any entity source; the two-argument form here also takes players
        // only, not entities.
        ServerPlayer t = c.getSource().getPlayerOrException();
        Vec3 at = Vec3Argument.getVec3(c, "location");
        t.teleportTo(c.getSource().getLevel(), at.x, at.y, at.z, t.getYRot(), t.getXRot());
        t.setDeltaMovement(t.getDeltaMovement().multiply(1, 0, 1));
        t.setOnGround(true);
        t.resetFallDistance();
        c.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "Teleported %s to %f, %f, %f",
                t.getGameProfile().getName(), at.x, at.y, at.z)), true);
        return 1;
    }

    /** The block's default state at the position, replacing what is there (its removal callbacks run). */
    private static int setblock(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getBlockPos(c, "pos");
        // This stub takes a bare block id and places its default state, while the game's /setblock
        // takes a block state with properties and NBT and an optional replace, destroy or keep
        // mode.
        ResourceLocation id = ResourceLocationArgument.getId(c, "block");
        if (!BuiltInRegistries.BLOCK.containsKey(id)) throw new CommandSyntaxException(new LiteralMessage("Unknown block type '" + id + "'"));
        if (!c.getSource().getLevel().setBlock(pos, BuiltInRegistries.BLOCK.get(id).defaultBlockState(), Block.UPDATE_ALL))
            throw new CommandSyntaxException(new LiteralMessage("Could not set the block"));
        c.getSource().sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return 1;
    }

    private static int weather(CommandContext<CommandSourceStack> c, boolean rain, boolean thunder) {
        // This stub uses a fixed 6000 ticks, while the game's /weather samples a random duration
        // when none is given and accepts a duration argument.
        c.getSource().getLevel().setWeatherParameters(rain ? 0 : 6000, rain ? 6000 : 0, rain, thunder);
        c.getSource().sendSuccess(() -> Component.literal(rain ? thunder ? "Set the weather to rain & thunder"
                : "Set the weather to rain" : "Set the weather to clear"), true);
        return 1;
    }

    private static int kick(CommandContext<CommandSourceStack> c, String reason) throws CommandSyntaxException {
        ServerPlayer t = EntityArgument.getPlayer(c, "target");
        t.connection.disconnect(Component.literal(reason));
        c.getSource().sendSuccess(() -> Component.literal("Kicked " + t.getGameProfile().getName() + ": " + reason), true);
        return 1;
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ServerPlayer t = EntityArgument.getPlayer(c, "target");
        ResourceLocation id = ResourceLocationArgument.getId(c, "item");
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) throw new CommandSyntaxException(new LiteralMessage("Unknown item '" + id + "'"));
        // This stub adds one stack of the whole count and drops nothing, while the game's /give
        // splits the count into stacks of the item's maximum size and drops what does not fit
        // beside the player.
        t.getInventory().add(new ItemStack(item, count));
        c.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + id + "] to " + t.getGameProfile().getName()), true);
        return 1;
    }

    private static int effect(CommandContext<CommandSourceStack> c, int seconds, int amplifier, boolean hide)
            throws CommandSyntaxException {
        ServerPlayer t = EntityArgument.getPlayer(c, "target");
        ResourceLocation id = ResourceLocationArgument.getId(c, "effect");
        Holder<MobEffect> effect = BuiltInRegistries.MOB_EFFECT.getHolder(id)
                .orElseThrow(() -> new CommandSyntaxException(new LiteralMessage("Unknown effect '" + id + "'")));
        // This stub turns seconds into ticks (times 20) for every effect, default 600 ticks, while
        // the game uses the seconds as ticks for instant effects and 1 tick as their default.
        if (!t.addEffect(new MobEffectInstance(effect, seconds * 20, amplifier, false, !hide)))
            throw new CommandSyntaxException(new LiteralMessage("Unable to apply this effect"));
        c.getSource().sendSuccess(() -> Component.literal("Applied effect " + id + " to " + t.getGameProfile().getName()), true);
        return 1;
    }
}
