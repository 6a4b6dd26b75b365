/*
 * Constants of the analysis pages: the org structure view their org trees are read from, and
 * the id that stands for "no parent" at the root of such a tree.
 */
package kd.fi.psa.common.constant;

public class AnlsConstants {
    /**
     * 组织视图
     */
    public static final long VIEW_ID = 1L;

    /**
     * 根节点的上级
     */
    public static final Long DEFAULT_ID = 0L;
}
