/*
 * Checks three things against saved BCM and EPM records. First, the members of a BCM dimension are
 * loaded by model id, dimension number and member entity. Second, a fetch scope built from
 * selected member rows renders a description text, and its JSON tag text reads back into a
 * DimensionFetchScope. Third, BcmDataSource and EpmDataSource are built from one data-source
 * config whose filter rows carry those tag texts. The selected helper builds the member rows, so
 * its number and scope pairs drive every scope built here.
 */
package kd.fi.psa.business.base.datasource;

import static kd.fi.psa.business.base.fas.IndexSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.datasource.dto.DimensionFetchScope;
import kd.fi.psa.business.base.datasource.dto.LoadMemberDTO;
import kd.fi.psa.business.base.datasource.dynamic.BcmDataSource;
import kd.fi.psa.business.base.datasource.dynamic.EpmDataSource;
import kd.fi.psa.business.base.datasync.exec.input.bcm.BcmApiFilter;
import kd.fi.psa.common.base.olap.OlapServerDimMemberMetaInfo;

/**
 * The BCM member lookup and the fetch-scope texts of the data-source form, and the data-source
 * wrappers the sync reads.
 */
class DatasourceServiceHelperTest {

    /**
     * Takes number and scope in pairs, so an odd count fails with an index error at the scope
     * read. Each row's name is its number plus 名, which is why the expected description reads E1名;
     * parent stays unset.
     */
    private static DynamicObjectCollection selected(String... numberAndScope) {
        DynamicObjectType type = new DynamicObjectType("member");
        for (String field : new String[]{"id", "parent", "number", "name", "scope"}) {
            type.registerSimpleProperty(field, String.class);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (int i = 0; i < numberAndScope.length; i += 2) {
            DynamicObject row = rows.addNew();
            // i steps by two, so the ids run "0", "2", "4".
            row.set("id", "" + i);
            row.set("number", numberAndScope[i]);
            row.set("name", numberAndScope[i] + "名");
            row.set("scope", numberAndScope[i + 1]);
        }
        return rows;
    }

    @Test
    void loadsMembersAndRendersFetchScopes() {
        DynamicObject model = save("bcm_model", "number", "CM01", "name", "CM01");
        DynamicObject dim = save("bcm_dimension", "number", "Entity", "name", "Entity", "model", model);
        save("bcm_member", "number", "E1", "dimension", dim, "storagetype", "1");
        save("bcm_member", "number", "E2", "dimension", dim, "storagetype", "3");
        LoadMemberDTO dto = new LoadMemberDTO();
        dto.setModelId((Long) model.getPkValue());
        dto.setDimNumber("Entity");
        dto.setDimEntityName("bcm_member");

        // The map is keyed by member number and holds both members whatever their storage type,
        // each keeping its own storage type.
        Map<String, OlapServerDimMemberMetaInfo> members = DatasourceServiceHelper.loadDimensionMembers(dto);
        assertEquals(new HashSet<>(Arrays.asList("E1", "E2")), members.keySet());
        assertEquals("3", members.get("E2").getStorageType());
        // loadDimension resolves the same model id and dimension number to the saved dimension
        // record.
        assertEquals(dim.getPkValue(), DatasourceServiceHelper.loadDimension(dto).getId());

        // Four members go in, but the description names only the first three and ends with an
        // ellipsis. The tag text keeps all four, as the read-back scope at index 3 shows.
        DimensionFetchScope scope = DatasourceServiceHelper.buildMemberFetchScope(dto, selected("E1", "10", "E2", "50", "E3", "90", "E4", "110"));
        assertEquals("E1名：仅自己；E2名：所有下级_含自己；E3名：所有_仅明细成员...", scope.toDescText());
        DimensionFetchScope back = SerializationUtils.fromJsonString(scope.toTagText(), DimensionFetchScope.class);
        assertEquals("Entity", back.getDimNumber());
        assertEquals("110", back.getMembers().get(3).getScope());
        // An empty selection yields an empty tag text.
        assertEquals("", DatasourceServiceHelper.buildMemberFetchScope(dto, selected()).toTagText());
        // Scope "80" ends in a KDBizException, thrown either while the scope is built or while it
        // is rendered.
        assertThrows(KDBizException.class, () -> DatasourceServiceHelper.buildMemberFetchScope(dto, selected("E1", "80")).toDescText());
    }

    /**
     * The constructor refuses a config with no Scenario filter row and names the config number in
     * the message. Once that row exists, the scenario members come from it, and the Entity row's
     * members are grouped into one filter per scope.
     */
    @Test
    void bcmSourceNeedsAScenarioRangeAndGroupsItsFilters() {
        DynamicObject model = save("bcm_model", "number", "CM02", "name", "CM02");
        DynamicObject entity = save("bcm_dimension", "number", "Entity", "name", "Entity", "model", model, "enable", "1");
        DynamicObject scenario = save("bcm_dimension", "number", "Scenario", "name", "Scenario", "model", model, "enable", "1");
        DynamicObject source = BusinessDataServiceHelper.newDynamicObject("psa_datasourceconfig");
        source.set("number", "DS01");
        source.set("datasource_type", "BCM");
        source.set("synctype", true);
        // The model is reached through the system key of this JSON, which holds its primary key;
        // CM02 is read back from it as the model number.
        source.set("paramsrc_tag", "{\"system\":" + model.getPkValue() + "}");
        LoadMemberDTO dto = new LoadMemberDTO();
        DynamicObject row = source.getDynamicObjectCollection("entryentityfilterapi").addNew();
        row.set("bcmdimension", entity);
        row.set("textfilter_tag", DatasourceServiceHelper.buildMemberFetchScope(dto, selected("E1", "10", "E2", "10", "E3", "30")).toTagText());

        KDBizException refused = assertThrows(KDBizException.class, () -> new BcmDataSource(source));
        assertEquals("请输入数据源（DS01）的情景维度取数范围。", refused.getMessage());

        DynamicObject scenarioRow = source.getDynamicObjectCollection("entryentityfilterapi").addNew();
        scenarioRow.set("bcmdimension", scenario);
        scenarioRow.set("textfilter_tag", DatasourceServiceHelper.buildMemberFetchScope(dto, selected("FY", "10")).toTagText());
        BcmDataSource bcm = new BcmDataSource(source);
        assertEquals(Collections.singletonList("FY"), bcm.getScenarioMembers());
        assertEquals("CM02", bcm.getModelNum());
        assertEquals(new HashSet<>(Arrays.asList("Entity", "Scenario")), new HashSet<>(bcm.getAllSourceDimensions()));
        // E1 and E2 share scope "10" and E3 has "30", so the Entity row gives two filters. The
        // Scenario row gives none, since an FY filter with scope "10" would fail the check in the
        // loop.
        assertEquals(2, bcm.getFilters().size());
        for (BcmApiFilter filter : bcm.getFilters()) {
            assertEquals("10".equals(filter.getScope()) ? Arrays.asList("E1", "E2") : Collections.singletonList("E3"), filter.getVal());
        }

        DynamicObject epmModel = save("epm_model", "number", "EPM01", "name", "EPM01");
        DynamicObject account = save("epm_dimension", "number", "Account", "name", "Account", "model", epmModel);
        // The same config is switched to EPM and pointed at an EPM model, so EpmDataSource reads
        // that model's number and the id of its one dimension.
        source.set("datasource_type", "EPM");
        source.set("paramsrc_tag", "{\"system\":" + epmModel.getPkValue() + "}");
        EpmDataSource epm = new EpmDataSource(source);
        assertEquals("EPM01", epm.getModelNum());
        assertEquals(Collections.singleton(account.getPkValue()), epm.getAllEpmDimensionIds());
    }
}
