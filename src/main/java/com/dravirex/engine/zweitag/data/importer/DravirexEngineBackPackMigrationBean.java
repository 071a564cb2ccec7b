/*
 * Holds a backpack item's tour ID, item type, modification time and status as strings, all fixed
 * at construction since only getters exist.
 */
package com.dravirex.engine.zweitag.data.importer;

/**
 *         data holder for backPack items during local data migration
 */
public class DravirexEngineBackPackMigrationBean {

    private String tourID;
    private String itemType;
    private String modifiedAt;
    private String status;


    public DravirexEngineBackPackMigrationBean(String tourID, String itemType,
					String modifiedAt, String status) {    
		this.tourID = tourID;
		this.itemType = itemType;
		this.modifiedAt = modifiedAt;
		this.status = status;
    }

    public String getTourID() {
		return tourID;
    }


    public String getItemType() {
		return itemType;
    }
    
    public String getModifiedAt() {
		return modifiedAt;
    }
    
    public String getStatus() {
		return status;
	}


	/**
	 * The text lists item type, modification time, status and then tour ID, an order different
	 * from the constructor's parameters.
	 */
	@Override
	public String toString() {
		return "DravirexBackPackMigrationBean [itemType=" + itemType
				+ ", modifiedAt=" + modifiedAt + ", status=" + status
				+ ", tourID=" + tourID + "]";
	}
    

}
