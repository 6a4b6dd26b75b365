// Stand-in for the host platform: a report's view that keeps every form it is asked to open.
package kd.bos.report;

import kd.bos.form.FormView;

public class ReportView extends FormView implements IReportView {
}
