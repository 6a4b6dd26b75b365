/*
 * Builds and caches POI cell styles for an exported sheet, one style per combination of two flags.
 * Highlighted cells get a red font and the text data format "@". Default cells get a solid 25%
 * grey fill. Every style uses the alignment chosen by getAlignment. getCellStyle is the entry
 * point, and build runs only on a cache miss.
 */
package kd.fi.psa.business.base.budget;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

public class AgentIndexBudgetExcelCellStyleBuilder {
    private final Map<String, CellStyle> CellStyleMap = new HashMap<>(4);


    public CellStyle getCellStyle(Workbook workbook, boolean isHighLight, boolean isDefaultCell) {
        // The key is two digits with the highlight flag first, so a highlighted cell that is not a
        // default cell gives "10". The workbook is not part of the key, so a cached style always
        // belongs to the workbook passed on the first call for that key.
        String cellStyleKey = String.format("%1$s%2$s",isHighLight ? "1" : "0", isDefaultCell ? "1" : "0");
        return CellStyleMap.computeIfAbsent(cellStyleKey,key -> build(workbook,isHighLight,isDefaultCell));
    }


    private CellStyle build(Workbook workbook, boolean isHighLight, boolean isDefaultCell) {
        CellStyle  cs = workbook.createCellStyle();
        cs.setAlignment(getAlignment());
        if (isHighLight) {
            //高亮,即字体颜色红色,格式保持文本
            Font font = workbook.createFont();
            font.setColor(IndexedColors.RED.getIndex());
            cs.setFont(font);
            cs.setDataFormat(workbook.createDataFormat().getFormat("@"));
        }
        if (isDefaultCell) {
            //填充颜色
            cs.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
            cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        }
        return cs;

    }

    /**
     * 默认对齐方式，不支持DEFAULT时使用GENERAL
     */
    private HorizontalAlignment  getAlignment() {
        try {
            return HorizontalAlignment.valueOf("DEFAULT");
        }catch (Throwable e){
            return HorizontalAlignment.GENERAL;
        }
    }


}
