/*
 * Exercises the landing-gear command state machine, the packing of three control axes into one
 * int, and the rig transforms with wheel phase, each on fixed inputs. A gear command returns a
 * result together with a new snapshot, and extension is read at a chosen tick. The tests therefore
 * trace gear travel by comparing tick numbers rather than by stepping. The same snapshot is
 * commanded several times, and each command's outcome is checked on its own.
 */
package com.dralevio.aircraft.staged;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.dralevio.aircraft.staged.AirframeMechanics.Controls;
import com.dralevio.aircraft.staged.AirframeMechanics.Result;
import com.dralevio.aircraft.staged.AirframeMechanics.Snapshot;
import com.dralevio.aircraft.staged.AirframeMechanics.Vec;

/** The landing-gear state machine, control packing and rig transforms (AIR-33, AIR-34, AIR-35). */
class AirframeMechanicsTest {

    @Test
    void gearCommandsInOrder() {
        // The gear starts down at tick 100, so long afterwards its extension reads 1.0.
        Snapshot down = AirframeMechanics.initial(100);
        assertEquals(1.0, down.extension(500));
        // Each refusal changes one argument of the accepted raise below: no authorization in the
        // fourth argument, revision 3 instead of the current 0, a lower while already down, or
        // either of the two ground flags set.
        assertSame(Result.UNAUTHORIZED, AirframeMechanics.command(down, false, 0, false, false, false, 110).result());
        assertSame(Result.STALE, AirframeMechanics.command(down, false, 3, true, false, false, 110).result());
        assertSame(Result.ALREADY_SET, AirframeMechanics.command(down, true, 0, true, false, false, 110).result());
        assertSame(Result.GROUND_LOCK, AirframeMechanics.command(down, false, 0, true, true, false, 110).result());
        assertSame(Result.GROUND_LOCK, AirframeMechanics.command(down, false, 0, true, false, true, 110).result());
        var up = AirframeMechanics.command(down, false, 0, true, false, false, 110);
        assertSame(Result.ACCEPTED, up.result());
        assertEquals(1, up.state().revision());
        // Raising at tick 110 leaves half the extension at 140 and none at 170, so full travel
        // takes 60 ticks.
        assertEquals(0.5, up.state().extension(140), 1e-9);
        assertEquals(0.0, up.state().extension(170));
        // lowering mid-travel starts from the current extension; lowering is never ground-locked
        var back = AirframeMechanics.command(up.state(), true, 1, true, true, true, 140);
        assertSame(Result.ACCEPTED, back.result());
        assertEquals(0.5, back.state().startExtension(), 1e-9);
        // From 0.5 the lowering closes the remaining half in the 30 ticks to 170, at the same rate
        // as the raise.
        assertEquals(1.0, back.state().extension(170), 1e-9);
        // saving bakes in the travel; restoring resumes at the restore tick
        var saved = up.state().save(125);
        // At tick 125 the raise is 15 of 60 ticks in, so 0.75 is stored; restored at tick 1000 it
        // keeps raising and loses another 0.5 by tick 1030.
        assertEquals(0.75, saved.extension(), 1e-9);
        assertEquals(0.25, saved.restore(1000).extension(1030), 1e-9);
        // Saved refuses a negative first value, and an extension outside 0 to 1, NaN included.
        assertThrows(IllegalArgumentException.class, () -> new AirframeMechanics.Saved(-1, true, 1));
        assertThrows(IllegalArgumentException.class, () -> new AirframeMechanics.Saved(1, true, 1.5));
        assertThrows(IllegalArgumentException.class, () -> new AirframeMechanics.Saved(1, true, Double.NaN));
    }

    @Test
    void controlsClampPackAndUnpack() {
        Controls c = new Controls(0.5, -3, 1);
        assertEquals(-1, c.roll());
        int p = c.packed();
        // Pitch 0.5 becomes 64 in the low byte, roll clamped to -1 is stored as -127 and yaw 1 as
        // 127 in the top byte, so unpacking gives pitch back as 64/127.
        assertEquals(0x7F8140, p);
        Controls u = Controls.unpack(p);
        assertEquals(64 / 127.0, u.pitch(), 1e-12);
        assertEquals(-1, u.roll(), 1e-12);
        assertEquals(1, u.yaw(), 1e-12);
        // Bits above the three axis bytes are refused, and so is a low byte of 0x80, which would
        // read below -1.
        assertThrows(IllegalArgumentException.class, () -> Controls.unpack(0x01000000));
        assertThrows(IllegalArgumentException.class, () -> Controls.unpack(0x80));
        assertThrows(IllegalArgumentException.class, () -> new Controls(Double.NaN, 0, 0));
    }

    @Test
    void rigTransformsAndWheelPhase() {
        // a node turns its local frame and sits at its pivot in the parent's frame:
        // 90° about +Y at (1,0,0) takes the local point (2,0,0) to (1,0,-2)
        var t = RigMath.node(new Vec(1, 0, 0), new Vec(0, 2, 0), 90);
        Vec q = t.point(new Vec(2, 0, 0));
        assertEquals(1, q.x(), 1e-9);
        assertEquals(-2, q.z(), 1e-9);
        Vec back = t.inverse().point(q);
        assertEquals(2, back.x(), 1e-9);
        assertEquals(0, back.z(), 1e-9);
        // A direction ignores the pivot, so the rotation axis itself stays on +Y.
        assertEquals(0, t.direction(new Vec(0, 1, 0)).x(), 1e-9);
        // a child at (1,0,0) in that frame, turned another 90°: rotations add, pivots chain
        Vec half = t.thenLocal(RigMath.node(new Vec(1, 0, 0), new Vec(0, 1, 0), 90)).point(new Vec(2, 0, 0));
        assertEquals(-1, half.x(), 1e-9);
        assertEquals(-1, half.z(), 1e-9);
        // wheel: yaw about +Y first, then roll about the yawed +Z
        Vec w = RigMath.wheel(new Vec(0, 0, 0), 90, 90).direction(new Vec(1, 0, 0));
        assertEquals(1, w.y(), 1e-9);
        assertThrows(IllegalArgumentException.class, () -> RigMath.node(new Vec(0, 0, 0), new Vec(0, 1, 0), Double.NaN));
        // The phase moves away from 10 only when the last flag is true; otherwise it comes back
        // unchanged. A zero first argument is refused.
        assertEquals(255.41, RigMath.wheelPhase(10, 1, 0.5, true), 0.01);
        assertEquals(10, RigMath.wheelPhase(10, 1, 0.5, false));
        assertThrows(IllegalArgumentException.class, () -> RigMath.wheelPhase(0, 1, 0, true));
    }
}
