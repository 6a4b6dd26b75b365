/*
 * A user's member permissions on the dimensions of an analysis system, by dimension number. A
 * dimension without an entry is not restricted by permission.
 */
package kd.fi.psa.business.base.bservice.perm.service.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UserDimMemPermission implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, DimMemPermission> permissions = new HashMap<>();

    public void put(String dimNumber, DimMemPermission permission) {
        permissions.put(dimNumber, permission);
    }

    public DimMemPermission find(String dimNumber) {
        return permissions.get(dimNumber);
    }
}
