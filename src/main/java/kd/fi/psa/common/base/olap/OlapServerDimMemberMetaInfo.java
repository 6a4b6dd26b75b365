/*
 * A member of a dimension of an OLAP server's model, with the server's storage type of the member
 * ("3" marks a member that holds no data of its own).
 */
package kd.fi.psa.common.base.olap;

public class OlapServerDimMemberMetaInfo extends OlapServerBaseMetaInfo {
    private static final long serialVersionUID = 1L;

    private String storageType;

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }
}
