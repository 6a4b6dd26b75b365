/*
 * A hook an analysis model names in its classname field: the data sync calls it after the detail
 * rows of a schema are written and after the summary of an org and period is done.
 */
package kd.fi.psa.business.base.datasync.extend;

import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.common.base.dto.DataExtractingDTO;

public interface IAfterAnalysisData {
    void detailDataProcess(DataSyncModel model, DataExtractingDTO dataExtDTO);

    void sumDataProcess(DataSyncModel model, DataExtractingDTO dataExtDTO);
}
