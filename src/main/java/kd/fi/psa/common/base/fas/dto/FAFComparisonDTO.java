/*
 * The value types one index calculation asks for, from a comma-separated list of comparison codes
 * (blank means the original value only). loadLinkMap gives, per base value type that is not the
 * index's own value, the link from each period it reads to the requested period it is compared
 * with.
 */
package kd.fi.psa.common.base.fas.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.fi.psa.business.base.bservice.index.helper.IndexPeriodDimensionServiceHelper;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.common.base.fas.enums.FAFComparisonEnum;
import kd.fi.psa.common.base.fas.enums.FAFComparisonMetaEnum;

public class FAFComparisonDTO {

    private final List<FAFComparisonEnum> comparionTypeList = new ArrayList<>();

    public static FAFComparisonDTO quickCreate(String codes) {
        FAFComparisonDTO dto = new FAFComparisonDTO();
        if (StringUtils.isNotEmpty(codes)) {
            for (String code : codes.split(",")) {
                if (StringUtils.isNotEmpty(code.trim())) {
                    FAFComparisonEnum type = FAFComparisonEnum.getEnum(code.trim());
                    if (type == null) {
                        throw new KDBizException(String.format("unknown comparison type: %s", code));
                    }
                    if (!dto.comparionTypeList.contains(type)) {
                        dto.comparionTypeList.add(type);
                    }
                }
            }
        }
        if (dto.comparionTypeList.isEmpty()) {
            dto.comparionTypeList.add(FAFComparisonEnum.C_00);
        }
        return dto;
    }

    /**
     * Callers put the codes under "comparisonType" or "comparisontype".
     */
    public static String parseComparisonType(Map<String, Object> mixParams) {
        Object codes = mixParams.get("comparisonType");
        if (codes == null) {
            codes = mixParams.get("comparisontype");
        }
        return codes == null ? null : String.valueOf(codes);
    }

    public List<FAFComparisonEnum> getComparionTypeList() {
        return comparionTypeList;
    }

    public Map<String, Map<Long, Long>> loadLinkMap(DynamicObject periodDim, Object[] ids) {
        Map<String, Map<Long, Long>> linkMap = new HashMap<>(4);
        for (FAFComparisonEnum type : comparionTypeList) {
            FAFComparisonMetaEnum meta = type.getMetaEnum();
            if (!meta.eq(FAFComparisonMetaEnum.NONE) && !linkMap.containsKey(meta.getCode())) {
                linkMap.put(meta.getCode(), IndexPeriodDimensionServiceHelper.loadPeriodLinkMap(
                        Dimension.create(periodDim.getPkValue()), ids, meta.getOffset()));
            }
        }
        return linkMap;
    }
}
