package com.dravirex.engine.regionactivity;

import com.dravirex.engine.sentresbeans.DravirexEngineBean;

import java.io.Serializable;

/**
 * A region bean whose equality is defined by regionID alone.
 */
public class DravirexEngineRegion extends DravirexEngineBean implements Serializable {

    private static final long serialVersionUID = -851791470614648491L;
    public String regionID = "";
    public String regionTitle = "";

    public DravirexEngineRegion() {
        super();
    }

    public DravirexEngineRegion(final String regionID, final String regionTitle) {
        super(regionTitle, false);
        this.regionID = regionID;
        this.regionTitle = regionTitle;
    }

    public DravirexEngineRegion(String name, boolean sectionHeader) {
        super(name, sectionHeader);
    }

    /**
     * Two regions are equal only when both IDs are non-null and match; a null ID on either side
     * makes them unequal, even to itself. hashCode follows the ID to match.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof DravirexEngineRegion) {
            String tempID = ((DravirexEngineRegion) o).regionID;

            if (tempID != null && regionID != null) {
                return tempID.equals(regionID);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return regionID == null ? 0 : regionID.hashCode();
    }
}
