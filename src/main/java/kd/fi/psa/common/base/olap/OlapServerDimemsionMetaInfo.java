/*
 * A dimension of an OLAP server's model.
 */
package kd.fi.psa.common.base.olap;

public class OlapServerDimemsionMetaInfo extends OlapServerBaseMetaInfo {
    private static final long serialVersionUID = 1L;
}
