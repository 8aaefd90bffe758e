// Stand-in for the host platform (kd.bos.*): the query parameter of a report form.
package kd.bos.entity.report;

public class ReportQueryParam {
}
