/*
 * Defines the silo as a fixed grid of cells, 5 wide and 12 deep, and precomputes the subsets that
 * the other silo code iterates: the full volume, the shell walls, the 3x3 lid around the core, and
 * the rim ring around that lid.
 */
package com.example.servearms.ballistic;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout data-only do silo. {@code x/z} são offsets relativos ao centro da
 * tampa de 5x5; {@code depth 0} é a tampa.
 */
public final class SiloLayout {
    public static final int VERSION = 1, RADIUS = 2, DEPTH = 11;

    public record Cell(int x, int depth, int z) {
        public boolean core() { return x == 0 && depth == 0 && z == 0; }
        public boolean lid() { return depth == 0 && Math.abs(x) <= 1 && Math.abs(z) <= 1; }
        public boolean shell() {
            return depth == 0 || depth == DEPTH || Math.abs(x) == RADIUS || Math.abs(z) == RADIUS;
        }
    }

    public static final List<Cell> VOLUME;
    public static final List<Cell> SHELL, LIDS, RIM;

    static {
        List<Cell> c = new ArrayList<>();
        for (int d = 0; d <= DEPTH; d++) {
            for (int x = -RADIUS; x <= RADIUS; x++) {
                for (int z = -RADIUS; z <= RADIUS; z++) {
                    c.add(new Cell(x, d, z));
                }
            }
        }
        VOLUME = List.copyOf(c);
        // VOLUME holds 12 x 25 = 300 cells. SHELL keeps the 25-cell top and floor plus a 16-cell
        // ring on each of the 10 layers between them, 210 cells in all. LIDS has 9 cells including
        // the core, and RIM has the other 16 cells of depth 0.
        SHELL = VOLUME.stream().filter(Cell::shell).toList();
        LIDS = VOLUME.stream().filter(Cell::lid).toList();
        RIM = VOLUME.stream().filter(cell -> cell.depth() == 0 && !cell.lid()).toList();
    }

    /** Invariante: silhueta inteira dentro do chunk da âncora. */
    public static boolean singleChunk(int anchorX, int anchorZ) {
        // The arithmetic shift gives chunk coordinates for negative values too. anchorX 17 spans
        // 15..19, which falls in chunks 0 and 1 and fails; 18 spans 16..20, all in chunk 1, and
        // passes.
        return (anchorX - RADIUS) >> 4 == (anchorX + RADIUS) >> 4
                && (anchorZ - RADIUS) >> 4 == (anchorZ + RADIUS) >> 4;
    }

    private SiloLayout() { }
}
