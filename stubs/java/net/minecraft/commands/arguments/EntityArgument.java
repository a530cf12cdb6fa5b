/* Stand-in for Minecraft 1.21.1's EntityArgument (stubs/): a player name, UUID or @p/@a/@r/@s selector,
   resolved against the server's online players when the command runs. */
package net.minecraft.commands.arguments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private final boolean single;

    private EntityArgument(boolean single) { this.single = single; }

    public static EntityArgument player() { return new EntityArgument(true); }
    public static EntityArgument players() { return new EntityArgument(false); }

    /** What was typed: a name/UUID, or a selector kind ('p', 'a', 'r', 's'). */
    public record Selector(String name, char kind, boolean single) {}

    @Override public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Missing selector type");
            char k = reader.read();
            if ("parse".indexOf(k) < 0) { reader.setCursor(start); throw CommandSyntaxException.at(reader, "Unknown selector type '@" + k + "'"); }
            if (single && (k == 'a' || k == 'e')) { reader.setCursor(start); throw CommandSyntaxException.at(reader, "Only one player is allowed, but the provided selector allows more than one"); }
            // Bracketed selector options such as @a[limit=1] are not parsed here, unlike vanilla,
            // and the bracket is left unread.
            return new Selector(null, k, single);
        }
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String name = reader.getString().substring(start, reader.getCursor());
        if (name.isEmpty()) throw CommandSyntaxException.at(reader, "Invalid name or UUID");
        return new Selector(name, 'n', single);
    }

    private static List<ServerPlayer> resolve(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        Selector sel = ctx.getArgument(name, Selector.class);
        CommandSourceStack src = ctx.getSource();
        List<ServerPlayer> online = new ArrayList<>(src.getServer().getPlayerList().getPlayers());
        List<ServerPlayer> out = new ArrayList<>();
        switch (sel.kind()) {
            case 's': if (src.getPlayer() != null) out.add(src.getPlayer()); break;
            // players() accepts @e here and it yields every online player. Vanilla's player
            // arguments reject @e because that selector includes non-players.
            case 'a': case 'e': out.addAll(online); break;
            case 'r': if (!online.isEmpty()) out.add(online.get((int) (Math.random() * online.size()))); break;
            case 'p': {
                ServerPlayer best = null;
                double bestD = Double.MAX_VALUE;
                for (ServerPlayer p : online) {
                    double d = src.getPosition() == null ? 0 : p.position().distanceToSqr(src.getPosition());
                    if (d < bestD) { bestD = d; best = p; }
                }
                if (best != null) out.add(best);
                break;
            }
            default: {
                for (ServerPlayer p : online) {
                    if (p.getGameProfile().getName().equalsIgnoreCase(sel.name()) || p.getStringUUID().equals(sel.name())) out.add(p);
                }
                if (out.isEmpty()) {
                    try {
                        UUID id = UUID.fromString(sel.name());
                        ServerPlayer p = src.getServer().getPlayerList().getPlayer(id);
                        if (p != null) out.add(p);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }
        if (out.isEmpty()) throw new CommandSyntaxException(new LiteralMessage("No player was found"));
        return out;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return resolve(ctx, name).get(0);
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return resolve(ctx, name);
    }
}
