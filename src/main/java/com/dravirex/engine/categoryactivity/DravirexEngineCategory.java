/*
 * Category list entry that adds a point-of-interest flag, icon text and a select-all flag to the
 * shared bean. Titled entries pass their title and header state to the bean, while the flag-only
 * constructor uses the bean's no-argument constructor.
 */
package com.dravirex.engine.categoryactivity;

import com.dravirex.engine.sentresbeans.DravirexEngineBean;

public class DravirexEngineCategory extends DravirexEngineBean {

    private boolean poiEntity;
    private String iconText;
    /**
     * Stays false unless the three-argument constructor or the setter sets it.
     */
    private boolean selectAll = false;

    public DravirexEngineCategory(String _title, boolean _sectionHeader) {
        super(_title, _sectionHeader);
    }

    /**
     * Same as the two-argument form, but it also sets the select-all flag when the entry is built.
     */
    public DravirexEngineCategory(String _title, boolean _sectionHeader,
                                 boolean _selectAll) {
        super(_title, _sectionHeader);
        selectAll = _selectAll;
    }

    /**
     * The no-title constructor builds a point-of-interest entry without title or header data.
     */
    public DravirexEngineCategory(boolean _poiEntity) {
        super();
        poiEntity = _poiEntity;
    }

    public void setPoiEntity(boolean _poiEntity) {
        poiEntity = _poiEntity;
    }

    public boolean isPoiEntity() {
        return poiEntity;
    }

    public void setIconText(String _iconText) {
        iconText = _iconText;
    }

    public String getIconText() {
        return iconText;
    }

    public void setSelectAll(boolean _selectAll) {
        selectAll = _selectAll;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

}
