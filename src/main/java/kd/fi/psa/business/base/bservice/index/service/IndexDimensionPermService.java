/*
 * Intersects an index calculation's dimension filters with the current user's dimension-member
 * permissions and returns a new IndexCalcParam holding the result. cross first collects the
 * primary keys of every dimension on the index and fetches the user's permissions for all of them
 * in one query. It then resolves system-variable and date-range matches into the org and period
 * entries of the incoming params. Finally it walks each dimension the caller filtered, converts
 * the include and exclude arrays with toValueSet, and narrows them by the permission's include and
 * exclude sets, throwing KDBizException when a selection falls entirely outside the permission.
 */
package kd.fi.psa.business.base.bservice.index.service;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.bservice.index.Index;
import kd.fi.psa.business.base.bservice.index.IndexCalcParam;
import kd.fi.psa.business.base.bservice.perm.service.UserDimMemPermissionServiceImpl;
import kd.fi.psa.business.base.bservice.perm.service.dto.DimMemPermission;
import kd.fi.psa.business.base.bservice.perm.service.dto.UserDimMemPermission;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.common.base.bservice.perm.DataPermTypeEnum;
import kd.fi.psa.common.base.fas.enums.FAFParamsCompareEnum;
import kd.fi.psa.common.base.fas.enums.FAFSystemVariableEnum;
import kd.fi.psa.common.data.BusinessDynamic;

/**
 * 指标取数维度权限处理类
 *
 */
public class IndexDimensionPermService {

    private static final Log logger = LogFactory.getLog(IndexDimensionPermService.class);
    private final Index index;

    /**
     * Permission lookup scoped to the index's system and one user; every dimension checked by
     * cross is resolved through it.
     */
    private final UserDimMemPermissionServiceImpl udmpService;

    public IndexDimensionPermService(Index index) {
        this.index = index;
        // The one-argument constructor binds the lookup to the user of the current request.
        udmpService = new UserDimMemPermissionServiceImpl(index.getSystemPk(), RequestContext.get().getCurrUserId());
    }

    public IndexDimensionPermService(Index index, UserDimMemPermissionServiceImpl udmpService) {
        this.index = index;
        this.udmpService = udmpService;
    }

