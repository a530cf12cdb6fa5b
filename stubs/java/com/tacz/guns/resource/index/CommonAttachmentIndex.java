/* Stand-in for TaCZ's CommonAttachmentIndex (stubs/): one attachment from the data file with its slot type. */
package com.tacz.guns.resource.index;

import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.pojo.AttachmentIndexPOJO;

public final class CommonAttachmentIndex {
    private final AttachmentIndexPOJO pojo;
    private final AttachmentType type;
    private final int sort;

    public CommonAttachmentIndex(AttachmentIndexPOJO pojo, AttachmentType type, int sort) {
        this.pojo = pojo;
        this.type = type;
        this.sort = sort;
    }

    public AttachmentIndexPOJO getPojo() {
        return pojo;
    }

    public AttachmentType getType() {
        return type;
    }

    public int getSort() {
        return sort;
    }
}
