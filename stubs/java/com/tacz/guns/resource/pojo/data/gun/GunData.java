/* Stand-in for TaCZ's GunData (stubs/): a gun's fire rate, modes, magazine, ammo, aim and reload times, built-in attachments. */
package com.tacz.guns.resource.pojo.data.gun;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.gun.FireMode;

import net.minecraft.resources.ResourceLocation;

public final class GunData {
    private final int roundsPerMinute;
    private final Map<FireMode, Integer> modeRpm;
    private final List<FireMode> fireModeSet;
    private final int ammoAmount;
    private final ResourceLocation ammoId;
    private final float aimTime;
    private final GunReloadData reloadData;
    private final Map<AttachmentType, ResourceLocation> builtInAttachments;
    private final Set<AttachmentType> allowedAttachments;

    public GunData(int roundsPerMinute, Map<FireMode, Integer> modeRpm, List<FireMode> fireModeSet, int ammoAmount,
            ResourceLocation ammoId, float aimTime, GunReloadData reloadData,
            Map<AttachmentType, ResourceLocation> builtInAttachments, Set<AttachmentType> allowedAttachments) {
        this.roundsPerMinute = roundsPerMinute;
        this.modeRpm = modeRpm;
        this.fireModeSet = fireModeSet;
        this.ammoAmount = ammoAmount;
        this.ammoId = ammoId;
        this.aimTime = aimTime;
        this.reloadData = reloadData;
        this.builtInAttachments = builtInAttachments;
        this.allowedAttachments = allowedAttachments;
    }

    public int getRoundsPerMinute() {
        return roundsPerMinute;
    }

    public int getRoundsPerMinute(FireMode mode) {
        return modeRpm.getOrDefault(mode, roundsPerMinute);
    }

    public List<FireMode> getFireModeSet() {
        return fireModeSet;
    }

    public int getAmmoAmount() {
        return ammoAmount;
    }

    public ResourceLocation getAmmoId() {
        return ammoId;
    }

    public float getAimTime() {
        return aimTime;
    }

    public GunReloadData getReloadData() {
        return reloadData;
    }

    public Map<AttachmentType, ResourceLocation> getBuiltInAttachments() {
        return builtInAttachments;
    }

    /** Which attachment slots this gun accepts (read by the gun item's allowAttachment). */
    public Set<AttachmentType> getAllowedAttachments() {
        return allowedAttachments;
    }
}