    public IndexCalcParam cross(IndexCalcParam calcParam) {
        logger.info("psa.perm cross, input IndexCalcParam: {} ", calcParam);
        // 1、提取指标模型所有的维度
        List<Dimension> dimensions = index.getDimensions();
        // Primary keys of all index dimensions, deduplicated, form the single batch passed to
        // queryDimPerm.
        Set<Object> dimensionMulValues = dimensions.stream().map(BusinessDynamic::getPkValue).collect(Collectors.toSet());
        // 2、查询维度权限
        UserDimMemPermission memPermission = udmpService.queryDimPerm(dimensionMulValues);

        // 3、系统变量解析
        List<Map<String, Object>> matchs = calcParam.getMatchs();
        // A matching-type compare stores the resolved system-variable values under the org
        // dimension's ID, and a date-between compare stores the variable under the period
        // dimension's ID; other compare types are ignored, and a variable that resolves to null
        // leaves the org entry untouched.
        for (Map<String, Object> match : matchs) {
            Object comparetype = match.get("comparetype");
            if (FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(comparetype)) {
                Set<?> values = FAFSystemVariableEnum.getValues(match.get("variable"));
                if (values != null) {
                    calcParam.getParams().put(index.getOrg().getID(), values.toArray());
                }
            } else if (FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(comparetype)) {
                // The variable is cast straight to Object[], so a between-and match must carry an
                // array.
                calcParam.getParams().put(index.getPeriod().getID(), (Object[]) match.get("variable"));
            }
        }


        // The result is built from scratch, so dimensions absent from calcParam's params never
        // appear in it.
        IndexCalcParam crossParam = new IndexCalcParam();
        // 4、交集处理
        for (Dimension dimension : dimensions) {
            Long dimPk = (Long) dimension.getPkValue();
            // 4.1、指标没有配置该维度，无论什么类型都不需要处理
            if (!calcParam.getParams().containsKey(dimPk)) {
                // A key with a null value still counts as configured and is seeded into crossParam
                // with null, meaning no include restriction.
                continue;
            }
            // 将维度置于交集参数中
            crossParam.getParams().put(dimPk, null);

            Object[] inArr = (Object[]) calcParam.getParams().get(dimPk);
            Object[] notArr = (Object[]) calcParam.getNotIn().get(dimPk);
            // Either set is null when its array is null, which the branches below treat as no
            // selection on that side.
            Set<Object> inSet = toValueSet(dimension, inArr);
            Set<Object> notSet = toValueSet(dimension, notArr);
            // Permissions are looked up by dimension number, while the params maps are keyed by
            // primary key.
            DimMemPermission dmp = memPermission.find(dimension.getNumber());
            if (dmp != null) {
                // 4.2、指标对应维度有数据权限，分3种情况进行处理
                if (dmp.getAll()) {
                    // 4.2.1、全部的权限，原样返回含义和权限都一样
                    crossParam.getParams().put(dimPk, inSet == null ? null : inSet.toArray());
                    // With full permission the selection passes through unchanged apart from the
                    // type conversion.
                    crossParam.getNotIn().put(dimPk, notSet == null ? null : notSet.toArray());
                    continue;
                } else if (!dmp.getNotDiff()) {
                    // 4.2.2、没有不区分的权限，需要选择具体维度成员
                    if (calcParam.getParams().get(dimPk) == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”没有不区分权限，需要选择具体有权限的维度成员。", "IndexDimensionPermService_0", "fi-psa-business", new Object[0]), dimension.getName()));
                    }
                } else {
                    // 4.2.3、汇总权限下不能选择具体维度成员
                    if (DataPermTypeEnum.SUMMARY.eq(dmp.getDpt()) && calcParam.getParams().get(dimPk) != null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”权限为不区分，不能选择具体维度成员。", "IndexDimensionPermService_1", "fi-psa-business", new Object[0]), dimension.getName()));
                    }
                }

                // 4.3、取权限指定的和权限排除的维度成员
                Set<Object> in = dmp.getIn();
                Set<Object> notIn = dmp.getNotIn();
                if (inSet != null && !inSet.isEmpty()) {
                    // 4.3.1、指定有权限的维度仅需要从inSet排除权限排除的，当无权限排除限制时，则保留数据权限指定的
                    if (notIn != null) {
                        // The exclusion permission takes precedence, so the allowed list is not
                        // consulted when notIn is set; for example, selection {A,B,C} with notIn
                        // {B} gives {A,C}, and with only in {A,D} it gives {A}.
                        inSet.removeAll(notIn);
                    } else if (in != null) {
                        inSet.retainAll(in);
                    }
                    // An empty intersection is rejected instead of being passed on as an empty
                    // include list.
                    if (inSet.isEmpty()) {
                        throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”所选维度成员均不在权限范围内。", "IndexDimensionPermService_2", "fi-psa-business", new Object[0]), dimension.getName()));
                    }
                    crossParam.getParams().put(dimPk, inSet.toArray());
                } else if (notSet != null && !notSet.isEmpty()) {
                    // 4.3.2、排除无权限的维度则需要连同本次排除的维度成员在内全部做排除
                    if (notIn != null) {
                        // Both exclusions merge: selection notSet {X} with permission notIn {Y}
                        // yields params null and notIn {X,Y}.
                        notSet.addAll(notIn);
                        crossParam.getParams().put(dimPk, null);
                        crossParam.getNotIn().put(dimPk, notSet.toArray());
                    } else if (in != null) {
                        // 4.3.3、选择是包含法，只需要把数据权限指定的维度成员减去本次排除的维度成员
                        HashSet<Object> set = new HashSet<>(in);
                        set.removeAll(notSet);
                        if (set.isEmpty()) {
                            throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”所选维度成员均不在权限范围内。", "IndexDimensionPermService_2", "fi-psa-business", new Object[0]), dimension.getName()));
                        }
                        crossParam.getParams().put(dimPk, set.toArray());
                    }
                } else {
                    // 4.3.4、指标并没有配置维度范围
                    if (in != null) {
                        // With no selection the permission's own sets become the filter, so params
                        // stays null when the permission has no include list.
                        crossParam.getParams().put(dimPk, in.toArray());
                    }
                    if (notIn != null) {
                        crossParam.getNotIn().put(dimPk, notIn.toArray());
                    }
                }


            } else {
                // 4.4、日期类型维度原样保留
                if (dimension.isDate()) {
                    // Without a permission record, date dimensions keep the original array
                    // unconverted and other dimensions pass through converted.
                    crossParam.getParams().put(dimPk, inArr);
                } else {
                    crossParam.getParams().put(dimPk, inSet == null ? null : inSet.toArray());
                    crossParam.getNotIn().put(dimPk, notSet == null ? null : notSet.toArray());
                }
            }
        }

        logger.info("psa.perm cross, out IndexCalcParam: {} ", crossParam);
        return crossParam;
    }

    /**
     * Returns null for a null array so callers can tell no filter from an empty one; values that
     * convert to the same result collapse into one entry.
     */
    private Set<Object> toValueSet(Dimension dimension, Object[] inArr) {
        if (inArr == null) return null;
        Set<Object> set = new HashSet<>(inArr.length);
        for (Object obj : inArr) {
            // 统一转换为维度的数据类型，便于比较
            set.add(dimension.getDataType().convertValue(obj));
        }
        return set;
    }
}
