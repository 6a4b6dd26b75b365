/*
 * Opens OLAP connections for a cube catalogue and source type through a single shared, stateless
 * instance. Each returned connection is already opened, and the caller owns closing it, as
 * OlapDataReader.close does.
 */
package kd.fi.psa.business.base.datasync.olap.dao;

import java.io.Serializable;

import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;
import kd.fi.psa.common.base.olap.KdOlapServerHelper;

/**
 * @Description OLAP 连接管理
 */
public class ConnectionManager implements Serializable {

    /**
     * Holder class: the instance is created on the first getInstance call, and the JVM's class
     * initialisation makes that creation happen once across threads.
     */
    private static class InnerClass {
        private static final ConnectionManager instance = new ConnectionManager();
    }

    public static ConnectionManager getInstance() {
        return InnerClass.instance;
    }

    private ConnectionManager() {
    }

    public OlapConnection openConnection(String cubeCatelog, OlapFromServiceEnum dataSourceTypeEnum) {
        OlapConnection olapConnection = KdOlapServerHelper.getOlapConnection(cubeCatelog, dataSourceTypeEnum);
        olapConnection.Open();
        return olapConnection;
    }


}
