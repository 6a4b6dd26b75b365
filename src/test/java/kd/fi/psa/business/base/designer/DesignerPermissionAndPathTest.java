/*
 * Checks three things in the designer code. The supplementary and data permission helpers answer
 * from the perm_orgperm rows saved for the current user and stop limiting orgs once that user is a
 * superuser. EntityProppertyFullPath joins a field with a dotted path and resolves the path to its
 * last property.
 */
package kd.fi.psa.business.base.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.db.Database;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.fi.psa.business.base.fas.IndexSeed;

class DesignerPermissionAndPathTest {

    /**
     * Two org grants: org 101 on psa_anasystemsetting and org 102 on psa_s5entity, each with a
     * single permission item.
     */
    @Test
    void permissionsFollowTheUsersGrants() {
        long user = RequestContext.get().getCurrUserId();
        FormView view = new FormView();
        try {
            IndexSeed.save("perm_orgperm", "user", user, "app", "psa", "entity", "psa_anasystemsetting", "permitem", "3KAS06ROI392", "org", 101L);
            IndexSeed.save("perm_orgperm", "user", user, "app", "psa", "entity", "psa_s5entity", "permitem", "47150e89000000ac", "org", 102L);

            assertTrue(SupplementaryPermissionServiceHelper.checkPerm(view, "exportlist"));
            assertFalse(SupplementaryPermissionServiceHelper.checkPerm(view, "importdata"));
            assertTrue(SupplementaryPermissionServiceHelper.checkPerm(view, "view"));
            assertEquals(Collections.singleton(101L), SupplementaryPermissionServiceHelper.getImportDataToModelAllPermOrgs(view));

            DataPermissionQuery query = DataPermissionQuery.create().setAppId("psa");
            assertEquals(Collections.singleton(102L), query.getAllPermOrg("psa_s5entity"));
            assertFalse(query.checkPermission("psa_s5entity", "3KAS06ROI392"));

            IndexSeed.save("bos_user", "id", user, "number", "admin", "name", "admin", "superuser", true);
            // Clears the thread cache so the superuser flag is read again and no cached user data
            // is reused.
            ThreadCache.clear();
            assertNull(SupplementaryPermissionServiceHelper.getImportDataToModelAllPermOrgs(view));
            assertNull(DataPermissionQuery.create().getOrgQFilter("org", "psa_s5entity"));
        } finally {
            // Deletes every perm_orgperm row and the saved user even when an assertion fails, so
            // that later tests start without grants.
            Database.update("delete from t_perm_orgperm");
            Database.update("delete from t_bos_user where fid = ?", user);
            ThreadCache.clear();
        }
    }

    @Test
    void followsADottedReferencePath() {
        // "measure" joined with "system.name" gives the full name measure.system.name, and the
        // property is the last segment, name. Starting from "number" makes the constructor throw.
        EntityProppertyFullPath path = new EntityProppertyFullPath(EntityMetadataCache.getDataEntityType("psa_measure"), "measure", "system.name");
        assertEquals("measure.system.name", path.getName());
        assertEquals("name", path.getProperty().getName());
        assertThrows(KDBizException.class, () -> new EntityProppertyFullPath(EntityMetadataCache.getDataEntityType("psa_measure"), "number", "name"));
    }
}
