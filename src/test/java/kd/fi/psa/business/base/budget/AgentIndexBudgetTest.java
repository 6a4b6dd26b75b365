/*
 * Builds the budget template columns of an agent index and checks how an upload of rows against
 * those columns is validated. Dimensions of base data, assistant data and enum type are seeded and
 * attached to an agent index. getDimensionList turns the index's dimensions into DTOs, and some of
 * those DTOs become the columns of an upload. validateAndAddRowData then sorts each row into
 * success or failed rows, each failure carrying a message. A second test checks the styles the
 * Excel cell style builder returns for two flag combinations and that it reuses them.
 */
package kd.fi.psa.business.base.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.budget.dto.AgentBudgetDataUploadDTO;
import kd.fi.psa.business.base.budget.dto.AgentIndexBudgetDTO;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;

/**
 * The columns of an agent index's budget template, the check of uploaded rows and the cell styles.
 */
class AgentIndexBudgetTest {

    /**
     * Saves and hands back the same object so calls can be nested.
     */
    static DynamicObject save(DynamicObject dy) {
        SaveServiceHelper.save(new DynamicObject[]{dy});
        return dy;
    }

    /**
     * Returns an unsaved object, so the caller can set more fields before saving.
     */
    static DynamicObject basedata(String entity, String number, String name) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entity);
        dy.set("number", number);
        dy.set("name", name);
        return dy;
    }

    static DynamicObject dimension(String number, FAFDimensionTypeEnum type) {
        DynamicObject dy = basedata("psa_dimension", number, number + "维度");
        dy.set("dimensiontype", type.getCode());
        return dy;
    }

    @Test
    void dimensionListAndUploadedRows() {
        DynamicObject org = save(dimension("org", FAFDimensionTypeEnum.DATABASE));
        DynamicObject customer = dimension("customer", FAFDimensionTypeEnum.DATABASE);
        DynamicObject customerEntity = basedata("bos_entityobject", "bd_customer", "客户");
        // The string id equals the entity number, and the customer DTO reports it as its base data
        // source number.
        customerEntity.set("id", "bd_customer");
        customer.set("dimensionsource", save(customerEntity));
        DynamicObject project = dimension("project", FAFDimensionTypeEnum.ASSISTANTDATA);
        project.set("assistantsource", save(basedata("bos_assistantdatagroup", "PRJ", "项目")));
        DynamicObject level = dimension("level", FAFDimensionTypeEnum.DENUMS);
        DynamicObject high = level.getDynamicObjectCollection("entryentityenums").addNew();
        high.set("value", "H");
        high.set("title", "高");
        SaveServiceHelper.save(new DynamicObject[]{customer, project, level});
        DynamicObject index = basedata("psa_agentindex", "AI01", "收入");
        // Org is marked "0" and the others "9"; the dimension list below holds customer, level and
        // project but not org.
        Object[][] entries = {{org, "0"}, {customer, "9"}, {project, "9"}, {level, "9"}};
        for (Object[] entry : entries) {
            DynamicObject row = index.getDynamicObjectCollection("dimentry").addNew();
            row.set("dimension", entry[0]);
            row.set("dimnesstype", entry[1]);
        }
        save(index);

        List<AgentIndexBudgetDTO> dims = AgentIndexBudgetHelper.getDimensionList((Long) index.getPkValue());
        // A budget target column, number "btarget" and type OTHER, is appended after the index's
        // own dimensions.
        assertEquals("btarget", dims.get(dims.size() - 1).getNumber());
        assertEquals(FAFDimensionTypeEnum.OTHER.getCode(), dims.get(dims.size() - 1).getType());
        Map<String, AgentIndexBudgetDTO> byNumber = dims.stream().collect(Collectors.toMap(AgentIndexBudgetDTO::getNumber, Function.identity()));
        assertEquals(Arrays.asList("btarget", "customer", "level", "project"), byNumber.keySet().stream().sorted().collect(Collectors.toList()));
        assertEquals("bd_customer", byNumber.get("customer").getBaseDataSourceNumber());
        // An assistant-data dimension reports ASST_DATA_KEY as its source and the assistant
        // group's pk as its type id.
        assertEquals(AgentIndexBudgetHelper.ASST_DATA_KEY, byNumber.get("project").getBaseDataSourceNumber());
        assertEquals(project.getDynamicObject("assistantsource").getPkValue(), byNumber.get("project").getAssistantDataTypeId());
        // The enum map pairs each entryentityenums value with its title.
        assertEquals(Collections.singletonMap("H", "高"), byNumber.get("level").getEnumMap());

        // the upload's columns: customer (base data), project (assistant data), budget target (text)
        List<AgentIndexBudgetDTO> columns = Arrays.asList(byNumber.get("customer"), byNumber.get("project"), byNumber.get("btarget"));
        // Every uploaded row is read against these three columns in this order: customer id,
        // project, budget target.
        AgentBudgetDataUploadDTO upload = new AgentBudgetDataUploadDTO(columns);
        // One value for three columns fails row 4 with a structure error; the second argument is
        // the row number used in messages.
        upload.validateAndAddRowData(new ArrayList<>(Collections.singletonList(5L)), 4);
        upload.validateAndAddRowData(new ArrayList<>(Arrays.asList(5L, "", "100")), 5);
        // Customer -1 has no matching data, so row 6 fails.
        upload.validateAndAddRowData(new ArrayList<>(Arrays.asList(-1L, "", "")), 6);
        // Customer 0 and a blank project count as empty, so every source dimension is empty and
        // row 7 fails; the target is a single space.
        upload.validateAndAddRowData(new ArrayList<>(Arrays.asList(0L, "", " ")), 7);
        // Project 0 reads like the blank of row 5, so customer 5 with an empty project repeats row
        // 5 and row 8 fails as a duplicate.
        upload.validateAndAddRowData(new ArrayList<>(Arrays.asList(5L, 0L, "100")), 8);
        upload.validateAndAddRowData(new ArrayList<>(Arrays.asList(6L, "", "100")), 9);
        // Successes keep the order they were added: rows 5 and 9.
        assertEquals(Arrays.asList(5, 9), upload.getSuccessDataRows().stream()
                .map(AgentBudgetDataUploadDTO.SuccessRowData::getRowIndex).collect(Collectors.toList()));
        assertEquals(Arrays.asList("第4行数据结构错误", "第6行:customer维度对应编号的数据不存在。", "第7行:源维度不能全部为空。",
                        "第8行与第5行的源维度数据重复。"),
                upload.getFailedDataRows().stream().map(AgentBudgetDataUploadDTO.FailedRowData::getFailMessage).collect(Collectors.toList()));

        // an enum column without a value names the missing enum value
        AgentBudgetDataUploadDTO enumUpload = new AgentBudgetDataUploadDTO(Collections.singletonList(byNumber.get("level")));
        // A blank enum cell fails with a message naming the level dimension.
        enumUpload.validateAndAddRowData(new ArrayList<>(Collections.singletonList("")), 4);
        assertEquals("第4行：level维度对应的枚举值数据不存在。", enumUpload.getFailedDataRows().get(0).getFailMessage());
    }

    @Test
    void cellStyles() throws IOException {
        // The workbook is closed when the block ends.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            AgentIndexBudgetExcelCellStyleBuilder builder = new AgentIndexBudgetExcelCellStyleBuilder();
            // Flags true,false give a red font, text format "@" and no fill.
            CellStyle highlight = builder.getCellStyle(workbook, true, false);
            assertEquals(IndexedColors.RED.getIndex(), workbook.getFontAt(highlight.getFontIndex()).getColor());
            assertEquals("@", highlight.getDataFormatString());
            assertEquals(FillPatternType.NO_FILL, highlight.getFillPattern());
            // Flags false,true give a solid 25% grey fill.
            CellStyle defaultCell = builder.getCellStyle(workbook, false, true);
            assertEquals(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), defaultCell.getFillForegroundColor());
            assertEquals(FillPatternType.SOLID_FOREGROUND, defaultCell.getFillPattern());
            // Asking again with the same flags on the same workbook returns the very same style
            // object.
            assertSame(highlight, builder.getCellStyle(workbook, true, false));
        }
    }
}
