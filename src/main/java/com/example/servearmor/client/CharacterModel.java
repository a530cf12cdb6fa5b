/*
 * Renders the given player inside a clipped rectangle, turned to a chosen yaw. It temporarily
 * overwrites the player's rotation fields and hands the player to the vanilla inventory entity
 * renderer. The try/finally restores the rotations, the pose stack and the scissor even if
 * rendering throws.
 */
package com.example.servearmor.client;

import com.example.servearms.client.workspace.WorkspaceGraphics;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Рисует игрока в области экрана. */
final class CharacterModel {
	private CharacterModel() {}

	static void draw(GuiGraphics g, int x, int y, int width, int height, float yaw, Player player) {
		Matrix4f pose = g.pose().last().pose();
		// The rectangle centre is transformed by the current pose matrix into absolute
		// coordinates, so a translation that is already applied still places the model correctly.
		Vector4f center = new Vector4f(x + width / 2f, y + height / 2f, 0.0f, 1.0f).mul(pose);
		// Scale follows the area height (86 at 230 pixels tall) and the pose's x-scale; a height
		// of 115 at scale 1 gives 43, and the result is clamped to at least 1 below.
		float size = 86.0f * (height / 230.0f) * pose.m00();

		// These are saved before being overwritten, so the live player's orientation is unchanged
		// after drawing.
		float bodyYaw = player.yBodyRot;
		float yawBefore = player.getYRot();
		float pitch = player.getXRot();
		float headYaw = player.yHeadRot;
		float oldHeadYaw = player.yHeadRotO;

		// Не даём модельке вылезти за свою область.
		WorkspaceGraphics.scissor(g, x, y, x + width, y + height);
		g.pose().pushPose();
		try {
			// Центр и масштаб уже пересчитаны через текущую матрицу, поэтому рисуем с единичной.
			g.pose().setIdentity();
			// All angles are forced to 180 so the model faces the viewer wherever the player is
			// looking; only the yaw argument turns it.
			player.yBodyRot = 180.0f;
			player.setYRot(180.0f);
			player.setXRot(0.0f);
			player.yHeadRotO = 180.0f;
			player.yHeadRot = 180.0f;
			InventoryScreen.renderEntityInInventory(g, center.x, center.y, Math.max(1.0f, size),
				new Vector3f(0.0f, player.getBbHeight() / 2.0f + 0.0625f, 0.0f),
				new Quaternionf().rotateZ((float) Math.PI).rotateY((float) Math.toRadians(yaw)), null, player);
		} finally {
			// Восстанавливаем повороты игрока.
			player.yBodyRot = bodyYaw;
			player.setYRot(yawBefore);
			player.setXRot(pitch);
			player.yHeadRot = headYaw;
			player.yHeadRotO = oldHeadYaw;
			g.pose().popPose();
			g.disableScissor();
		}
	}
}
