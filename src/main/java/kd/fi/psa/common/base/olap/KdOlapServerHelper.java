/*
 * Connects the data sync to the OLAP servers (the EPM and BCM cubes) and checks the OLAP
 * extractions of a run.
 */
package kd.fi.psa.common.base.olap;

import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;

public class KdOlapServerHelper {

    /**
     * A connection (not yet opened) to the cube of the service's model with the given number.
     */
    public static OlapConnection getOlapConnection(String catalog, OlapFromServiceEnum service) {
        return new OlapConnection(catalog);
    }
}
