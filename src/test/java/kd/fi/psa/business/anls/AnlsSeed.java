package kd.fi.psa.business.anls;

import kd.fi.psa.business.base.fas.IndexSeed;

/**
 * The org tree the analysis tests share (a root with two children in org view 1) and a way to
 * save a record field by field.
 */
public final class AnlsSeed {
    public static long root;
    public static long childA;
    public static long childB;

    private AnlsSeed() {
    }

    public static synchronized void orgTree() {
        if (root != 0) {
            return;
        }
        root = save("bos_org", "number", "G", "name", "Group");
        childA = save("bos_org", "number", "A", "name", "OrgA");
        childB = save("bos_org", "number", "B", "name", "OrgB");
        save("bos_org_structure", "view", 1L, "org", root, "parent", 0L, "level", 1, "sortcode", "1");
        save("bos_org_structure", "view", 1L, "org", childA, "parent", root, "level", 2, "sortcode", "2");
        save("bos_org_structure", "view", 1L, "org", childB, "parent", root, "level", 2, "sortcode", "3");
    }

    public static long save(String entity, Object... fieldValues) {
        Object pk = IndexSeed.save(entity, fieldValues).getPkValue();
        return pk instanceof Long ? (Long) pk : 0L;
    }
}
