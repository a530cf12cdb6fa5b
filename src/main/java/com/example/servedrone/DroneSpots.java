/*
 * Keeps, per country, a short list of map points marked from drones, each with a class and an
 * expiry game time, and sends the live list to every online player of that country. add merges
 * nearby points, caps the list and pushes at once. tick purges and re-pushes every 100 server
 * ticks. The server stop handler clears these lists and the drone sessions. All state lives in
 * static memory.
 */
package com.example.servedrone;

import com.example.servearms.Countries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Общий реестр "контактов" страны — точек, отмеченных с дрона. Рассылается
 * всем игрокам этой страны.
 */
@EventBusSubscriber(modid = "servearms")
public final class DroneSpots {
  private DroneSpots() {}

  /**
   * until is an absolute overworld game time.
   */
  private record Spot(int x, int z, int cls, long until) {
  }

  /**
   * Lifetime in game ticks; 3600 ticks is 180 seconds.
   */
  public static final int TTL = 3600;
  public static final int MAX = 24;
  private static final Map<String, List<Spot>> SPOTS = new HashMap<>();

  public static void add(MinecraftServer server, String country, int x, int z, int cls) {
    // Points without a country are ignored.
    if (country == null || country.isEmpty()) return;
    List<Spot> list = SPOTS.computeIfAbsent(country, k -> new ArrayList<>());
    // одна цель — один маркер: свежий пинг ближе 6 блоков заменяет старый
    list.removeIf(s -> Math.abs(s.x - x) < 6 && Math.abs(s.z - z) < 6);
    list.add(new Spot(x, z, cls, server.overworld().getGameTime() + TTL));
    while (list.size() > MAX) list.remove(0);
    push(server, country);
  }

  /** Число действующих контактов страны; просроченные удаляются. */
  public static int count(MinecraftServer server, String country) {
    // Expiry always uses overworld time, whatever dimension the mark came from.
    long now = server.overworld().getGameTime();
    List<Spot> list = SPOTS.get(country);
    if (list == null) return 0;
    // A spot stays valid up to and including the tick equal to until.
    list.removeIf(s -> s.until < now);
    return list.size();
  }

  private static void push(MinecraftServer server, String country) {
    long now = server.overworld().getGameTime();
    List<Spot> list = SPOTS.getOrDefault(country, List.of());
    // The array is sized for every spot, and copyOf trims it to n, so expired entries are left
    // out.
    int[] a = new int[list.size() * 3];
    int n = 0;
    for (Spot s : list) {
      if (s.until < now) continue;
      a[n++] = s.x;
      a[n++] = s.z;
      a[n++] = s.cls;
    }
    DroneNet.DSpots pkt = new DroneNet.DSpots(Arrays.copyOf(a, n));
    for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
      if (country.equals(Countries.of(sp))) PacketDistributor.sendToPlayer(sp, pkt);
    }
  }

  @SubscribeEvent
  public static void tick(ServerTickEvent.Post e) {
    MinecraftServer server = e.getServer();
    // Runs every 100 ticks. A country whose list has emptied keeps its key, so it is still pushed
    // and its clients receive an empty array.
    if (SPOTS.isEmpty() || server.getTickCount() % 100 != 0) return;
    for (String c : new ArrayList<>(SPOTS.keySet())) {
      // count removes expired spots from memory, so the lists don't grow between add calls.
      count(server, c);
      push(server, c);
    }
  }

  @SubscribeEvent
  public static void stop(ServerStoppedEvent e) {
    // Both static maps would otherwise outlive the server within the same JVM.
    SPOTS.clear();
    DroneNet.SESSIONS.clear();
  }
}
