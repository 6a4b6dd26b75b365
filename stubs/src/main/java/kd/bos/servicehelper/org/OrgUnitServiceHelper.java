// Stand-in for the host platform: the organization service; the root organization has the platform's fixed id.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
    private static final long ROOT_ORG_ID = 100000L;

    public static Long getRootOrgId() {
        return ROOT_ORG_ID;
    }
}
