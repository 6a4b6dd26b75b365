/*
 * Operations a generated model list offers, with their captions. The constant's name is the
 * operation key.
 */
package kd.fi.psa.common.base.designer.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Each constant pairs an operation with a caption bridge. Two constants, exportbylist and
 * exportdata, are both data exports with different captions, and only the latter names the import
 * template.
 */
public enum OperationLang {
    linkquerydetails(new MultiLangEnumBridge("联查明细", "OperationLang_0", "fi-psa-common")),
    exportbylist(new MultiLangEnumBridge("引出数据", "OperationLang_1", "fi-psa-common")),
    view(new MultiLangEnumBridge("查看", "OperationLang_2", "fi-psa-common")),
    refresh(new MultiLangEnumBridge("刷新", "OperationLang_3", "fi-psa-common")),
    btn_close(new MultiLangEnumBridge("关闭", "OperationLang_4", "fi-psa-common")),
    importdata(new MultiLangEnumBridge("引入", "OperationLang_5", "fi-psa-common")),
    importdetails(new MultiLangEnumBridge("引入明细数据", "OperationLang_6", "fi-psa-common")),
    exportdata(new MultiLangEnumBridge("引出数据（按引入模板）", "OperationLang_7", "fi-psa-common")),
    exportdata_expt(new MultiLangEnumBridge("引出模板", "OperationLang_8", "fi-psa-common")),
    exportlog(new MultiLangEnumBridge("引入引出记录", "OperationLang_9", "fi-psa-common")),
    viewdata(new MultiLangEnumBridge("查看数据", "OperationLang_10", "fi-psa-common")),
    delete(new MultiLangEnumBridge("删除", "OperationLang_11", "fi-psa-common"));

    private final MultiLangEnumBridge name;

    OperationLang(MultiLangEnumBridge name) {
        this.name = name;
    }

    /**
     * The caption is loaded on every call rather than stored once, so it follows the language
     * current at the time of the call.
     */
    public String getName() {
        return name.loadKDString();
    }
}
