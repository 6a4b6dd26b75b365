/*
 * Collects the outcome of uploading budget rows against an ordered list of dimension DTOs, where
 * the value at position i of a row belongs to the dimension at position i. Each call to
 * validateAndAddRowData checks the row's size and requires at least one meaningful value. It also
 * rejects rows that repeat an accepted row, then files the row in either the success list or the
 * failed list with a localized message. buildFailedRowData works out which message explains a row
 * that has no meaningful value. Both lists grow across calls, so one instance holds the results of
 * a whole upload.
 */
package kd.fi.psa.business.base.budget.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.enums.MappingUploadStatusEnum;

public class AgentBudgetDataUploadDTO implements Serializable {
    public static final long serialVersionUID = 1L;

    public AgentBudgetDataUploadDTO() {
    }

    public AgentBudgetDataUploadDTO(List<AgentIndexBudgetDTO> allDimensionDTOs) {
        this.dimensionDTOS = allDimensionDTOs;
    }

    private List<AgentIndexBudgetDTO> dimensionDTOS;
    private MappingUploadStatusEnum status;

    private List<SuccessRowData> successDataRows;
    private List<FailedRowData> failedDataRows;

    //pKId可能为long 也可以是String
    private static final Object[] emptyArray = new Object[]{"", 0L, -1L};

    public List<AgentIndexBudgetDTO> getDimensionDTOS() {
        return dimensionDTOS;
    }

    public void setDimensionDTOS(List<AgentIndexBudgetDTO> dimensionDTOS) {
        this.dimensionDTOS = dimensionDTOS;
    }

    public MappingUploadStatusEnum getStatus() {
        return status;
    }

    public void setStatus(MappingUploadStatusEnum status) {
        this.status = status;
    }

    public List<SuccessRowData> getSuccessDataRows() {
        // Created on first access, so callers can add to the returned list directly.
        if (successDataRows == null) {
            successDataRows = new ArrayList<>(8);
        }
        return successDataRows;
    }

    public void setSuccessDataRows(List<SuccessRowData> successDataRows) {
        this.successDataRows = successDataRows;
    }

    public List<FailedRowData> getFailedDataRows() {
        if (this.failedDataRows == null) {
            this.failedDataRows = new ArrayList<>(8);
        }
        return failedDataRows;
    }

    public void setFailedDataRows(List<FailedRowData> failedDataRows) {
        this.failedDataRows = failedDataRows;
    }


