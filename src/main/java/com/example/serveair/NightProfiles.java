/*
 * Loads every night aircraft profile from one bundled JSON resource when the class initialises,
 * and turns control inputs and landing-gear extension into per-node joint angles and chained rig
 * transforms. load reads each profile's nodes, wheels and body box into immutable records, keyed
 * by profile id. A Profile first asks angles for one clamped angle per node, and transforms then
 * chains each node's local transform onto its parent's. That chaining only works because load
 * rejects any node listed before its parent.
 */
package com.example.serveair;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.dralevio.aircraft.staged.AirframeMechanics;
import com.dralevio.aircraft.staged.RigMath;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NightProfiles {
  public record Node(
    String name,
    String parent,
    AirframeMechanics.Vec pivot,
    AirframeMechanics.Vec axis,
    Map<String, Double> drivers,
    double limit,
    boolean wheel
  ) {}

  public record Wheel(
    String node,
    String parent,
    double radius,
    boolean steer
  ) {}

  public record Profile(
    String id,
    String mesh,
    List<Node> nodes,
    List<Wheel> wheels,
    AirframeMechanics.Vec bodyMin,
    AirframeMechanics.Vec bodyMax
  ) {
    /**
     * Nodes get no angle from extension between .15 and .85 directly. Instead, smooth eases it
     * over that span: extension .5 gives (.5-.15)/.7 = .5, which smooths to .5, so retract drivers
     * see .5.
     */
    public Map<String, Double> angles(AirframeMechanics.Controls controls, double extension) {
      var smooth = smooth(clamp((extension - .15) / .7, 0, 1));
      // Doors open at the start of the extension travel and close again at its end.
      var doors = Math.min(clamp(extension / .15, 0, 1), clamp((1 - extension) / .15, 0, 1));
      var result = new LinkedHashMap<String, Double>();
      for (var node : nodes) {
        var signal = 0.;
        // Each node's signal is a weighted sum of its driver gains. A driver key other than the
        // five handled below adds nothing.
        for (var term : node.drivers.entrySet()) {
          var value = switch (term.getKey()) {
            case "pitch" -> controls.pitch();
            case "yaw" -> controls.yaw();
            case "roll" -> controls.roll();
            case "door" -> doors;
            case "retract" -> 1 - smooth;
            default -> 0.;
          };
          signal += term.getValue() * value;
        }
        // The summed signal is clamped to plus or minus the node's limit. For example, a gain of
        // 40 on pitch 1.0 with limit 30 yields 30.
        result.put(node.name, clamp(signal, -node.limit, node.limit));
      }
      return result;
    }

    /**
     * Returns transforms in node order, each already composed with all of its ancestors.
     */
    public Map<String, RigMath.Transform> transforms(AirframeMechanics.Controls controls, double extension) {
      var angles = angles(controls, extension);
      var transforms = new LinkedHashMap<String, RigMath.Transform>();
      for (var node : nodes) {
        var local = RigMath.node(node.pivot, node.axis, angles.get(node.name));
        // transforms.get(node.parent) is always filled here, because load guarantees a parent
        // precedes its children in nodes.
        transforms.put(node.name, node.parent == null ? local : transforms.get(node.parent).thenLocal(local));
      }
      return transforms;
    }

  }

  /**
   * Built once during class initialisation. If the resource is missing or malformed, the exception
   * fails initialisation of NightProfiles itself.
   */
  private static final Map<String, Profile> PROFILES = load();

  private NightProfiles() {}

  /**
   * Returns null for an id that has no profile.
   */
  public static Profile get(String id) {
    return PROFILES.get(id);
  }

  /**
   * Reads the first three array elements as x, y, z. A shorter array throws and any extra elements
   * are ignored.
   */
  static AirframeMechanics.Vec vec(JsonArray values) {
    return new AirframeMechanics.Vec(
      values.get(0).getAsDouble(),
      values.get(1).getAsDouble(),
      values.get(2).getAsDouble()
    );
  }

  private static Map<String, Profile> load() {
    try (var input = NightProfiles.class.getResourceAsStream("/data/serveair/night_v4_profiles.json")) {
      if (input == null) throw new IllegalStateException("missing night aircraft profiles");
      var root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
      var profiles = new LinkedHashMap<String, Profile>();
      for (var entry : root.entrySet()) {
        var object = entry.getValue().getAsJsonObject();
        var nodes = new ArrayList<Node>();
        // Holds only the names of nodes already added, so a node that names itself or a later node
        // as parent is rejected.
        var seen = new HashSet<String>();
        for (var nodeEntry : object.getAsJsonObject("nodes").entrySet()) {
          var node = nodeEntry.getValue().getAsJsonObject();
          var parent = node.get("parent").isJsonNull() ? null : node.get("parent").getAsString();
          // Parents must be listed before their children so transforms can be chained in order.
          if (parent != null && !seen.contains(parent)) throw new IllegalArgumentException("night parent order");
          var drivers = new LinkedHashMap<String, Double>();
          for (var value : node.getAsJsonObject("drivers").entrySet()) {
            var gain = value.getValue().getAsDouble();
            // Non-finite gains are rejected here, so they cannot turn a node's summed signal into
            // NaN or infinity.
            if (!Double.isFinite(gain)) throw new IllegalArgumentException("driver");
            drivers.put(value.getKey(), gain);
          }
          nodes.add(new Node(
            nodeEntry.getKey(), parent,
            vec(node.getAsJsonArray("pivot_mesh_units")),
            vec(node.getAsJsonArray("axis_unit")).unit(),
            drivers, node.get("limit_degrees").getAsDouble(),
            node.get("wheel").getAsBoolean()
          ));
          seen.add(nodeEntry.getKey());
        }
        var wheels = new ArrayList<Wheel>();
        for (var item : object.getAsJsonArray("wheels")) {
          var wheel = item.getAsJsonObject();
          var radius = wheel.get("radius_blocks").getAsDouble();
          // Radius must be finite and strictly positive; zero, negative or NaN radii fail the
          // whole load.
          if (!Double.isFinite(radius) || radius <= 0) throw new IllegalArgumentException("wheel radius");
          wheels.add(new Wheel(
            wheel.get("node").getAsString(),
            wheel.get("parent_leg").getAsString(),
            radius, wheel.get("steer_capable").getAsBoolean()
          ));
        }
        profiles.put(entry.getKey(), new Profile(
          entry.getKey(), object.get("mesh").getAsString(),
          List.copyOf(nodes), List.copyOf(wheels),
          vec(object.getAsJsonArray("body_min_mesh_units")),
          vec(object.getAsJsonArray("body_max_mesh_units"))
        ));
      }
      // Produces an immutable map. Insertion order is not kept, which only matters for lookups by
      // id.
      return Map.copyOf(profiles);
    } catch (IOException exception) {
      throw new IllegalStateException("night profiles", exception);
    }
  }

  private static double clamp(double value, double minimum, double maximum) {
    return Math.max(minimum, Math.min(maximum, value));
  }

  /**
   * Smoothstep 3v² - 2v³, which maps 0 to 0, .5 to .5 and 1 to 1 with zero slope at both ends.
   */
  private static double smooth(double value) {
    return value * value * (3 - 2 * value);
  }
}
