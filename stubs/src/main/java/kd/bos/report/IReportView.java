// Stand-in for the host platform: the view of a report.
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
}