    /**
     * 对行数据进行校验
     */
    public void validateAndAddRowData(List<Object> rowData, int rowindexInExcel) {
        List<FailedRowData> failedDataRows = this.getFailedDataRows();
        // A row is rejected as malformed when it is null or empty, when no dimensions were set, or
        // when its length differs from the dimension count. For example, three values against four
        // dimensions fail here.
        if (CollectionUtils.isEmpty(rowData)
                || this.dimensionDTOS == null || rowData.size() != dimensionDTOS.size()) {
            FailedRowData failedRowData = new FailedRowData();
            failedRowData.setFailedDataRows(rowData);
            failedRowData.setRowIndex(rowindexInExcel);
            failedRowData.setFailMessage(String.format(
                    ResManager.loadKDString("第%s行数据结构错误", "AgentBudgetDataUploadDTO_0", "fi-psa-business"), rowindexInExcel));
            failedDataRows.add(failedRowData);
            return;
        }
        boolean importValid = false;
        // Stops at the first meaningful value. For base-data and assistant-data columns that is a
        // positive Long or a non-blank String; for text and enum columns it is a non-blank String.
        // The breaks inside the switch only leave the switch, and the check after it leaves the
        // loop.
        for (int i = 0; i < this.dimensionDTOS.size(); i++) {
            AgentIndexBudgetDTO sourceDimensionDTO = dimensionDTOS.get(i);
            FAFDimensionTypeEnum dimensionTypeEnum = FAFDimensionTypeEnum.getEnum(sourceDimensionDTO.getType());
            switch (dimensionTypeEnum) {
                case DATABASE:
                case ASSISTANTDATA:
                    // Values here must be a Long, a String or null; any other type fails the
                    // String cast.
                    Object pkValue = rowData.get(i);
                    if (pkValue instanceof Long) {
                        Long pkId = (Long) pkValue;
                        if (pkId > 0) {
                            importValid = true;
                            break;
                        }
                    } else if (StringUtils.isNotBlank((String) pkValue)) {
                        importValid = true;
                        break;
                    }

                    break;
                case OTHER:
                case DENUMS:
                    // Text and enum cells must hold a String or null, and null counts as blank.
                    String textValue = (String) rowData.get(i);
                    if (StringUtils.isNotBlank(textValue)) {
                        importValid = true;
                        break;
                    }
                    break;
                default:
                    break;
            }
            if (importValid) {
                break;
            }
        }

        // A row with -1L in one column is still accepted when another column has a meaningful
        // value. Only rows with no meaningful value at all reach buildFailedRowData.
        if (!importValid) {
            //	全部为空的时候获取失败信息
            FailedRowData failedRowData = this.buildFailedRowData(rowData, rowindexInExcel, dimensionDTOS);
            failedDataRows.add(failedRowData);
        } else {
            //	数据合法,
            List<SuccessRowData> successDataRows = this.getSuccessDataRows();
            // Each new row is compared with every row accepted so far.
            for (int i = 0; i < successDataRows.size(); i++) {
                List<Object> successDataRow = successDataRows.get(i).getSuccessDataRows();
                boolean isDuplicate = true;
                for (int j = 0; j < this.dimensionDTOS.size(); j++) {
                    Object o1 = rowData.get(j), o2 = successDataRow.get(j);
                    // Two empty markers count as equal even when they differ. For rows ["", 5L]
                    // and [0L, 5L], column 0 is skipped and column 1 matches, so the second row is
                    // a duplicate.
                    if (ArrayUtils.contains(emptyArray, o1) && ArrayUtils.contains(emptyArray, o2)) {
                        //	都为空值或无效值，视为相同
                        continue;
                    }
                    if (!ObjectUtils.nullSafeEquals(rowData.get(j), successDataRow.get(j))) {
                        isDuplicate = false;
                        break;
                    }
                }
                if (isDuplicate) {
                    //	某一行数据与之前上传成功的某行数据重复，直接作失败处理
                    FailedRowData failedRowData = new FailedRowData();
                    failedRowData.setFailedDataRows(rowData);
                    failedRowData.setRowIndex(rowindexInExcel);
                    failedRowData.setFailMessage(String.format(
                            ResManager.loadKDString("第%1$s行与第%2$s行的源维度数据重复。", "AgentBudgetDataUploadDTO_1", "fi-psa-business")
                            , rowindexInExcel, successDataRows.get(i).getRowIndex()));
                    failedDataRows.add(failedRowData);
                    return;
                }
            }
            SuccessRowData successRowData = new SuccessRowData();
            // Stores the caller's list reference itself.
            successRowData.setSuccessDataRows(rowData);
            successRowData.setRowIndex(rowindexInExcel);
            successDataRows.add(successRowData);
        }
    }

