/*
 * Reads a user's member permissions on the dimensions of an analysis system (psa_dimmemperm: per
 * system, user and dimension whether every member is allowed, whether the dimension may be seen
 * undivided and of which kind, and the allowed and the excluded members as comma-separated
 * values; a blank list does not apply).
 */
package kd.fi.psa.business.base.bservice.perm.service;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.bservice.perm.service.dto.DimMemPermission;
import kd.fi.psa.business.base.bservice.perm.service.dto.UserDimMemPermission;
import kd.fi.psa.business.base.bservice.system.Dimension;

public class UserDimMemPermissionServiceImpl {
    private final Long systemPk;
    private final long userId;

    public UserDimMemPermissionServiceImpl(Long systemPk, long userId) {
        this.systemPk = systemPk;
        this.userId = userId;
    }

    public UserDimMemPermission queryDimPerm(Set<Object> dimensionPks) {
        UserDimMemPermission permission = new UserDimMemPermission();
        QFilter filter = new QFilter("system", "=", systemPk).and(new QFilter("user", "=", userId))
                .and(new QFilter("dimension", "in", dimensionPks));
        for (DynamicObject row : QueryServiceHelper.query("psa_dimmemperm",
                "dimension.id as dimension,dimension.number as number,allmembers,notdiff,dpt,inmembers,notinmembers", filter.toArray())) {
            Dimension dimension = Dimension.create(row.getLong("dimension"));
            DimMemPermission dmp = new DimMemPermission();
            dmp.setAll(row.getBoolean("allmembers"));
            dmp.setNotDiff(row.getBoolean("notdiff"));
            dmp.setDpt(row.getString("dpt"));
            dmp.setIn(toValues(dimension, row.getString("inmembers")));
            dmp.setNotIn(toValues(dimension, row.getString("notinmembers")));
            permission.put(row.getString("number"), dmp);
        }
        return permission;
    }

    private static Set<Object> toValues(Dimension dimension, String members) {
        if (StringUtils.isEmpty(members) || members.trim().isEmpty()) {
            return null;
        }
        Set<Object> values = new LinkedHashSet<>();
        Arrays.stream(members.split(",")).map(String::trim).filter(m -> !m.isEmpty())
                .forEach(m -> values.add(dimension.getDataType().convertValue(m)));
        return values;
    }
}
