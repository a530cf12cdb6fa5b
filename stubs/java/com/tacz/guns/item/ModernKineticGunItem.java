/* Stand-in for TaCZ's gun item (stubs/): one item for every gun, the gun id kept in the stack's custom data. */
package com.tacz.guns.item;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.index.CommonGunIndex;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ModernKineticGunItem extends Item implements IGun {
    public ModernKineticGunItem(Properties properties) {
        super(properties);
    }

    @Override
    public ResourceLocation getGunId(ItemStack gun) {
        return TaczData.getId(gun, "GunId");
    }

    /** An attachment fits when the gun's data accepts the attachment's slot type. */
    @Override
    public boolean allowAttachment(ItemStack gun, ItemStack attachment) {
        ResourceLocation gunId = getGunId(gun);
        if (gunId == null || !(attachment.getItem() instanceof AttachmentItem)) {
            return false;
        }
        ResourceLocation attId = TaczData.getId(attachment, "AttachmentId");
        CommonGunIndex gunIndex = TimelessAPI.getCommonGunIndex(gunId).orElse(null);
        CommonAttachmentIndex attIndex = attId == null ? null : TimelessAPI.getCommonAttachmentIndex(attId).orElse(null);
        return gunIndex != null && attIndex != null
                && gunIndex.getGunData().getAllowedAttachments().contains(attIndex.getType());
    }
}
