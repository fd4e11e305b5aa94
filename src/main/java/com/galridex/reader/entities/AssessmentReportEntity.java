package com.galridex.reader.entities;

/** One report page: the server's report body, the page title, and what to show after a submission. */
public class AssessmentReportEntity {
    private String reportData, reportTitle, postSubmitMessage;
    private boolean instantReport;

    public String getReportData() { return reportData; }
    public void setReportData(String reportData) { this.reportData = reportData; }
    public String getReportTitle() { return reportTitle; }
    public void setReportTitle(String reportTitle) { this.reportTitle = reportTitle; }
    public String getPostSubmitMessage() { return postSubmitMessage; }
    public void setPostSubmitMessage(String postSubmitMessage) { this.postSubmitMessage = postSubmitMessage; }
    public boolean isInstantReport() { return instantReport; }
    public void setInstantReport(boolean instantReport) { this.instantReport = instantReport; }
}
