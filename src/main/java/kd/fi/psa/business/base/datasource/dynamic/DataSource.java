/*
 * Base for data sources that wrap one data source record. Number, type and account book type are
 * read straight from the record's fields. Subclasses decide how the entity number and any extra
 * query filters are derived.
 */
package kd.fi.psa.business.base.datasource.dynamic;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.datasource.IDataSource;
import kd.fi.psa.common.base.enums.DataSourceTypeEnum;

public abstract class DataSource implements IDataSource, Serializable {

    protected static final Log logger = LogFactory.getLog(DataSource.class);

    private static final long serialVersionUID = -5544665823478290779L;

    private final DynamicObject dynamic;

    public DataSource(DynamicObject dynamicObject) {
        this.dynamic = dynamicObject;
    }

    public DynamicObject getDynamic() {
        return dynamic;
    }

    public abstract String getEntityNumber();

    public String getNumber() {
        return this.getDynamic().getString("number");
    }

    public DataSourceTypeEnum getType() {
        return DataSourceTypeEnum.getEnum(this.getDynamic().getString("datasource_type"));
    }

    public Long getBookTypeId() {
        return this.getDynamic().getLong("accountbookstype_id");
    }

    /**
     * By default no query filters are added; EntityDataSource overrides this to build one from its
     * stored filter condition.
     */
    public List<QFilter> getQFilters() {
        return Collections.emptyList();
    }

}
