/* Stand-in for TaCZ's attachment index entry (stubs/): the attachment's translation key and hidden flag. */
package com.tacz.guns.resource.pojo;

public final class AttachmentIndexPOJO {
    private final String name;
    private final boolean hidden;

    public AttachmentIndexPOJO(String name, boolean hidden) {
        this.name = name;
        this.hidden = hidden;
    }

    public String getName() {
        return name;
    }

    public boolean isHidden() {
        return hidden;
    }
}