    /**
     * Called only for rows with no meaningful value, and picks the first message that explains the
     * row. A -1L base-data value means the numbered record was not found, and a blank enum value
     * means the enum value was not found; otherwise every source dimension was empty. For example,
     * types [OTHER, DATABASE] with values ["", -1L] give the not-found message naming the second
     * dimension, while ["", 0L] give the all-empty message.
     */
    private FailedRowData buildFailedRowData(List<Object> rowData, int rowindexInExcel,
                                             List<AgentIndexBudgetDTO> sourceDimensionDTOs) {
        String failMessage = "";
        boolean isAllSourceFieldEmpty = true;
        for (int i = 0; i < sourceDimensionDTOs.size(); i++) {
            AgentIndexBudgetDTO sourceDimensionDTO = sourceDimensionDTOs.get(i);
            FAFDimensionTypeEnum dimensionTypeEnum = FAFDimensionTypeEnum.getEnum(sourceDimensionDTO.getType());
            switch (dimensionTypeEnum) {
                case DATABASE:
                case ASSISTANTDATA:
                    Object databaseValue = rowData.get(i);
                    if (databaseValue instanceof Long) {
                        long databaseLongValue = (Long) databaseValue;
                        if (databaseLongValue > 0) {
                            isAllSourceFieldEmpty = false;
                            break;
                        } else if (databaseLongValue == -1) {
                            //	数据库找不到
                            isAllSourceFieldEmpty = false;
                            failMessage = String.format(ResManager.loadKDString("第%1$s行:%2$s对应编号的数据不存在。", "AgentBudgetDataUploadDTO_2", "fi-psa-business"), rowindexInExcel, sourceDimensionDTO.getName());
                            break;
                        }
                        //	作为空值处理
                    } else if (databaseValue instanceof String) {
                        String databaseStringValue = (String) databaseValue;

                        if (StringUtils.isNotBlank(databaseStringValue)) {
                            isAllSourceFieldEmpty = false;
                            break;
                        }
                        //	为空值字符串
                    } else if (databaseValue != null) {
                        // Throws KDBizException out of validateAndAddRowData instead of producing
                        // a failed row. A null value, which passed the earlier check as blank,
                        // is treated as empty and does not end up here.
                        throw new KDBizException(String.format("Invalid primaryKey Type,field : %s", sourceDimensionDTO.getName()));
                    }
                    break;
                case OTHER:
                    String textValue = (String) rowData.get(i);

                    if (StringUtils.isNotBlank(textValue)) {
                        isAllSourceFieldEmpty = false;
                    }
                    break;
                case DENUMS:
                    String enumValue = (String) rowData.get(i);
                    // Any enum column marks the row as not all-empty, so a blank enum value yields
                    // the enum message rather than the all-empty one.
                    isAllSourceFieldEmpty = false;
                    if (StringUtils.isBlank(enumValue)) {

                        failMessage = String.format(ResManager.loadKDString("第%1$s行：%2$s对应的枚举值数据不存在。", "AgentBudgetDataUploadDTO_3", "fi-psa-business"), rowindexInExcel,
                                sourceDimensionDTO.getName());
                    }
                    break;
                default:
                    break;
            }
            // The first message found wins. Every path that sets a message also clears
            // isAllSourceFieldEmpty, so the all-empty message below never overwrites it.
            if (!StringUtils.isEmpty(failMessage)) {
                break;
            }
        }
        if (isAllSourceFieldEmpty) {
            failMessage = String.format(ResManager.loadKDString("第%s行:源维度不能全部为空。", "AgentBudgetDataUploadDTO_4", "fi-psa-business"), rowindexInExcel);
        }
        FailedRowData failedRowData = new FailedRowData();
        failedRowData.setFailedDataRows(rowData);
        failedRowData.setRowIndex(rowindexInExcel);
        failedRowData.setFailMessage(failMessage);
        return failedRowData;
    }

    public static class SuccessRowData implements Serializable {
        public static final long serialVersionUID = 1L;
        private List<Object> successDataRows;
        private int rowIndex;

        public List<Object> getSuccessDataRows() {
            return successDataRows;
        }

        public void setSuccessDataRows(List<Object> successDataRows) {
            this.successDataRows = successDataRows;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public void setRowIndex(int rowIndex) {
            this.rowIndex = rowIndex;
        }
    }

    /**
     * Holds one rejected row: its values, the row index the caller passed, and the reason.
     */
    public static class FailedRowData implements Serializable {
        public static final long serialVersionUID = 1L;
        private List<Object> failedDataRows;
        private int rowIndex;
        private String failMessage;

        public List<Object> getFailedDataRows() {
            return failedDataRows;
        }

        public void setFailedDataRows(List<Object> failedDataRows) {
            this.failedDataRows = failedDataRows;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public void setRowIndex(int rowIndex) {
            this.rowIndex = rowIndex;
        }

        public String getFailMessage() {
            return failMessage;
        }

        public void setFailMessage(String failMessage) {
            this.failMessage = failMessage;
        }
    }

}
