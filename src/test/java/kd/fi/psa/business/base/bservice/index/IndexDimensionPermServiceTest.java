package kd.fi.psa.business.base.bservice.index;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.psa.business.base.bservice.index.service.IndexDimensionPermService;
import kd.fi.psa.business.base.bservice.perm.service.UserDimMemPermissionServiceImpl;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.fas.IndexSeed;

/**
 * Job F9: a request's dimension members crossed with the user's member permissions.
 */
class IndexDimensionPermServiceTest {

    @Test
    void keepsPermittedMembersAndRefusesNone() {
        DynamicObject system = IndexSeed.save("psa_anasystemsetting", "number", "f9sys", "name", "f9sys");
        DynamicObject orgDim = IndexSeed.dimension("f9org", "1", "bos_org");
        DynamicObject cur = IndexSeed.dimension("f9cur", "4", null);
        IndexSeed.save("psa_dimmemperm", "system", system.getPkValue(), "user", 1L, "dimension", orgDim.getPkValue(),
                "inmembers", "11,12");
        DynamicObject record = IndexSeed.save("psa_fasindex", "number", "f9idx", "name", "f9idx", "system", system.getPkValue());
        Index index = new Index(record) {
            @Override
            protected void generatorDimensions() {
                this.org = Dimension.create(orgDim.getPkValue());
                this.dimensions = Arrays.asList(this.org, Dimension.create(cur.getPkValue()));
            }
        };
        IndexDimensionPermService service = new IndexDimensionPermService(index,
                new UserDimMemPermissionServiceImpl((Long) system.getPkValue(), 1L));

        IndexCalcParam param = new IndexCalcParam();
        param.getParams().put((Long) orgDim.getPkValue(), new Object[]{"11", 13L});
        param.getParams().put((Long) cur.getPkValue(), null);
        IndexCalcParam crossed = service.cross(param);
        assertArrayEquals(new Object[]{11L}, (Object[]) crossed.getParams().get(orgDim.getPkValue()));
        assertNull(crossed.getParams().get(cur.getPkValue()));
        assertEquals(2, crossed.getParams().size());

        IndexCalcParam none = new IndexCalcParam();
        none.getParams().put((Long) orgDim.getPkValue(), new Object[]{13L});
        assertThrows(KDBizException.class, () -> service.cross(none));
    }
}
