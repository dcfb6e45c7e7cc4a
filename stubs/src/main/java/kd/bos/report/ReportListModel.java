// Stand-in for the host platform's API (kd.bos.*): the row model of a report list; plain behaviour for the runner and tests.
package kd.bos.report;

public class ReportListModel extends AbstractReportListModel {
}
