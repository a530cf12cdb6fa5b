/* Stand-in launcher (stubs/): boots the host, then reads standard input line by line:
   "/command" runs a command as the player, "tick N" runs N ticks, "stop" shuts down and exits.
   A few more words drive the other host calls: "chat TEXT", "type TEXT", "use X Y Z [FACE]", "break X Y Z", "useitem",
   "interact [ID]", "attack [ID]" (no ID: the entity under the crosshair), "key NAME", "sneak", "click TEXT",
   "mouse X Y [left|right]" (the pointer to a point of the GUI-scaled window, pressing there), "frame", "screen" (the
   open screen's class, widgets, filled slots and the texts one frame draws), "respawn", "toss [all]"; "status" prints
   the player's place, hotbar slot, health and effects. */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws IOException {
        Host.boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                if (!run(line)) {
                    break;
                }
            } catch (RuntimeException e) {
                System.out.println("[host] " + line + ": " + e);
                e.printStackTrace(System.out);
            }
            System.out.flush();
        }
        Host.stop();
        System.exit(0);
    }

    /** Runs one input line; false when it was "stop". */
    private static boolean run(String line) {
        if (line.startsWith("/")) {
            System.out.println("[host] " + line + " -> " + Host.command(line));
            return true;
        }
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "stop" -> {
                return false;
            }
            case "tick" -> Host.tick(rest.isEmpty() ? 1 : Integer.parseInt(rest.trim()));
            case "chat" -> Host.chat(rest);
            case "type" -> Host.type(rest);
            case "use" -> {
                String[] p = rest.split("\\s+");
                Direction face = p.length > 3 ? Direction.valueOf(p[3].toUpperCase(Locale.ROOT)) : Direction.UP;
                BlockPos pos = new BlockPos(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
                System.out.println("[host] use -> " + Host.useItemOn(pos, face, InteractionHand.MAIN_HAND));
            }
            case "break" -> {
                String[] p = rest.split("\\s+");
                BlockPos pos = new BlockPos(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
                System.out.println("[host] break -> " + Host.breakBlock(pos, Direction.UP));
            }
            case "useitem" -> System.out.println("[host] useitem -> " + Host.useItem(InteractionHand.MAIN_HAND));
            case "status" -> {
                ServerPlayer p = Host.player();
                System.out.printf(Locale.ROOT, "[host] status -> at %.2f %.2f %.2f%s%s, hotbar slot %d, health %.1f/%.1f, effects %s%n",
                        p.getX(), p.getY(), p.getZ(), p.onGround() ? ", on the ground" : "",
                        p.isPassenger() ? ", riding " + p.getVehicle().getId() : "", p.getInventory().selected + 1,
                        p.getHealth(), p.getMaxHealth(), p.getActiveEffects());
            }
            case "interact" -> System.out.println("[host] interact -> "
                    + Host.interact(entity(rest), InteractionHand.MAIN_HAND));
            case "attack" -> System.out.println("[host] attack -> " + Host.attack(entity(rest)));
            case "key" -> Host.pressKey(rest.trim());
            case "sneak" -> Host.sneak();
            case "click" -> System.out.println("[host] click -> " + Host.clickButton(rest));
            case "mouse" -> {
                String[] p = rest.split("\\s+");
                Host.clickAt(Double.parseDouble(p[0]), Double.parseDouble(p[1]),
                        p.length < 3 ? -1 : p[2].equalsIgnoreCase("right") ? 1 : 0);
            }
            case "frame" -> Host.frame();
            case "screen" -> Host.describeScreen().forEach(l -> System.out.println("[host] " + l));
            case "respawn" -> Host.respawn();
            case "toss" -> System.out.println("[host] toss -> " + Host.toss(rest.trim().equals("all")));
            default -> System.out.println("[host] unknown input: " + line);
        }
        return true;
    }

    /** The entity with the id, or without one the entity under the player's crosshair. */
    private static Entity entity(String id) {
        if (id.isBlank() && Minecraft.getInstance().hitResult instanceof EntityHitResult hit) {
            id = Integer.toString(hit.getEntity().getId());
        }
        Entity e = Host.server().overworld().getEntity(Integer.parseInt(id.trim()));
        if (e == null) {
            throw new IllegalArgumentException("No entity with id " + id.trim());
        }
        return e;
    }
}
